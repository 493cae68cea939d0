/*
 * Inserts tickets into the ticket table through the ContentResolver and reads them back with
 * ProviderCriteria and TicketHandling. The ticket helper builds a Ticket for user 7 with a fixed
 * key, payload, line, route and counter, so tests can check which fields survive later updates.
 * One test checks whereIn selections over several states. The other checks that invalidateAndSave
 * changes only the state and payload of a stored row.
 */
package no.dalletro.mobileticket.data.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;

import no.dalletro.mobileticket.data.model.Ticket;
import no.dalletro.mobileticket.data.provider.MobileTicketContent.DBticket;
import no.dalletro.mobileticket.data.provider.util.ProviderCriteria;
import no.dalletro.util.RRDbHandling;
import no.dalletro.util.RRDbHandling.TicketHandling;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MobileTicketProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * wsId becomes ticketId, which the tests use to tell rows apart; state sets
     * internalCurrentState, the column the criteria filter on.
     */
    private static Ticket ticket(int wsId, int state) {
        Ticket ticket = new Ticket("7", "device");
        ticket.ticketId = wsId;
        ticket.internalCurrentState = state;
        ticket.publicKey = "PUBLIC KEY";
        ticket.payload = "{}";
        ticket.lineId = 10;
        ticket.routeId = 101;
        ticket.counter = 3;
        return ticket;
    }

    /**
     * Every read in these tests goes through this helper with the ticket table's default
     * projection, so the cursors hold all fields TicketHandling converts.
     */
    private Cursor tickets(ProviderCriteria criteria) {
        return RRDbHandling.queryUriWithCriteria(context, DBticket.CONTENT_URI, DBticket.DEFAULT_PROJECTION, criteria);
    }

    @Test
    public void ticketTabsSelectSeveralStatesAtOnce() {
        resolver.bulkInsert(DBticket.CONTENT_URI, new ContentValues[]{TicketHandling.ticketToValues(ticket(1, Ticket.STATE_VALID)),
                TicketHandling.ticketToValues(ticket(2, Ticket.STATE_ACTIVE)), TicketHandling.ticketToValues(ticket(3, Ticket.STATE_EXPIRED))});

        // whereEquals and whereIn combine, so only user 7's tickets in VALID or ACTIVE match: two
        // of the three inserted rows.
        ProviderCriteria current = new ProviderCriteria().whereEquals(DBticket.Columns.USER_ID, "7")
                .whereIn(DBticket.Columns.INTERNAL_CURRENT_STATE, Arrays.asList(Ticket.STATE_VALID, Ticket.STATE_ACTIVE));
        assertEquals(2, tickets(current).getCount());
        // The Integer[] overload of whereIn gives one placeholder per value, so two values yield
        // IN (?,?). No row is INVALID, so only ticket 3 (EXPIRED) is found.
        ProviderCriteria old = new ProviderCriteria()
                .whereIn(DBticket.Columns.INTERNAL_CURRENT_STATE, new Integer[]{Ticket.STATE_EXPIRED, Ticket.STATE_INVALID});
        assertEquals("internal_current_state IN (?,?)", old.getSelection());
        ArrayList<Ticket> found = TicketHandling.cursorToTickets(tickets(old));
        assertEquals(1, found.size());
        assertEquals(3, found.get(0).ticketId);
    }

    @Test
    public void invalidatingAStoredTicketKeepsItsKeyLineRouteAndCounter() {
        resolver.insert(DBticket.CONTENT_URI, TicketHandling.ticketToValues(ticket(4, Ticket.STATE_ACTIVE)));

        // An empty ProviderCriteria selects every row; with one row inserted, get(0) is ticket 4,
        // which is invalidated and saved back.
        TicketHandling.cursorToTickets(tickets(new ProviderCriteria())).get(0).invalidateAndSave(context);

        Ticket stored = TicketHandling.cursorToTickets(tickets(new ProviderCriteria())).get(0);
        assertEquals(Ticket.STATE_EXPIRED, stored.internalCurrentState);
        // Only the state and the payload change; the remaining asserts compare against the values
        // set in the ticket helper.
        assertNull(stored.payload);
        assertEquals("PUBLIC KEY", stored.publicKey);
        assertEquals(10, stored.lineId);
        assertEquals(101, stored.routeId);
        assertEquals(3, stored.counter);
    }
}
