/*
 * Runs the catalogue operations directly with a Robolectric context and checks the rows they leave
 * in the provider tables and in shared preferences. Zone names from one request are handed to the
 * bus stop request. Fees are read back with the same selection the app uses. A loop checks that a
 * broken reply from the shared TicketServer leaves earlier rows in place. The county test instead
 * runs a request built by MobileTicketRequestFactory through ServerRequests.
 */
package no.dalletro.mobileticket.data.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;

import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import no.dalletro.mobileticket.config.SharedPrefsConfig;
import no.dalletro.mobileticket.data.model.Fee;
import no.dalletro.mobileticket.data.model.ZoneIdContainer;
import no.dalletro.mobileticket.data.provider.MobileTicketContent.DBbus_stop;
import no.dalletro.mobileticket.data.provider.MobileTicketContent.DBcounty;
import no.dalletro.mobileticket.data.provider.MobileTicketContent.DBfee_type;
import no.dalletro.mobileticket.data.provider.MobileTicketContent.DBline;
import no.dalletro.mobileticket.data.provider.MobileTicketContent.DBproduct;
import no.dalletro.mobileticket.data.requestmanager.MobileTicketRequestFactory;
import no.dalletro.testsupport.ServerRequests;
import no.dalletro.util.RRDbHandling;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.TicketServer;

/** The catalogue requests against the stand-in server, and what they leave in the local tables. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueOperationsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theZoneListNamesTheZonesOfTheBusStops() throws Exception {
        Bundle zones = new ZoneListOperation().execute(context, new Request(3));
        Request busStops = new Request(2);
        // The ZoneIdContainer from the zone operation's result bundle is put under the bus stop
        // request's own key, so the stop operation can name each stop's zone.
        busStops.put("no.dalletro.mobileticket.extras.crudBusStopListZoneNames", (ZoneIdContainer) zones.getParcelable("no.dalletro.mobileticket.extras.zoneIdToName"));
        new BusStopListOperation().execute(context, busStops);

        assertEquals("Sone 502", RRDbHandling.ZoneHandling.findZoneNameById(context, 502));
        // Looks up the stop by web-service id 5021 through the app's own projection and selection.
        Cursor stop = context.getContentResolver().query(DBbus_stop.CONTENT_URI, RRDbHandling.BusStopHandling.fullProjection,
                RRDbHandling.BusStopHandling.wsIdSelection, new String[]{"5021"}, null);
        stop.moveToFirst();
        assertEquals(502, RRDbHandling.BusStopHandling.cursorToStop(stop).zoneId);
        // The stored zone name joins the zone id and the zone's name with a space: 502 and Sone
        // 502 give 502 Sone 502.
        assertEquals("502 Sone 502", RRDbHandling.BusStopHandling.cursorToStop(stop).zoneName);
        stop.close();
    }

    @Test
    public void feesAreStoredForTheRouteLineAndProductAskedFor() throws Exception {
        Request request = new Request(5);
        request.put("chosen_product_id", 2);
        request.put("line", "10");
        request.put("fee_list_route_id", 101);
        // Both zone extras hold 501, so the fee list is asked for a trip that starts and ends in
        // the same zone.
        request.put("no.dalletro.mobileticket.AKT.fee_list_zone_1", 501);
        request.put("no.dalletro.mobileticket.AKT.fee_list_zone_2", 501);
        request.put("no.dalletro.mobileticket.AKT.payment", "sms");
        new FeeListOperation().execute(context, request);

        Cursor fees = context.getContentResolver().query(DBfee_type.CONTENT_URI, DBfee_type.DEFAULT_PROJECTION,
                RRDbHandling.FeeTypeHandling.feeSelection, new String[]{"101", "10", "2"}, DBfee_type.Columns.WS_ID.getColumnName());
        assertEquals(7, fees.getCount());
        fees.moveToFirst();
        Fee adult = RRDbHandling.FeeTypeHandling.cursorToFee(fees);
        assertEquals("adult", adult.code);
        assertEquals(4400, adult.cachedPrice);
        fees.close();
    }

    @Test
    public void theInformationListIsKeptForTheInformationScreen() throws Exception {
        new InformationOperation().execute(context, new Request(21));

        // The operation keeps the list in SharedPrefsConfig, and the first result's title is read
        // from there rather than from the operation's result.
        assertEquals("Velkommen", new SharedPrefsConfig(context).getInformation().getResults()[0].getTitle());
    }

    @Test
    public void anAnswerThatIsNotJsonKeepsTheStoredProductsLinesAndStops() throws Exception {
        Request lines = new Request(16);
        lines.put("product_id", "1");
        lines.put("product_topology_name", "stop_stop");
        Request route = new Request(16);
        route.put("bus_stop_list_route_id", 101);
        // The four arrays are parallel: index i pairs an operation with its request, the table it
        // fills and the resource whose next reply the server is told to break.
        RequestService.Operation[] operations = {new BusStopListFromKnownRouteOperation(), new ProductListOperation(), new LineListOperation()};
        Request[] requests = {route, new Request(15), lines};
        Uri[] tables = {DBbus_stop.CONTENT_URI, DBproduct.CONTENT_URI, DBline.CONTENT_URI};
        String[] resources = {"bus_stop", "product", "line"};
        for (int i = 0; i < operations.length; i++) {
            // The first run must store at least one row; otherwise an unchanged count after the
            // failure would prove nothing.
            operations[i].execute(context, requests[i]);
            int stored = count(tables[i]);
            assertNotEquals(0, stored);
            // Only the next reply for this resource is broken, so the second run fails after the
            // first one has already stored its rows.
            TicketServer.shared().breakNextReply(resources[i]);
            try {
                operations[i].execute(context, requests[i]);
                fail(resources[i]);
            } catch (DataException | CustomRequestException expected) {
            }
            // The row count after the failed run must equal the count before it, showing the
            // stored rows were neither deleted nor replaced.
            assertEquals(resources[i], stored, count(tables[i]));
        }
    }

    @Test
    public void theCountyRequestFillsTheCountyTable() {
        // An empty request list and 0 are passed to the factory method, and the request it returns
        // is run directly through ServerRequests.
        ServerRequests.run(MobileTicketRequestFactory.getOrCreateCountyRequest(new ArrayList<Request>(), 0));

        assertNotEquals(0, count(DBcounty.CONTENT_URI));
    }

    /**
     * Passes null for projection and selection so every row of the table is counted, and closes
     * the cursor before returning.
     */
    private int count(Uri table) {
        Cursor rows = context.getContentResolver().query(table, null, null, null, null);
        int count = rows.getCount();
        rows.close();
        return count;
    }
}
