/*
 * Checks TicketVerifyFactory's signature check and payload decoding on a ticket bought fresh
 * before each test. Setup generates a device key, switches the shared TicketServer to PaidBilling,
 * then registers and buys through ServerRequests. Teardown resets the server so the next test
 * starts from its default state. One test opens the payload with the purchase key, one alters
 * signed fields, and one regenerates the key before decoding.
 */
package no.dalletro.mobileticket.data.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.security.GeneralSecurityException;

import no.dalletro.mobileticket.data.model.Payload;
import no.dalletro.mobileticket.data.model.Ticket;
import no.dalletro.testsupport.PaidBilling;
import no.dalletro.testsupport.ServerRequests;
import no.dalletro.util.RRCryptoUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.TicketServer;

@RunWith(RobolectricTestRunner.class)
public class TicketVerifyFactoryTest {
    private Context context;
    private Ticket ticket;

    @Before
    public void buyTicket() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The key is generated before the purchase and waited on with get(), so the bought
        // ticket's payload is tied to it; the third test relies on a new key breaking that tie.
        new RRCryptoUtil.GenerateClavisTask(context).execute().get();
        TicketServer.shared().setBilling(new PaidBilling());
        ticket = ServerRequests.buy("41000001", ServerRequests.register("41000001", "ola@example.no")).ticket();
    }

    @After
    public void resetServer() {
        TicketServer.shared().reset();
    }

    @Test
    public void boughtTicketPassesItsSignatureAndItsPayloadOpensOnThisDevice() throws Exception {
        assertTrue(TicketVerifyFactory.verifySignature(ticket));

        Payload payload = TicketVerifyFactory.decodePayload(context, ticket);
        assertEquals(ticket.valid, payload.getValid());
        // The payload's creation value is compared against only the first 16 characters of the
        // ticket's creationTime.
        assertEquals(ticket.creationTime.substring(0, 16), payload.getCreation());
        assertTrue(Payload.currentColor(payload).startsWith("#"));
    }

    @Test
    public void changedTicketFailsItsSignature() {
        // Each change is checked alone: the price is restored before the payload is altered, so
        // the second assertFalse comes from the payload edit only.
        ticket.price += 100;
        assertFalse(TicketVerifyFactory.verifySignature(ticket));
        ticket.price -= 100;
        // Inserts an A at the start of the c2 value inside the payload JSON, which changes the
        // signed text without touching any other ticket field.
        ticket.payload = ticket.payload.replace("\"c2\":\"", "\"c2\":\"A");
        assertFalse(TicketVerifyFactory.verifySignature(ticket));
    }

    @Test
    public void payloadDoesNotOpenWithAnotherDeviceKey() throws Exception {
        // A second generation replaces the key the ticket was bought with, so decoding must throw
        // GeneralSecurityException; reaching fail means the payload still opened.
        new RRCryptoUtil.GenerateClavisTask(context).execute().get();
        try {
            TicketVerifyFactory.decodePayload(context, ticket);
            fail("opened with another key");
        } catch (GeneralSecurityException expected) {
        }
    }
}
