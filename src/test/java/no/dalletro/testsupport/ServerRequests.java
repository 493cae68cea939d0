package no.dalletro.testsupport;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;

import java.util.ArrayList;
import java.util.Collections;

import no.dalletro.mobileticket.data.model.Fee;
import no.dalletro.mobileticket.data.model.Ticket;
import no.dalletro.mobileticket.data.model.TicketDataContainer;
import no.dalletro.mobileticket.data.requestmanager.MobileTicketRequestFactory;
import no.dalletro.mobileticket.data.service.MobileTicketDataService;
import no.dalletro.util.RRCryptoUtil;
import no.dalletro.util.RRUUIDManager;

import org.robolectric.RuntimeEnvironment;

import standin.server.TicketServer;

/**
 * Test support: runs one of the app's DataDroid requests through MobileTicketDataService against the
 * stand-in ticket server and keeps the data of a finished request; registers a user as the wizard
 * does and buys a ticket as the purchase screen does.
 */
public final class ServerRequests implements RequestManager.RequestListener {
    public Bundle data;

    public static ServerRequests run(Request request) {
        Context context = RuntimeEnvironment.getApplication();
        RequestManager manager = new RequestManager(context, MobileTicketDataService.class) {
        };
        ServerRequests result = new ServerRequests();
        manager.execute(request, result);
        DataDroidHost.runRequests(manager);
        return result;
    }

    /** Registers phone and e-mail (request 14); returns the password the app keeps, hash(texted PIN, 0). */
    public static String register(String phone, String email) throws Exception {
        Request request = MobileTicketRequestFactory.createType14();
        request.put("no.dalletro.mobileticket.extras.userName", phone);
        request.put("no.dalletro.mobileticket.extras.userEmail", email);
        run(request);
        return RRCryptoUtil.hash(TicketServer.shared().getSmsPin(phone), 0);
    }

    /**
     * Buys a zone ticket (501 to 503, two adults, paid by SMS) for this device as the purchase
     * screen does (request 8).
     */
    public static ServerRequests buy(String phone, String password) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Ticket ticket = new Ticket();
        ticket.fromZoneId = 501;
        ticket.toZoneId = 503;
        ticket.fromBusStopWsId = -1;
        ticket.toBusStopWsId = -1;
        ticket.generateHash();
        ticket.publicKey = RRCryptoUtil.getPublicKeyPem(context);
        Fee adults = new Fee();
        adults.feeId = 1;
        adults.count = 2;
        TicketDataContainer order = new TicketDataContainer();
        order.ticket = ticket;
        order.fees = new ArrayList<Fee>(Collections.singletonList(adults));
        Request request = new Request(8);
        request.put("no.dalletro.mobileticket.extras.crudTicketAddTicketData", order);
        request.put("no.dalletro.mobileticket.extras.crudTicketUsername", phone);
        request.put("no.dalletro.mobileticket.extras.crudTicketPwd", password);
        request.put("no.dalletro.mobileticket.extras.crudTicketPayment", "sms");
        request.put("no.dalletro.mobileticket.extras.deviceHash", RRUUIDManager.getDeviceIdHash(context));
        return run(request);
    }

    /** The ticket a request returned (purchase or activation). */
    public Ticket ticket() {
        return data.getParcelable("no.dalletro.mobileticket.extras.ticketAddEditData");
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        data = resultData;
    }

    @Override
    public void onRequestConnectionError(Request request, int statusCode) {
    }

    @Override
    public void onRequestDataError(Request request) {
    }

    @Override
    public void onRequestCustomError(Request request, Bundle resultData) {
    }
}
