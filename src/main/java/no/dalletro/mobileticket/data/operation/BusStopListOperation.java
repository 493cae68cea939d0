/*
 * Replaces the whole bus stop table with the full stop list from the bus stop API, fetched with
 * DataDroid's NetworkConnection. After the body is parsed, each stop gets a zone label. The label
 * comes from an optional map of zone ids to Zone objects passed in the request. The labelled stops
 * are then bulk-inserted. Connection failures propagate as ConnectionException, and parse failures
 * become a CustomRequestException carrying the JSON error message.
 */
package no.dalletro.mobileticket.data.operation;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.network.NetworkConnection;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;
import com.foxykeep.datadroid.util.DataDroidLog;

import java.util.ArrayList;

import no.dalletro.mobileticket.config.WebServiceConfig;
import no.dalletro.mobileticket.data.factory.BusStopListJsonFactory;
import no.dalletro.mobileticket.data.model.BusStop;
import no.dalletro.mobileticket.data.model.Zone;
import no.dalletro.mobileticket.data.model.ZoneIdContainer;
import no.dalletro.mobileticket.data.provider.MobileTicketContent;
import no.dalletro.util.RRDbHandling;

import org.json.JSONException;

public class BusStopListOperation implements RequestService.Operation {
	/**
	 * The same tag is used for DataDroid's log and Android's log.
	 */
	private static final String logTag = BusStopListOperation.class
			.getSimpleName();

	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, CustomRequestException {
		final String urlString = WebServiceConfig.BUS_STOP_API_URL;
		final NetworkConnection networkConnection = new NetworkConnection(
				context, urlString);
		NetworkConnection.ConnectionResult result = null;
		networkConnection.setMethod(NetworkConnection.Method.GET);
		// The map is optional; when it is absent, every stop is labelled with its zone id alone.
		final ZoneIdContainer zoneIdToNameList = (ZoneIdContainer) request
				.getParcelable("no.dalletro.mobileticket.extras.crudBusStopListZoneNames");
		DataDroidLog.d(logTag, "url = " + urlString);

		// This call runs outside the try, so a ConnectionException leaves the stored stops
		// untouched.
		result = networkConnection.execute();
		DataDroidLog.d("DataDroid " + logTag, "RESULT = " + result.body);
		Log.d(logTag, "RESULT = " + result.body);
		try {
			ArrayList<BusStop> stopList = BusStopListJsonFactory
					.parse(result.body);

			// There is no selection, so stops of every route and product are cleared, including
			// those written by the per-route and per-line operations. The delete runs after
			// parsing, so bad JSON keeps the old table.
			context.getContentResolver().delete(MobileTicketContent.DBbus_stop.CONTENT_URI, null,
					null);
			BusStop temp;
			int numStops = stopList.size();
			if (stopList != null && numStops > 0) {
				ContentValues[] stops = new ContentValues[numStops];
				for (int i = 0; i < numStops; i++) {
					temp = stopList.get(i);
					if (zoneIdToNameList != null) {
						// A zone id missing from the map gives a null Zone, and such a stop is
						// labelled with its id alone.
						Zone tempZone = zoneIdToNameList.zoneIdToNameList
								.get(stopList.get(i).zoneId);
						// Example: zone id 3 mapped to a Zone named "Sentrum" gives "3 Sentrum";
						// without a match the label is "3".
						temp.zoneName = tempZone != null ? temp.zoneId + " " + tempZone.name
								: String.valueOf(temp.zoneId);
					} else {
						temp.zoneName = String.valueOf(temp.zoneId);
					}
					stops[i] = RRDbHandling.BusStopHandling.stopToValues(temp);
				}
				context.getContentResolver().bulkInsert(MobileTicketContent.DBbus_stop.CONTENT_URI,
						stops);
			}
		} catch (JSONException e) {
			// The stack trace is printed before rethrowing, so the parse error also shows in the
			// log.
			e.printStackTrace();
			throw new CustomRequestException(e.getMessage(),e){
				private static final long serialVersionUID = 1L;
			};
		}

		return null;
	}

}
