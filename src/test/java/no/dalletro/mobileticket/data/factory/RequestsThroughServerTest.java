package no.dalletro.mobileticket.data.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.foxykeep.datadroid.requestmanager.Request;

import java.util.ArrayList;

import no.dalletro.mobileticket.data.model.Ticket;
import no.dalletro.mobileticket.data.model.TicketDataContainer;
import no.dalletro.mobileticket.data.model.User;
import no.dalletro.mobileticket.data.provider.MobileTicketContent.DBticket;
import no.dalletro.mobileticket.data.requestmanager.MobileTicketRequestFactory;
import no.dalletro.mobileticket.data.requestmanager.MobileTicketRequestManager;
import no.dalletro.testsupport.PaidBilling;
import no.dalletro.testsupport.ServerRequests;
import no.dalletro.util.RRCryptoUtil;
import no.dalletro.util.RRDbHandling;
import no.dalletro.util.RRTimeUtil;
import no.dalletro.util.RRUUIDManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.TicketServer;

/**
 * The app's own user and ticket requests against the stand-in ticket server (the catalogue's are in
 * CatalogueOperationsTest and MobileTicketDataServiceTest).
 */
@RunWith(RobolectricTestRunner.class)
public class RequestsThroughServerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void resetServer() {
        TicketServer.shared().reset();
    }

    @Test
    public void registeredUserLogsInWithTheTextedPinAndNotWithAnother() throws Exception {
        String password = ServerRequests.register("42000001", "kari@example.no");

        Request login = MobileTicketRequestFactory.createType13();
        login.put("no.dalletro.mobileticket.extras.userName", "kari@example.no");
        login.put("no.dalletro.mobileticket.extras.userPwd", password);
        User user = ServerRequests.run(login).data.getParcelable(MobileTicketRequestManager.EXTRA_USER_ADD_EDIT_DATA);
        assertEquals("42000001", user.phone);

        String otherPin = TicketServer.shared().getSmsPin("42000001").equals("0000") ? "1111" : "0000";
        login.put("no.dalletro.mobileticket.extras.userPwd", RRCryptoUtil.hash(otherPin, 0));
        assertEquals(401, ServerRequests.run(login).customError.getInt(MobileTicketRequestManager.EXTRA_CODE));
    }

    @Test
    public void unpaidPurchaseEndsInTheSaleError() throws Exception {
        new RRCryptoUtil.GenerateClavisTask(context).execute().get();
        ServerRequests purchase = ServerRequests.buy("43000001", ServerRequests.register("43000001", "per@example.no"));
        assertEquals(402, purchase.customError.getInt(MobileTicketRequestManager.EXTRA_CODE));
        assertEquals("\"Error: Sale process did not succeed\"", purchase.customError.getString(MobileTicketRequestManager.EXTRA_DATA));
    }

    @Test
    public void boughtTicketIsActivatedAndListedActive() throws Exception {
        new RRCryptoUtil.GenerateClavisTask(context).execute().get();
        TicketServer.shared().setBilling(new PaidBilling());
        String password = ServerRequests.register("44000001", "liv@example.no");
        Ticket ticket = ServerRequests.buy("44000001", password).ticket();
        assertEquals(13200, ticket.price);

        ticket.activateAndSave(context, RRTimeUtil.formatMillis(System.currentTimeMillis()));
        TicketDataContainer activation = new TicketDataContainer();
        activation.ticket = ticket;
        Request activate = MobileTicketRequestFactory.getOrCreateAddTicketRequest(new ArrayList<Request>(), "44000001", password, activation);
        activate.put("no.dalletro.mobileticket.extras.deviceHash", RRUUIDManager.getDeviceIdHash(context));
        assertTrue(ServerRequests.run(activate).finished);

        // a device without the ticket in its tables gets it from the list in the state the server keeps
        context.getContentResolver().delete(DBticket.CONTENT_URI8, null, null);
        Request list = MobileTicketRequestFactory.createType6(1);
        list.put("no.dalletro.mobileticket.extras.userName", "44000001");
        list.put("no.dalletro.mobileticket.extras.userPwd", password);
        list.put("no.dalletro.mobileticket.extras.deviceHash", RRUUIDManager.getDeviceIdHash(context));
        list.put("no.dalletro.mobileticket.extras.publicKey", RRCryptoUtil.getPublicKey(context));
        assertTrue(ServerRequests.run(list).finished);
        Cursor stored = context.getContentResolver().query(DBticket.CONTENT_URI8, null, null, null, null);
        ArrayList<Ticket> tickets = RRDbHandling.TicketHandling.cursorToTickets(stored);
        stored.close();
        assertEquals(1, tickets.size());
        assertEquals(ticket.ticketId, tickets.get(0).ticketId);
        assertEquals(Ticket.STATE_ACTIVE, tickets.get(0).internalCurrentState);
    }
}
