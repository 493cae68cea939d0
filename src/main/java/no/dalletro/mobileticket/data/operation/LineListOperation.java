/*
 * Refreshes the lines of one product, and for stop-to-stop products also their stops. It fetches
 * the product's lines with a digest GET and parses them with the product id and topology name.
 * Then it clears that product's stops and lines and writes the new rows. State, I/O and URI errors
 * become a DataException. A RestClientException, a non-numeric product id and bad JSON each become
 * a CustomRequestException.
 */
package no.dalletro.mobileticket.data.operation;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

import no.dalletro.mobileticket.config.WebServiceConfig;
import no.dalletro.mobileticket.data.factory.LineListJsonFactory;
import no.dalletro.mobileticket.data.model.Line;
import no.dalletro.mobileticket.data.provider.MobileTicketContent;
import no.dalletro.mobileticket.exception.RestClientException;
import no.dalletro.mobileticket.network.NetworkDigestConnection;
import no.dalletro.util.RRDbHandling;

import org.json.JSONException;

public class LineListOperation implements RequestService.Operation{

	@Override
	public Bundle execute(Context context, Request request) throws DataException, CustomRequestException {
		String urlString = null;
		String json = null;
	    
    	// The map stays empty, so only the URL carries the product.
    	HashMap<String, String> params = new HashMap<String, String>();
    	
    	// The id arrives as text and is used twice: in the path, where "7" gives LINE_API_URL +
    	// "/product/7", and parsed to an int for the parser.
    	String productId = request.getString("product_id");
    	// The topology is compared with "stop_stop" for every line, so it must be set whenever the
    	// list is non-empty.
    	String productTopology = request.getString("product_topology_name");
		urlString = WebServiceConfig.LINE_API_URL + "/product/" + productId;
        Log.d("LineListOperation", "url = " + urlString);
		
        try {
        	NetworkDigestConnection.NetworkConnectionResult res = NetworkDigestConnection.execute(urlString, NetworkDigestConnection.METHOD_GET, params);
        	json = res.body;

				ArrayList<Line> lineArrayList;
				lineArrayList = LineListJsonFactory.parse(json, Integer.parseInt(productId), productTopology);
				// The product's stops and lines are deleted only after parsing, so bad JSON or a
				// non-numeric id keeps both.
				context.getContentResolver().delete(MobileTicketContent.DBbus_stop.CONTENT_URI,RRDbHandling.BusStopHandling.productWsIdSelection,new String[]{String.valueOf(productId)});
				// Both deletes bind the same product id to RRDbHandling's product selections for
				// their own table.
				context.getContentResolver().delete(MobileTicketContent.DBline.CONTENT_URI,RRDbHandling.LineHandling.productWsIdSelection,new String[]{String.valueOf(productId)} );
				Line temp;
				int numLines = lineArrayList.size();
				if(lineArrayList != null && numLines > 0){
					ContentValues[] lines = new ContentValues[numLines];
					for(int i = 0; i < numLines; i++){
						temp = lineArrayList.get(i);
						lines[i] = RRDbHandling.LineHandling.lineToValues(temp);
						// Only "stop_stop" products store stops. For any other topology, the
						// product's stops were still deleted above and stay empty.
						if(productTopology.equals("stop_stop")){
							int numStops = temp.stops.size();
							ContentValues[] stops = new ContentValues[numStops];
							for(int j = 0; j < numStops; j++){
								stops[j] = RRDbHandling.BusStopHandling.stopToValues(temp.stops.get(j));
							}
							// Each line's stops go in their own bulk insert inside the loop, so
							// every stop is written before its line.
							context.getContentResolver().bulkInsert(MobileTicketContent.DBbus_stop.CONTENT_URI, stops);
						}
					}
					// All lines are inserted in one batch after the loop.
					context.getContentResolver().bulkInsert(MobileTicketContent.DBline.CONTENT_URI, lines);
				}

        } catch (IllegalStateException e) {
            throw new DataException();
        } catch (IOException e) {
            throw new DataException();
        } catch (URISyntaxException e) {
            throw new DataException();
        } catch (RestClientException e) {
			throw new CustomRequestException(e.getData(),e){
				private static final long serialVersionUID = 1L;
			};
		} catch (NumberFormatException e){
			// A product id that Integer.parseInt rejects lands here.
			throw new CustomRequestException("fee list could not parse json",e){
				private static final long serialVersionUID = 1L;
			};
		} catch (JSONException e) {
			throw new CustomRequestException("fee list could not parse json",e){
				private static final long serialVersionUID = 1L;
			};
		}

		return null;
	}

}
