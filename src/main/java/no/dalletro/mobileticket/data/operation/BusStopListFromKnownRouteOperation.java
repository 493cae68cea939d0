/*
 * Refreshes the cached bus stops of a single route. The route's stop list is fetched over the
 * digest connection, parsed, and then replaces that route's rows in the bus stop table; no bundle
 * is returned. State, I/O and URI errors become a DataException. A RestClientException becomes a
 * CustomRequestException carrying the server data, and JSON errors also become a
 * CustomRequestException.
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
import java.util.HashMap;

import no.dalletro.mobileticket.config.WebServiceConfig;
import no.dalletro.mobileticket.data.factory.BusStopListFromKnownRouteJsonFactory;
import no.dalletro.mobileticket.data.model.BusStop;
import no.dalletro.mobileticket.data.provider.MobileTicketContent;
import no.dalletro.mobileticket.exception.RestClientException;
import no.dalletro.mobileticket.network.NetworkDigestConnection;
import no.dalletro.util.RRDbHandling;

import org.json.JSONException;

public class BusStopListFromKnownRouteOperation implements RequestService.Operation {

	@Override
	public Bundle execute(Context context, Request request) throws DataException, CustomRequestException {
		int routeId = request.getInt("bus_stop_list_route_id");
		HashMap<String, String> params = new HashMap<String, String>();
		// The route id is part of the path, so route 12 gives BUS_STOP_ROUTE_URL +
		// "12/format/json/p/android/v/3/".
		String urlString = WebServiceConfig.BUS_STOP_ROUTE_URL + routeId + "/format/json/p/android/v/3/";

		try {
			// The parameter map is empty, so the GET sends only what the URL holds.
			NetworkDigestConnection.NetworkConnectionResult res = NetworkDigestConnection.execute(urlString, NetworkDigestConnection.METHOD_GET, params);
			String route_id = String.valueOf(routeId);
			// The placeholder is bound to the route id in the delete, so rows belonging to other
			// routes stay in the table.
			String selection = MobileTicketContent.DBbus_stop.Columns.ROUTE_ID + " = ? ";
			// The route id and context go to the parser along with the body.
			ArrayList<BusStop> stopList = BusStopListFromKnownRouteJsonFactory.parseKnownRoute(res.body, routeId, context);
			// The route's rows are deleted only after parsing, so a JSON failure keeps its cached
			// stops.
			context.getContentResolver().delete(MobileTicketContent.DBbus_stop.CONTENT_URI,
					selection, new String[] { route_id });
			int numStops = stopList.size();
			// An empty list inserts nothing, so after the delete the route has no cached stops.
			if(stopList != null && numStops > 0){
				ContentValues[] stops = new ContentValues[numStops];
				for(int i = 0; i < numStops; i++){
					stops[i] = RRDbHandling.BusStopHandling.stopToValues(stopList.get(i));
				}
				context.getContentResolver().bulkInsert(MobileTicketContent.DBbus_stop.CONTENT_URI, stops);
			}
		} catch (IllegalStateException e) {
			throw new DataException();
		} catch (IOException e) {
			throw new DataException();
		} catch (URISyntaxException e) {
			throw new DataException();
		} catch (RestClientException e) {
			// The server's data from the RestClientException becomes the message of the exception
			// that is passed on.
			throw new CustomRequestException(e.getData(),e){
			};
		} catch (JSONException e) {
			throw new CustomRequestException("fee list could not parse json",e){
			};
		}

		// Nothing is returned, so the new stops can be read only through the bus stop content URI.
		return null;
	}
}
