/*
 * Turns the server's ticket list, a JSON array of ticket objects that each carry their state
 * (0 valid, 1 active, 2 expired), into tickets read like a bought one (TicketAddFactory).
 */
package no.dalletro.mobileticket.data.factory;

import android.content.Context;

import java.util.ArrayList;

import no.dalletro.mobileticket.data.model.Ticket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketListFactory {

    public static ArrayList<Ticket> parse(Context context, String response) throws JSONException {
        ArrayList<Ticket> tickets = new ArrayList<Ticket>();
        JSONArray ticketArray = new JSONArray(response);
        for (int i = 0, c = ticketArray.length(); i < c; i++) {
            JSONObject ticketJson = ticketArray.getJSONObject(i);
            tickets.add(TicketAddFactory.readTicket(ticketJson, null, ticketJson.getInt("state")));
        }
        return tickets;
    }
}
