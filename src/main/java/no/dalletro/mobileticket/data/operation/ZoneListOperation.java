/*
 * Downloads the zone list with a GET to the zone endpoint, parses the JSON, and replaces the whole
 * local zone table with the result through the content resolver. The same zones are gathered into
 * a ZoneIdContainer keyed by zone id and returned in a Bundle. A JSON failure is logged and yields
 * a null bundle. A ConnectionException from the request propagates to the caller.
 */
package no.dalletro.mobileticket.data.operation;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.network.NetworkConnection;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;
import com.foxykeep.datadroid.util.DataDroidLog;

import java.util.ArrayList;

import no.dalletro.mobileticket.config.WebServiceConfig;
import no.dalletro.mobileticket.data.factory.ZoneListJsonFactory;
import no.dalletro.mobileticket.data.model.Zone;
import no.dalletro.mobileticket.data.model.ZoneIdContainer;
import no.dalletro.mobileticket.data.provider.MobileTicketContent;
import no.dalletro.util.RRDbHandling;

import org.json.JSONException;

public class ZoneListOperation implements RequestService.Operation {

    private static final String TAG = ZoneListOperation.class.getSimpleName();

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException {
        NetworkConnection connection;
        connection = new NetworkConnection(context, WebServiceConfig.ZONE_API_URL);
        connection.setMethod(NetworkConnection.Method.GET);
        DataDroidLog.d(TAG, "url = " + WebServiceConfig.ZONE_API_URL);

        // Blocks until the response arrives, so execute must run off the main thread, as in a
        // RequestService.
        NetworkConnection.ConnectionResult result = connection.execute();
        DataDroidLog.d("DataDroid " + TAG, "RESULT = " + result.body);
        Log.d(TAG, "RESULT = " + result.body);
        Bundle bundle = null;
        try {
            // Parsing happens before the delete, so a malformed response throws here and leaves
            // the stored zones untouched.
            ArrayList<Zone> zoneList = ZoneListJsonFactory.parseZones(result.body);

            android.content.ContentResolver resolver = context.getContentResolver();
            // A null selection deletes every row, so zones absent from the new response disappear
            // locally.
            resolver.delete(MobileTicketContent.DBzone.CONTENT_URI, null, null);

            ZoneIdContainer container = new ZoneIdContainer();
            int size = zoneList.size();
            // With an empty list the table stays empty, and the container is still returned, with
            // no entries.
            if (zoneList != null && size > 0) {
                ContentValues[] list = new ContentValues[size];
                for (int i = 0; i < size; i++) {
                    ((SparseArray<Zone>) container.zoneIdToNameList).append(zoneList.get(i).zoneId, zoneList.get(i));
                    ContentValues v = RRDbHandling.ZoneHandling.zoneToValues(zoneList.get(i));
                    list[i] = v;
                }
                // All rows go in one bulkInsert call rather than one insert per zone.
                resolver.bulkInsert(MobileTicketContent.DBzone.CONTENT_URI, list);
            }
            bundle = new Bundle();
            bundle.putParcelable("no.dalletro.mobileticket.extras.zoneIdToName", container);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return bundle;
    }
}
