package no.dalletro.mobileticket.data.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.database.Cursor;
import android.os.Bundle;

import com.foxykeep.datadroid.network.NetworkConnection;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;

import java.util.ArrayList;
import java.util.List;

import no.dalletro.mobileticket.data.model.ZoneIdContainer;
import no.dalletro.mobileticket.data.provider.MobileTicketContent;
import no.dalletro.mobileticket.data.requestmanager.MobileTicketRequestFactory;
import no.dalletro.mobileticket.data.requestmanager.MobileTicketRequestManager;
import no.dalletro.testsupport.DataDroidHost;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.TicketServer;

/** Requests of MobileTicketDataService run end to end through DataDroid against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MobileTicketDataServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final MobileTicketRequestManager requestManager = MobileTicketRequestManager.getInstance(app);
    private final List<Object[]> calls = new ArrayList<>();

    private final RequestManager.RequestListener listener = new RequestManager.RequestListener() {
        @Override
        public void onRequestFinished(Request request, Bundle resultData) {
            calls.add(new Object[] {"finished", request, resultData});
        }

        @Override
        public void onRequestConnectionError(Request request, int statusCode) {
            calls.add(new Object[] {"connection error", request, statusCode});
        }

        @Override
        public void onRequestDataError(Request request) {
            calls.add(new Object[] {"data error", request});
        }

        @Override
        public void onRequestCustomError(Request request, Bundle resultData) {
            calls.add(new Object[] {"custom error", request, resultData});
        }
    };

    @Before
    public void resetServer() {
        TicketServer.shared().reset();
    }

    @Test
    public void zoneListReachesTheListenerAndTheDatabase() throws Exception {
        JSONArray served = new JSONArray(new NetworkConnection(app, TicketServer.shared().getBaseUrl() + "zone").execute().body);
        int zoneId = served.getJSONObject(0).getInt("id");
        String zoneName = served.getJSONObject(0).getString("name");
        Request request = MobileTicketRequestFactory.createType3();

        requestManager.execute(request, listener);
        assertEquals(1, DataDroidHost.runRequests(requestManager));

        assertEquals(1, calls.size());
        assertEquals("finished", calls.get(0)[0]);
        assertSame(request, calls.get(0)[1]);
        ZoneIdContainer zones = ((Bundle) calls.get(0)[2]).getParcelable("no.dalletro.mobileticket.extras.zoneIdToName");
        assertEquals(served.length(), zones.zoneIdToNameList.size());
        assertEquals(zoneName, zones.zoneIdToNameList.get(zoneId).name);
        try (Cursor stored = app.getContentResolver().query(MobileTicketContent.DBzone.CONTENT_URI10,
                new String[] {"name"}, "zone_id = ?", new String[] {String.valueOf(zoneId)}, null)) {
            assertEquals(1, stored.getCount());
            stored.moveToFirst();
            assertEquals(zoneName, stored.getString(0));
        }
        try (Cursor all = app.getContentResolver().query(MobileTicketContent.DBzone.CONTENT_URI10, null, null, null, null)) {
            assertEquals(served.length(), all.getCount());
        }
    }

    @Test
    public void serverErrorStatusReachesOnRequestConnectionError() {
        Request[] registrations = new Request[2];
        for (int i = 0; i < 2; i++) {
            registrations[i] = MobileTicketRequestFactory.createType14();
            registrations[i].put("no.dalletro.mobileticket.extras.userName", "40000001");
            registrations[i].put("no.dalletro.mobileticket.extras.userEmail", "one@example.com");
            requestManager.execute(registrations[i], listener);
            DataDroidHost.runRequests(requestManager);
        }

        assertEquals(2, calls.size());
        assertEquals("finished", calls.get(0)[0]);
        assertEquals("connection error", calls.get(1)[0]);
        assertSame(registrations[1], calls.get(1)[1]);
        assertEquals(409, calls.get(1)[2]);
    }
}
