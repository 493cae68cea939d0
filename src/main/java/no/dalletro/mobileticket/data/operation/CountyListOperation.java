/*
 * Downloads the county list with a plain digest-connection GET, parses it, and replaces every row
 * of the county table with the result; no bundle is returned. State, I/O, URI and JSON errors all
 * become a DataException. A RestClientException becomes a CustomRequestException carrying the
 * server data.
 */
package no.dalletro.mobileticket.data.operation;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;

import no.dalletro.mobileticket.config.WebServiceConfig;
import no.dalletro.mobileticket.data.factory.CountyListJsonFactory;
import no.dalletro.mobileticket.data.model.County;
import no.dalletro.mobileticket.data.provider.MobileTicketContent;
import no.dalletro.mobileticket.exception.RestClientException;
import no.dalletro.mobileticket.network.NetworkDigestConnection;
import no.dalletro.util.RRDbHandling;

import org.json.JSONException;

public class CountyListOperation implements RequestService.Operation{
	
	public static void prepare(Context context){
	}

	@Override
	public Bundle execute(Context context, Request request) throws DataException, CustomRequestException {
		String json = null;
		ArrayList<County> countyArrayList;

        try {
        	// This overload takes no parameter map, so the request sends only the URL.
        	NetworkDigestConnection.NetworkConnectionResult res = NetworkDigestConnection.execute(WebServiceConfig.COUNTY_API_URL, NetworkDigestConnection.METHOD_GET);
        	json = res.body;
					
				countyArrayList = CountyListJsonFactory.parse(json);

        } catch (IllegalStateException e) {
            throw new DataException();
        } catch (IOException e) {
            throw new DataException();
        } catch (URISyntaxException e) {
            throw new DataException();
        } catch (RestClientException e) {
			throw new CustomRequestException(e.getData(),e){
			};
		} catch (JSONException e) {
			// Unlike most other list operations, a JSON error here gives a plain DataException
			// instead of a CustomRequestException.
			throw new DataException();
		}

		// The table changes only after download and parse have both succeeded, so any earlier
		// failure keeps the old counties. Exceptions thrown from here on are not converted.
		context.getContentResolver().delete(MobileTicketContent.DBcounty.CONTENT_URI, null, null);
		int numCounties = countyArrayList.size();
		// An empty list inserts nothing and leaves the county table empty.
		if(countyArrayList != null && numCounties > 0){
			ContentValues[] counties = new ContentValues[numCounties];
			for(int i = 0; i < numCounties; i++){
				// Each county becomes one row through RRDbHandling's county mapping, in the order
				// the parser returned them.
				counties[i] = RRDbHandling.CountyHandling.countyToValues(countyArrayList.get(i));
			}
			context.getContentResolver().bulkInsert(MobileTicketContent.DBcounty.CONTENT_URI, counties);
		}

        return null;
	}

}
