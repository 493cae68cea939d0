/*
 * Lays the server's ticket object over a ticket with Ticket.updateFromJson. The server's key that
 * signed the ticket (public_key) becomes the ticket's publicKey, which
 * TicketVerifyFactory.verifySignature checks the ticket's hash against.
 */
package no.dalletro.mobileticket.data.factory;

import no.dalletro.mobileticket.data.model.Ticket;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketAddFactory {

    public static Ticket addTicket(String response, Ticket ticket, int state) throws JSONException {
        return readTicket(new JSONObject(response), ticket, state);
    }

    static Ticket readTicket(JSONObject ticketJson, Ticket ticket, int state) {
        Ticket result = Ticket.updateFromJson(ticketJson, ticket, state);
        result.publicKey = ticketJson.optString("public_key", result.publicKey);
        return result;
    }
}
