/*
 * Maps the app's local tables (zones, counties, tickets, bus stops, lines, products, fee types and
 * a timetable) to and from model objects through the Android ContentResolver. Each nested class
 * holds one table's column projections, SQL selection fragments and sort strings. It also holds
 * converters that turn a model into ContentValues for insert or update and turn Cursor rows back
 * into models by fixed column index. Lookup helpers build a ProviderCriteria or a raw selection,
 * run the query, convert the first row and close the cursor, so callers get a model or a fallback
 * value instead of a cursor. Index-based readers depend on the cursor exposing each column at the
 * index its column enum reports.
 */
package no.dalletro.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

import no.dalletro.mobileticket.data.model.BusStop;
import no.dalletro.mobileticket.data.model.County;
import no.dalletro.mobileticket.data.model.Fee;
import no.dalletro.mobileticket.data.model.Line;
import no.dalletro.mobileticket.data.model.Product;
import no.dalletro.mobileticket.data.model.Ticket;
import no.dalletro.mobileticket.data.model.Zone;
import no.dalletro.mobileticket.data.provider.MobileTicketContent.DBbus_stop;
import no.dalletro.mobileticket.data.provider.MobileTicketContent.DBcounty;
import no.dalletro.mobileticket.data.provider.MobileTicketContent.DBfee_type;
import no.dalletro.mobileticket.data.provider.MobileTicketContent.DBline;
import no.dalletro.mobileticket.data.provider.MobileTicketContent.DBnb_timetable;
import no.dalletro.mobileticket.data.provider.MobileTicketContent.DBproduct;
import no.dalletro.mobileticket.data.provider.MobileTicketContent.DBticket;
import no.dalletro.mobileticket.data.provider.MobileTicketContent.DBzone;
import no.dalletro.mobileticket.data.provider.util.ProviderCriteria;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and nested static classes; nothing is instantiated, and calls share no
 * state beyond static strings and arrays.
 */
public class RRDbHandling {

    /**
     * Passes the criteria's URI, projection, selection, arguments and sort order straight to the
     * resolver. The cursor may be null and belongs to the caller, who must close it; cursorToZone
     * and cursorToProduct close it for their callers.
     */
    public static Cursor queryWithCriteria(Context context, ProviderCriteria criteria) {
        return context.getContentResolver().query(criteria.getUri(), criteria.getProjection(), criteria.getSelection(), criteria.getSelectionArgs(), criteria.getSortOrder());
    }

    /**
     * Takes URI and projection from the arguments and only selection, arguments and sort order
     * from the criteria, so a criteria holding just where-clauses can be run against any table.
     */
    public static Cursor queryUriWithCriteria(Context context, Uri queryUri, String[] projection, ProviderCriteria criteria) {
        return context.getContentResolver().query(queryUri, projection, criteria.getSelection(), criteria.getSelectionArgs(), criteria.getSortOrder());
    }

    /**
     * Zone table helpers, whose lookups are keyed on the ZONE_ID column rather than the local row
     * id.
     */
    public static class ZoneHandling {
        /**
         * Only ZONE_ID and NAME. cursorToZone also reads _ID and COUNTY by fixed index, so it is
         * fed cursors built with DBzone.DEFAULT_PROJECTION, as findZoneById does.
         */
        public static final String[] zoneProjection = new String[]{
                DBzone.Columns.ZONE_ID.getColumnName(),
                DBzone.Columns.NAME.getColumnName()
        };

        /**
         * Writes only the zone id and name; the local _id is left to the database and county is
         * not part of the values.
         */
        public static ContentValues zoneToValues(Zone zone) {
            ContentValues values = new ContentValues();
            values.put(DBzone.Columns.ZONE_ID.getColumnName(), zone.zoneId);
            values.put(DBzone.Columns.NAME.getColumnName(), zone.name);
            return values;
        }

        /**
         * Converts the first row into a Zone; any further matching rows are ignored.
         */
        public static Zone cursorToZone(Cursor zoneCursor) {
            Zone zone;
            // Yields null for a null or empty cursor. A non-null cursor is always closed, and the
            // mapping reads fixed column indexes from the full zone projection.
            if (zoneCursor != null && zoneCursor.moveToFirst()) {
                zone = new Zone();
                // _ID is the local row id, separate from zoneId, which holds the ZONE_ID value
                // that the lookups below filter on.
                zone.id = zoneCursor.getInt(DBzone.Columns._ID.getIndex());
                zone.name = zoneCursor.getString(DBzone.Columns.NAME.getIndex());
                zone.zoneId = zoneCursor.getInt(DBzone.Columns.ZONE_ID.getIndex());
                zone.county = zoneCursor.getString(DBzone.Columns.COUNTY.getIndex());
                zoneCursor.close();
            } else {
                if (zoneCursor != null) {
                    zoneCursor.close();
                }
                zone = null;
            }
            return zone;
        }

        /**
         * Filters on ZONE_ID, not the local _id, and hands the cursor to cursorToZone, which
         * closes it; yields null when no zone matches or the resolver returns no cursor.
         */
        public static Zone findZoneById(Context context, int zoneId) {
            ProviderCriteria zoneCriteria = new ProviderCriteria(DBzone.CONTENT_URI, DBzone.DEFAULT_PROJECTION);
            zoneCriteria.whereEquals(DBzone.Columns.ZONE_ID, zoneId);
            return cursorToZone(queryWithCriteria(context, zoneCriteria));
        }

        /**
         * Same query as findZoneById, but only NAME is read, and the empty string is returned
         * instead of null when no row matches.
         */
        public static String findZoneNameById(Context context, int zoneId) {
            String zoneName = "";
            ProviderCriteria zoneCriteria = new ProviderCriteria(DBzone.CONTENT_URI, DBzone.DEFAULT_PROJECTION);
            zoneCriteria.whereEquals(DBzone.Columns.ZONE_ID, zoneId);
            Cursor zoneCursor = queryWithCriteria(context, zoneCriteria);
            if (zoneCursor != null && zoneCursor.moveToFirst()) {
                zoneName = zoneCursor.getString(DBzone.Columns.NAME.getIndex());
            }
            // Closed on both paths, including when moveToFirst found no row.
            if (zoneCursor != null) {
                zoneCursor.close();
            }
            return zoneName;
        }
    }

    public static class CountyHandling {
        /**
         * county.code goes into the FEE_ID column and county.name into NAME; nothing else is
         * written.
         */
        public static ContentValues countyToValues(County county) {
            ContentValues values = new ContentValues();
            values.put(DBcounty.Columns.FEE_ID.getColumnName(), county.code);
            values.put(DBcounty.Columns.NAME.getColumnName(), county.name);
            return values;
        }
    }

    public static class General {
        /**
         * One bound argument on the bus-stop WS_ID column; BusStopHandling.wsIdSelection builds
         * the same string.
         */
        public static final String wsIdSelection = DBbus_stop.Columns.WS_ID.getColumnName() + " == ?";

    }

    /**
     * Ticket table helpers: projections, raw selection strings bound by user id, value sets for
     * updating payload, counter and status, and row converters.
     */
    public static class TicketHandling {
        /**
         * Prefix for a raw SQLite insert; OR IGNORE makes SQLite skip a row that would break a
         * uniqueness or other constraint instead of failing the statement.
         */
        public static String insertOrIgnorePrefix = "INSERT OR IGNORE INTO ";

        /**
         * Two columns: the local _id at position 0 and WS_ID at position 1.
         */
        public static final String[] idWsProjection = new String[]{
                DBticket.Columns._ID.getColumnName(),
                DBticket.Columns.WS_ID.getColumnName()
        };
        /**
         * Lists every column that ticketToValues writes and cursorToTicket reads, plus _ID.
         */
        public static final String[] fullProjection = new String[]{
                DBticket.Columns._ID.getColumnName(),
                DBticket.Columns.WS_ID.getColumnName(),
                DBticket.Columns.CREATION.getColumnName(),
                DBticket.Columns.PUBLIC_KEY.getColumnName(),
                DBticket.Columns.USER_ID.getColumnName(),
                DBticket.Columns.ACTIVATION.getColumnName(),
                DBticket.Columns.HASH.getColumnName(),
                DBticket.Columns.DEVICE_HASH.getColumnName(),
                DBticket.Columns.PRICE.getColumnName(),
                DBticket.Columns.TAX.getColumnName(),
                DBticket.Columns.FROM_BUS_STOP_WS_ID.getColumnName(),
                DBticket.Columns.TO_BUS_STOP_WS_ID.getColumnName(),
                DBticket.Columns.FROM_ZONE_ID.getColumnName(),
                DBticket.Columns.TO_ZONE_ID.getColumnName(),
                DBticket.Columns.PAYLOAD.getColumnName(),
                DBticket.Columns.ORDER_LINES.getColumnName(),
                DBticket.Columns.FROM_BUS_STOP_NAME.getColumnName(),
                DBticket.Columns.TO_BUS_STOP_NAME.getColumnName(),
                DBticket.Columns.VALID.getColumnName(),
                DBticket.Columns.ACTIVE.getColumnName(),
                DBticket.Columns.TICKET_IS_ONLINE.getColumnName(),
                DBticket.Columns.INTERNAL_CURRENT_STATE.getColumnName(),
                DBticket.Columns.PRODUCT_ID.getColumnName(),
                DBticket.Columns.TYPE_CODE.getColumnName(),
                DBticket.Columns.LINE_ID.getColumnName(),
                DBticket.Columns.ROUTE_ID.getColumnName(),
                DBticket.Columns.SIGN.getColumnName(),
                DBticket.Columns.IS_ROUNDTRIP.getColumnName(),
                DBticket.Columns.COUNTER.getColumnName(),
                DBticket.Columns.IS_TICKET_EXPIRED.getColumnName(),
                DBticket.Columns.IS_TICKET_ACTIVATED.getColumnName(),
                DBticket.Columns.ACTIVE_EXPIRATION_TIME.getColumnName()
        };

        // Ticket selections
        public static final int recentLimit = 50;
        /**
         * One argument, the ticket's server id.
         */
        public static final String wsIdSelection = DBticket.Columns.WS_ID.getColumnName() + " == ?";
        /**
         * Matches the bound user's tickets whose PAYLOAD is neither empty nor NULL. LIKE '' has no
         * wildcard, so NOT LIKE '' rejects only the empty string, as <> '' does.
         */
        public static final String validPayloadSelection = DBticket.Columns.PAYLOAD.getColumnName() + " <> '' AND " + DBticket.Columns.PAYLOAD.getColumnName() + " NOT LIKE '' AND " + DBticket.Columns.PAYLOAD.getColumnName() + " NOT NULL  AND " + DBticket.Columns.USER_ID.getColumnName() + " == ?";
        /**
         * Complement of validPayloadSelection for the same user: PAYLOAD empty or NULL. AND binds
         * tighter than OR, so without the parentheses any row with a NULL payload would match
         * whatever its user.
         */
        public static final String emptyPayloadSelection = "(" + DBticket.Columns.PAYLOAD.getColumnName() + " = '' OR " + DBticket.Columns.PAYLOAD.getColumnName() + " LIKE '' OR " + DBticket.Columns.PAYLOAD.getColumnName() + " IS NULL)  AND " + DBticket.Columns.USER_ID.getColumnName() + " == ?";
        /**
         * Two arguments in order: state, then user id. The state column text comes from the enum
         * constant's toString(), not getColumnName().
         */
        public static final String stateUserSelection = DBticket.Columns.INTERNAL_CURRENT_STATE + " = ? AND " + DBticket.Columns.USER_ID.getColumnName() + " == ?";
        /**
         * Three arguments in order: two state values, then user id. The parentheses keep the OR
         * inside the user filter; the state column text comes from toString().
         */
        public static final String stateOrStateUserSelection = "(" + DBticket.Columns.INTERNAL_CURRENT_STATE + " = ? OR " + DBticket.Columns.INTERNAL_CURRENT_STATE + " = ?) AND " + DBticket.Columns.USER_ID.getColumnName() + " == ?";
        /**
         * Hard-codes state 1, a non-empty ACTIVATION and TICKET_IS_ONLINE 0, so only the user id
         * is bound. These are the conditions userActiveCriteria builds, written as one raw string;
         * two columns here come from toString().
         */
        public final static String activatedOfflineSelection = DBticket.Columns.INTERNAL_CURRENT_STATE + " = 1 AND " + DBticket.Columns.ACTIVATION.getColumnName() + " != \"\" AND " + DBticket.Columns.TICKET_IS_ONLINE + "= 0 AND " + DBticket.Columns.USER_ID.getColumnName() + " == ?";

        /**
         * Only INTERNAL_CURRENT_STATE = 1 for the bound user, without the activation and online
         * tests of activatedOfflineSelection.
         */
        public static final String currentStateUserSelection = DBticket.Columns.INTERNAL_CURRENT_STATE.getColumnName() + " = 1 AND " + DBticket.Columns.USER_ID.getColumnName() + " == ?";
        /**
         * Sort string with a row cap appended: newest CREATION first, then "DESC Limit 50" from
         * recentLimit. It works only where the provider places the sort order verbatim after ORDER
         * BY, so that the LIMIT clause follows it.
         */
        public static final String creationDescLimit = DBticket.Columns.CREATION.getColumnName() + " DESC Limit " + recentLimit;
        /**
         * Highest server id first.
         */
        public static final String wsIdDescOrder = DBticket.Columns.WS_ID.getColumnName() + " DESC";
        /**
         * Orders by _id and caps the result at one row; the column text comes from the enum
         * constant's toString().
         */
        public static final String idLimitOne = DBticket.Columns._ID + " LIMIT 1";

        /**
         * Builds the activatedOfflineSelection conditions through ProviderCriteria, with the user
         * id as a bound value. It uses the no-argument constructor, so run it with
         * queryUriWithCriteria, which supplies URI and projection.
         */
        public static ProviderCriteria userActiveCriteria(String userId) {
            ProviderCriteria criteria = new ProviderCriteria();
            criteria.whereEquals(DBticket.Columns.INTERNAL_CURRENT_STATE, 1);
            criteria.whereNotEquals(DBticket.Columns.ACTIVATION, "");
            criteria.whereEquals(DBticket.Columns.TICKET_IS_ONLINE, 0);
            criteria.whereEquals(DBticket.Columns.USER_ID, userId);
            return criteria;
        }

        /**
         * Sets PAYLOAD to the empty string rather than NULL, so the updated row then matches the =
         * '' branch of emptyPayloadSelection.
         */
        public static ContentValues clearPayloadValues() {
            ContentValues newValues = new ContentValues();
            newValues.put(DBticket.Columns.PAYLOAD.getColumnName(), "");
            return newValues;
        }

        /**
         * A null counter stores SQL NULL in COUNTER, since ContentValues.put accepts a null Long.
         */
        public static ContentValues counterValues(Long counter) {
            ContentValues newValues = new ContentValues();
            newValues.put(DBticket.Columns.COUNTER.getColumnName(), counter);
            return newValues;
        }

        /**
         * Only the four status columns, for updating a stored row without touching payload, prices
         * or stop data. IS_TICKET_ACTIVATED comes from getTicketActivated() here but from
         * getActivationState() in ticketToValues.
         */
        public static ContentValues ticketStatusValues(Ticket updTicket) {
            ContentValues cv = new ContentValues();
            cv.put(DBticket.Columns.ACTIVATION.getColumnName(), updTicket.activationTime);
            cv.put(DBticket.Columns.INTERNAL_CURRENT_STATE.getColumnName(), updTicket.internalCurrentState);
            cv.put(DBticket.Columns.IS_TICKET_ACTIVATED.getColumnName(), updTicket.getTicketActivated());
            cv.put(DBticket.Columns.TICKET_IS_ONLINE.getColumnName(), updTicket.ticketIsOnline);
            return cv;
        }

        /**
         * Insert set for every ticket column except the local _ID; the model's ticketId goes to
         * WS_ID. Three columns (expired flag, activation state, active expiration time) come from
         * getters rather than fields.
         */
        public static ContentValues ticketToValues(Ticket newTicket) {
            ContentValues values = new ContentValues();
            values.put(DBticket.Columns.WS_ID.getColumnName(), newTicket.ticketId);
            values.put(DBticket.Columns.CREATION.getColumnName(), newTicket.creationTime);
            values.put(DBticket.Columns.PUBLIC_KEY.getColumnName(), newTicket.publicKey);
            values.put(DBticket.Columns.USER_ID.getColumnName(), newTicket.userId);
            values.put(DBticket.Columns.ACTIVATION.getColumnName(), newTicket.activationTime);
            values.put(DBticket.Columns.HASH.getColumnName(), newTicket.hash);
            values.put(DBticket.Columns.DEVICE_HASH.getColumnName(), newTicket.deviceHash);
            values.put(DBticket.Columns.PRICE.getColumnName(), newTicket.price);
            values.put(DBticket.Columns.TAX.getColumnName(), newTicket.tax);
            values.put(DBticket.Columns.FROM_ZONE_ID.getColumnName(), newTicket.fromZoneId);
            values.put(DBticket.Columns.TO_ZONE_ID.getColumnName(), newTicket.toZoneId);
            values.put(DBticket.Columns.FROM_BUS_STOP_WS_ID.getColumnName(), newTicket.fromBusStopWsId);
            values.put(DBticket.Columns.TO_BUS_STOP_WS_ID.getColumnName(), newTicket.toBusStopWsId);
            values.put(DBticket.Columns.PAYLOAD.getColumnName(), newTicket.payload);
            values.put(DBticket.Columns.ORDER_LINES.getColumnName(), newTicket.orderLines);
            values.put(DBticket.Columns.FROM_BUS_STOP_NAME.getColumnName(), newTicket.fromBusStopName);
            values.put(DBticket.Columns.TO_BUS_STOP_NAME.getColumnName(), newTicket.toBusStopName);
            values.put(DBticket.Columns.VALID.getColumnName(), newTicket.valid);
            values.put(DBticket.Columns.ACTIVE.getColumnName(), newTicket.active);
            values.put(DBticket.Columns.TICKET_IS_ONLINE.getColumnName(), newTicket.ticketIsOnline);
            values.put(DBticket.Columns.INTERNAL_CURRENT_STATE.getColumnName(), newTicket.internalCurrentState);
            values.put(DBticket.Columns.PRODUCT_ID.getColumnName(), newTicket.productId);
            values.put(DBticket.Columns.TYPE_CODE.getColumnName(), newTicket.typeCode);
            values.put(DBticket.Columns.LINE_ID.getColumnName(), newTicket.lineId);
            values.put(DBticket.Columns.ROUTE_ID.getColumnName(), newTicket.routeId);
            values.put(DBticket.Columns.SIGN.getColumnName(), newTicket.sign);
            values.put(DBticket.Columns.IS_ROUNDTRIP.getColumnName(), newTicket.isRoundTrip);
            values.put(DBticket.Columns.COUNTER.getColumnName(), newTicket.counter);
            values.put(DBticket.Columns.IS_TICKET_EXPIRED.getColumnName(), newTicket.getTicketExpired());
            values.put(DBticket.Columns.IS_TICKET_ACTIVATED.getColumnName(), newTicket.getActivationState());
            values.put(DBticket.Columns.ACTIVE_EXPIRATION_TIME.getColumnName(), newTicket.getActiveExpirationTime());
            return values;
        }

        /**
         * Reads every row from the start and closes a non-null cursor in finally, even when a row
         * fails to convert; a null cursor yields an empty list, not null.
         */
        public static ArrayList<Ticket> cursorToTickets(Cursor cursor) {
            ArrayList<Ticket> tickets = new ArrayList<Ticket>();

            if (cursor != null) {
                try {
                    // Resets to before the first row so rows the caller already moved past are not
                    // skipped; the first moveToNext then lands on row 0.
                    cursor.moveToPosition(-1);
                    while (cursor.moveToNext()) {
                        tickets.add(cursorToTicket(cursor));
                    }
                } finally {
                    cursor.close();
                }
            }
            return tickets;
        }

        /**
         * Leaves the cursor open at pos. Returns null when pos is outside 0..count-1, because
         * moveToPosition then returns false; the cursor must be non-null.
         */
        public static Ticket cursorToTicketAt(Cursor cursor, int pos) {
            if (cursor.moveToPosition(pos)) {
                return cursorToTicket(cursor);
            }
            return null;
        }

        /**
         * Reads the current row by fixed enum index without moving or closing the cursor. The
         * cursor must expose each ticket column at the index its DBticket enum reports; _ID is not
         * read.
         */
        private static Ticket cursorToTicket(Cursor cursor) {
            Ticket ticket = new Ticket();
            ticket.ticketId = cursor.getInt(DBticket.Columns.WS_ID.getIndex());
            ticket.creationTime = cursor.getString(DBticket.Columns.CREATION.getIndex());
            ticket.publicKey = cursor.getString(DBticket.Columns.PUBLIC_KEY.getIndex());
            ticket.userId = cursor.getString(DBticket.Columns.USER_ID.getIndex());
            ticket.activationTime = cursor.getString(DBticket.Columns.ACTIVATION.getIndex());
            ticket.valid = cursor.getInt(DBticket.Columns.VALID.getIndex());
            ticket.active = cursor.getInt(DBticket.Columns.ACTIVE.getIndex());
            ticket.hash = cursor.getString(DBticket.Columns.HASH.getIndex());
            ticket.deviceHash = cursor.getString(DBticket.Columns.DEVICE_HASH.getIndex());
            ticket.price = cursor.getInt(DBticket.Columns.PRICE.getIndex());
            ticket.tax = cursor.getFloat(DBticket.Columns.TAX.getIndex());
            ticket.fromZoneId = cursor.getInt(DBticket.Columns.FROM_ZONE_ID.getIndex());
            ticket.toZoneId = cursor.getInt(DBticket.Columns.TO_ZONE_ID.getIndex());
            ticket.fromBusStopWsId = cursor.getInt(DBticket.Columns.FROM_BUS_STOP_WS_ID.getIndex());
            ticket.toBusStopWsId = cursor.getInt(DBticket.Columns.TO_BUS_STOP_WS_ID.getIndex());
            ticket.payload = cursor.getString(DBticket.Columns.PAYLOAD.getIndex());
            ticket.orderLines = cursor.getString(DBticket.Columns.ORDER_LINES.getIndex());
            ticket.internalCurrentState = cursor.getInt(DBticket.Columns.INTERNAL_CURRENT_STATE.getIndex());
            ticket.productId = cursor.getInt(DBticket.Columns.PRODUCT_ID.getIndex());
            // Any stored value of 0 or below is replaced, and a NULL column typically comes back
            // from getInt as 0 as well.
            if (ticket.productId < 1) {
                ticket.productId = 1;  // Set a default value if no ID was found
            }
            ticket.typeCode = cursor.getString(DBticket.Columns.TYPE_CODE.getIndex());
            // TextUtils.isEmpty is true for null as well as "", so a NULL column, an empty string
            // and the literal text "null" all take the fallback.
            if (TextUtils.isEmpty(ticket.typeCode) || ticket.typeCode.equals("null")) {
                ticket.typeCode = "single_ticket"; // Set a default value
            }
            ticket.fromBusStopName = cursor.getString(DBticket.Columns.FROM_BUS_STOP_NAME.getIndex());
            ticket.toBusStopName = cursor.getString(DBticket.Columns.TO_BUS_STOP_NAME.getIndex());
            ticket.lineId = cursor.getInt(DBticket.Columns.LINE_ID.getIndex());
            ticket.routeId = cursor.getInt(DBticket.Columns.ROUTE_ID.getIndex());
            ticket.counter = cursor.getLong(DBticket.Columns.COUNTER.getIndex());
            ticket.sign = cursor.getString(DBticket.Columns.SIGN.getIndex());
            ticket.isRoundTrip = cursor.getInt(DBticket.Columns.IS_ROUNDTRIP.getIndex());
            // Expired, activated and expiration go through setters, matching the getter-based
            // columns in ticketToValues.
            ticket.setExpired(cursor.getInt(DBticket.Columns.IS_TICKET_EXPIRED.getIndex()));
            ticket.setActivated(cursor.getInt(DBticket.Columns.IS_TICKET_ACTIVATED.getIndex()));
            ticket.setExpiration(cursor.getString(DBticket.Columns.ACTIVE_EXPIRATION_TIME.getIndex()));
            ticket.ticketIsOnline = cursor.getInt(DBticket.Columns.TICKET_IS_ONLINE.getIndex());
            return ticket;
        }

    }

    /**
     * Bus stop table helpers. They hold projections of several widths, selections keyed on route,
     * line and product, JSON and cursor converters, and favourite-counter updates.
     */
    public static class BusStopHandling {
        public static final String[] stopListProjection = new String[]{
                DBbus_stop.Columns._ID.getColumnName(),
                DBbus_stop.Columns.NAME.getColumnName(),
                DBbus_stop.Columns.ZONE_NAME.getColumnName(),
                DBbus_stop.Columns.FAV_COUNTER_FROM.getColumnName(),
                DBbus_stop.Columns.FAV_COUNTER_TO.getColumnName(),
                DBbus_stop.Columns.WS_ID.getColumnName()
        };

        /**
         * Narrow projection for direct reads; findStopNameByWsId reads NAME at its position 1.
         */
        public static final String[] stopZoneProjection = new String[]{
                DBbus_stop.Columns._ID.getColumnName(),
                DBbus_stop.Columns.NAME.getColumnName(),
                DBbus_stop.Columns.ZONE_ID.getColumnName(),
        };

        public static final String[] idProjection = new String[]{
                DBbus_stop.Columns._ID.getColumnName(),
        };


        /**
         * Every bus-stop column. findStopById and findStopByWsId query with it and pass the row to
         * cursorToStop, which reads by each column's enum index.
         */
        final static public String[] fullProjection = new String[]{
                DBbus_stop.Columns._ID.getColumnName(),
                DBbus_stop.Columns.WS_ID.getColumnName(),
                DBbus_stop.Columns.NAME.getColumnName(),
                DBbus_stop.Columns.LONGITUDE.getColumnName(),
                DBbus_stop.Columns.LATITUDE.getColumnName(),
                DBbus_stop.Columns.ROUTE_ID.getColumnName(),
                DBbus_stop.Columns.ZONE_ID.getColumnName(),
                DBbus_stop.Columns.ZONE_NAME.getColumnName(),
                DBbus_stop.Columns.FAV_COUNTER_FROM.getColumnName(),
                DBbus_stop.Columns.FAV_COUNTER_TO.getColumnName(),
                DBbus_stop.Columns.LINE_ID.getColumnName(),
                DBbus_stop.Columns.SPECIAL.getColumnName(),
                DBbus_stop.Columns.PRODUCT_WS_ID.getColumnName(),
                DBbus_stop.Columns.ENTRY.getColumnName(),
                DBbus_stop.Columns.EXIT.getColumnName(),
                DBbus_stop.Columns.SORT_ORDER.getColumnName()
        };


        /**
         * Three arguments in order: route id, line id, product server id.
         */
        public static final String routeLineProductSelection = DBbus_stop.Columns.ROUTE_ID.getColumnName() + " = ? AND " + DBbus_stop.Columns.LINE_ID.getColumnName() + " = ? AND " + DBbus_stop.Columns.PRODUCT_WS_ID.getColumnName() + " = ?";
        /**
         * Same three arguments, and excludes rows whose SPECIAL is 1. stopFromJson sets SPECIAL to
         * 1 only when the special value is LOCKED.
         */
        public static final String routeLineProductNotSpecial = DBbus_stop.Columns.ROUTE_ID.getColumnName() + " = ? AND " + DBbus_stop.Columns.LINE_ID.getColumnName() + " = ? AND " + DBbus_stop.Columns.PRODUCT_WS_ID.getColumnName() + " = ? AND " + DBbus_stop.Columns.SPECIAL.getColumnName() + " != 1";
        /**
         * Two arguments, route then line, and keeps only SPECIAL = 1 rows; findStopByRouteLine
         * queries with it.
         */
        public static final String routeLineSpecialSelection = DBbus_stop.Columns.ROUTE_ID.getColumnName() + " = ? AND " + DBbus_stop.Columns.LINE_ID.getColumnName() + " = ? AND " + DBbus_stop.Columns.SPECIAL.getColumnName() + " = 1";
        public static final String productWsIdSelection = DBbus_stop.Columns.PRODUCT_WS_ID.getColumnName() + " = ?";
        public static final String wsIdSelection = DBbus_stop.Columns.WS_ID.getColumnName() + " == ?";
        public static final String favCounterToDesc = DBbus_stop.Columns.FAV_COUNTER_TO.getColumnName() + " DESC";
        /**
         * Each of these three takes one bound lower bound. With zeroArgs, favCounterAboveSelection
         * keeps stops whose FAV_COUNTER_TO is above 0.
         */
        public static final String longitudeAboveSelection = DBbus_stop.Columns.LONGITUDE.getColumnName() + " > ?";
        public static final String latitudeAboveSelection = DBbus_stop.Columns.LATITUDE.getColumnName() + " > ?";
        public static final String favCounterAboveSelection = DBbus_stop.Columns.FAV_COUNTER_TO.getColumnName() + " > ?";
        public static final String[] zeroArgs = new String[]{"0"};
        /**
         * Two arguments, one per placeholder. A row matches if either its upper-cased or its
         * lower-cased name fits the pattern, so passing the search text once upper-cased and once
         * lower-cased covers both spellings.
         */
        public static final String nameLikeSelection = "UPPER(" + DBbus_stop.Columns.NAME.getColumnName() + ") LIKE ? OR " + "LOWER(" + DBbus_stop.Columns.NAME.getColumnName() + ") LIKE ?";
        /**
         * Sorts by name, then zone id. ASC is written only after ZONE_ID, and the name column text
         * comes from the enum constant's toString().
         */
        public static final String nameZoneOrder = DBbus_stop.Columns.NAME + "," + DBbus_stop.Columns.ZONE_ID.getColumnName() + " ASC";


        /**
         * A null projection returns all columns, and "_id limit 1" in the sort slot caps the
         * result at one row. cursorToStopAt closes the cursor and returns an empty BusStop, not
         * null, when no special stop exists for the route and line.
         */
        public static BusStop findStopByRouteLine(Context context, int routeId, int lineId) {
            Cursor favCursor = context.getContentResolver().query(DBbus_stop.CONTENT_URI, null, routeLineSpecialSelection, new String[]{Integer.toString(routeId), Integer.toString(lineId)}, "_id limit 1");
            return cursorToStopAt(favCursor, 0, true);
        }

        /**
         * Builds the criteria with the three-argument constructor, passing the stop id as a
         * string. Returns null for a null or empty cursor, otherwise the first row converted by
         * cursorToStop; the cursor is closed either way.
         */
        public static BusStop findStopById(Context context, long stopId) {
            ProviderCriteria stopCriteria = new ProviderCriteria(DBbus_stop.CONTENT_URI, BusStopHandling.fullProjection, String.valueOf(stopId));
            BusStop foundStop = null;
            Cursor stopCursor = queryWithCriteria(context, stopCriteria);
            if (stopCursor != null && stopCursor.getCount() > 0) {
                foundStop = new BusStop();
                stopCursor.moveToFirst();
                foundStop = cursorToStop(stopCursor);
            }
            if (stopCursor != null) {
                stopCursor.close();
            }
            return foundStop;
        }


        /**
         * Looks up by server id through a direct resolver query with fullProjection. Returns null
         * when nothing matches and closes the cursor on both paths.
         */
        public static BusStop findStopByWsId(Context context, String stopWsId) {
            ProviderCriteria stopCriteria = new ProviderCriteria();
            stopCriteria.whereEquals(DBbus_stop.Columns.WS_ID, stopWsId);
            Cursor stopCursor = context.getContentResolver().query(DBbus_stop.CONTENT_URI, BusStopHandling.fullProjection, stopCriteria.getSelection(), stopCriteria.getSelectionArgs(), stopCriteria.getSortOrder());
            BusStop foundStop = null;
            if (stopCursor != null && stopCursor.getCount() > 0) {
                foundStop = new BusStop();
                stopCursor.moveToFirst();
                foundStop = cursorToStop(stopCursor);
            }
            if (stopCursor != null) {
                stopCursor.close();
            }
            return foundStop;
        }


        /**
         * Returns an empty BusStop rather than null when the position holds no row, and leaves the
         * cursor wherever moveToPosition put it. Pass closeCursor false to keep iterating the
         * cursor afterwards; a null cursor is tolerated only with closeCursor false.
         */
        public static BusStop cursorToStopAt(Cursor stops, int position, boolean closeCursor) {
            BusStop stopResult = new BusStop();
            if (stops != null) {
                stops.moveToPosition(position);
                // Moving past the end leaves the cursor after the last row, so a position at or
                // beyond the count is caught here; on an empty cursor isAfterLast is also true.
                if (stops.isAfterLast() == false) {
                    stopResult = cursorToStop(stops);
                }
            }
            if(closeCursor) {
                stops.close();
            }
            return stopResult;
        }

        /**
         * id and name use getInt/getString, which throw JSONException when the key is missing. The
         * other keys fall back: NaN for coordinates, 0 for zone and sort order, 1 for entry and
         * exit. Product, route and line ids come from the caller, not the JSON.
         */
        public static BusStop stopFromJson(JSONObject jStop, int prodWsId, int routeId, int lineId) throws JSONException {
            BusStop stop = new BusStop();
            stop.busStopWsId = jStop.getInt("id");
            stop.productWsId = prodWsId;
            stop.longitude = jStop.optDouble("longitude");
            stop.latitude = jStop.optDouble("latitude");
            stop.name = jStop.getString("name");
            // optString gives "" for a missing key, so only "LOCKED" in any letter case, e.g.
            // "locked", yields 1; every other value yields 0.
            stop.special = "LOCKED".equalsIgnoreCase(jStop.optString("special")) ? 1 : 0;
            stop.zoneId = jStop.optInt("zone_id");
            stop.entry = jStop.optInt("entry", 1);
            stop.exit = jStop.optInt("exit", 1);
            stop.stopOrder = jStop.optInt("sort_order");
            stop.routeId = routeId;
            stop.lineId = lineId;
            return stop;
        }


        /**
         * Reads the current row without moving or closing the cursor; the cursor must contain
         * every bus-stop column at its enum index.
         */
        public static BusStop cursorToStop(Cursor cursor) {
            BusStop busStop = new BusStop();
            busStop.id = cursor.getInt(DBbus_stop.Columns._ID.getIndex());
            busStop.busStopWsId = cursor.getInt(DBbus_stop.Columns.WS_ID.getIndex());
            busStop.productWsId = cursor.getInt(DBbus_stop.Columns.PRODUCT_WS_ID.getIndex());
            busStop.name = cursor.getString(DBbus_stop.Columns.NAME.getIndex());
            busStop.longitude = cursor.getDouble(DBbus_stop.Columns.LONGITUDE.getIndex());
            busStop.latitude = cursor.getDouble(DBbus_stop.Columns.LATITUDE.getIndex());
            busStop.routeId = cursor.getInt(DBbus_stop.Columns.ROUTE_ID.getIndex());
            busStop.lineId = cursor.getInt(DBbus_stop.Columns.LINE_ID.getIndex());
            busStop.zoneId = cursor.getInt(DBbus_stop.Columns.ZONE_ID.getIndex());
            busStop.favCounterFrom = cursor.getInt(DBbus_stop.Columns.FAV_COUNTER_FROM.getIndex());
            busStop.favCounterTo = cursor.getInt(DBbus_stop.Columns.FAV_COUNTER_TO.getIndex());
            busStop.zoneName = cursor.getString(DBbus_stop.Columns.ZONE_NAME.getIndex());
            busStop.special = cursor.getInt(DBbus_stop.Columns.SPECIAL.getIndex());
            busStop.entry = cursor.getInt(DBbus_stop.Columns.ENTRY.getIndex());
            busStop.exit = cursor.getInt(DBbus_stop.Columns.EXIT.getIndex());
            busStop.stopOrder = cursor.getInt(DBbus_stop.Columns.SORT_ORDER.getIndex());
            return busStop;
        }


        /**
         * Starts from before the first row, so all rows are read whatever the caller's position.
         * Unlike cursorToTickets, it needs a non-null cursor and leaves it open.
         */
        public static ArrayList<BusStop> cursorToStops(Cursor cursor) {
            ArrayList<BusStop> stops = new ArrayList<BusStop>();
            cursor.moveToPosition(-1);

            while (cursor.moveToNext()) {
                stops.add(cursorToStop(cursor));
            }
            return stops;
        }

        /**
         * Writes every stop column except the local _ID, including both favourite counters, so
         * writing a row from these values sets its counters to whatever the model holds.
         */
        public static ContentValues stopToValues(BusStop stop) {
            ContentValues newValues = new ContentValues();
            newValues.put(DBbus_stop.Columns.WS_ID.getColumnName(), stop.busStopWsId);
            newValues.put(DBbus_stop.Columns.NAME.getColumnName(), stop.name);
            newValues.put(DBbus_stop.Columns.LONGITUDE.getColumnName(), stop.longitude);
            newValues.put(DBbus_stop.Columns.LATITUDE.getColumnName(), stop.latitude);
            newValues.put(DBbus_stop.Columns.ZONE_ID.getColumnName(), stop.zoneId);
            newValues.put(DBbus_stop.Columns.ZONE_NAME.getColumnName(), stop.zoneName);
            newValues.put(DBbus_stop.Columns.FAV_COUNTER_FROM.getColumnName(), stop.favCounterFrom);
            newValues.put(DBbus_stop.Columns.FAV_COUNTER_TO.getColumnName(), stop.favCounterTo);
            newValues.put(DBbus_stop.Columns.ROUTE_ID.getColumnName(), stop.routeId);
            newValues.put(DBbus_stop.Columns.LINE_ID.getColumnName(), stop.lineId);
            newValues.put(DBbus_stop.Columns.SPECIAL.getColumnName(), stop.special);
            newValues.put(DBbus_stop.Columns.PRODUCT_WS_ID.getColumnName(), stop.productWsId);
            newValues.put(DBbus_stop.Columns.ENTRY.getColumnName(), stop.entry);
            newValues.put(DBbus_stop.Columns.EXIT.getColumnName(), stop.exit);
            newValues.put(DBbus_stop.Columns.SORT_ORDER.getColumnName(), stop.stopOrder);

            return newValues;
        }


        /**
         * Adds one to the counter and stores it in FAV_COUNTER_FROM when direction is 0, or in
         * FAV_COUNTER_TO for any other direction. For example, counter 4 with direction 1 gives
         * FAV_COUNTER_TO = 5; the += changes only the local parameter.
         */
        public static ContentValues favCounterValues(int counter, int direction) {
            int newFavCounter = counter += 1;
            ContentValues values = new ContentValues();
            if (direction == 0) {
                values.put(DBbus_stop.Columns.FAV_COUNTER_FROM.getColumnName(), newFavCounter);
            } else {
                values.put(DBbus_stop.Columns.FAV_COUNTER_TO.getColumnName(), newFavCounter);
            }
            return values;
        }

        /**
         * Passes no selection, so the URI alone decides which rows change; returns the resolver's
         * count of updated rows.
         */
        public static int updateFavCounter(Context context, Uri updUri, int counter, int direction) {
            ContentValues favCounterValues = favCounterValues(counter, direction);
            return context.getContentResolver().update(updUri, favCounterValues, null, null);

        }

        /**
         * Returns "NA" when the cursor is null or no stop has that server id. It reads position 1,
         * which is NAME in stopZoneProjection, so the index and that projection must change
         * together.
         */
        public static String findStopNameByWsId(Context context, String stopWsId) {
            String stopName = "NA";
            String[] stopWsIdArgs = new String[]{stopWsId};
            final Cursor stopCursor = context.getContentResolver().query(DBbus_stop.CONTENT_URI, stopZoneProjection, wsIdSelection, stopWsIdArgs, null);
            if (stopCursor != null) {
                if (stopCursor.moveToFirst()) {
                    stopName = stopCursor.getString(1);
                }
                stopCursor.close();
            }
            return stopName;
        }


        /**
         * Action 18 keeps stops with a nonzero FAV_COUNTER_TO and orders on that column, and
         * action 17 does the same with FAV_COUNTER_FROM; both pass false to orderBy. Any other
         * action returns a criteria with no filter and no order.
         */
        public static ProviderCriteria favCounterCriteria(int action) {
            ProviderCriteria stopProviderCriteria = new ProviderCriteria();

            switch (action) {
                case 18:
                    stopProviderCriteria.whereNotEquals(DBbus_stop.Columns.FAV_COUNTER_TO, 0);
                    stopProviderCriteria.orderBy(DBbus_stop.Columns.FAV_COUNTER_TO, false);
                    break;

                case 17:
                    stopProviderCriteria.whereNotEquals(DBbus_stop.Columns.FAV_COUNTER_FROM, 0);
                    stopProviderCriteria.orderBy(DBbus_stop.Columns.FAV_COUNTER_FROM, false);
                    break;

            }

            return stopProviderCriteria;
        }

    }


    /**
     * Line table helpers: projections, selections on product or server id, a cursor converter and
     * lookups.
     */
    public static class LineHandling {
        public static final String[] wsIdProjection = new String[]{
                DBline.Columns.WS_ID.getColumnName()
        };
        public static final String[] nameProjection = new String[]{
                DBline.Columns.NAME.getColumnName()
        };
        public final static String productWsIdSelection = DBline.Columns.PRODUCT_WS_ID.getColumnName() + " = ?";

        public static final String wsIdSelection = DBline.Columns.WS_ID.getColumnName() + " = ?";

        /**
         * Queries all columns of the lines for the product, logs the whole result at debug level
         * and maps only the first row. Returns an empty Line rather than null when there is no
         * match.
         */
        public static Line findActiveLineByProduct(Context activeContext, int productId) {
            Line activeLine = new Line();
            Cursor activeLineCursor = activeContext.getContentResolver().query(DBline.CONTENT_URI, null, productWsIdSelection, new String[]{Integer.toString(productId)}, null);
            Log.d("getActiveLinesByChosenProduct", DatabaseUtils.dumpCursorToString(activeLineCursor));

            if (activeLineCursor != null) {
                activeLineCursor.moveToFirst();
                // moveToFirst on an empty cursor leaves it after the last row, so this test
                // detects an empty result.
                if (!activeLineCursor.isAfterLast()) {
                    activeLine = cursorToLine(activeLineCursor);
                }
            }
            activeLineCursor.close();
            return activeLine;
        }

        /**
         * Reads by enum index without moving or closing the cursor; active is set to 1 whatever
         * the row holds.
         */
        public static Line cursorToLine(Cursor lineCursor) {
            Line line = new Line();
            line.dbId = lineCursor.getInt(DBline.Columns._ID.getIndex());
            line.lineId = lineCursor.getInt(DBline.Columns.WS_ID.getIndex());
            line.fromRouteId = lineCursor.getInt(DBline.Columns.FROM_ROUTE_ID.getIndex());
            line.toRouteId = lineCursor.getInt(DBline.Columns.TO_ROUTE_ID.getIndex());
            line.name = lineCursor.getString(DBline.Columns.NAME.getIndex());
            line.product = lineCursor.getInt(DBline.Columns.PRODUCT_WS_ID.getIndex());
            line.active = 1;
            return line;
        }

        /**
         * Omits dbId and active, so neither is stored through these values.
         */
        public static ContentValues lineToValues(Line line) {
            ContentValues values = new ContentValues();
            values.put(DBline.Columns.WS_ID.getColumnName(), line.lineId);
            values.put(DBline.Columns.NAME.getColumnName(), line.name);
            values.put(DBline.Columns.FROM_ROUTE_ID.getColumnName(), line.fromRouteId);
            values.put(DBline.Columns.TO_ROUTE_ID.getColumnName(), line.toRouteId);
            values.put(DBline.Columns.PRODUCT_WS_ID.getColumnName(), line.product);
            return values;
        }

        /**
         * Takes the first line whose WS_ID matches, capped by LIMIT 1 in the sort argument, and
         * returns null when none does; the resolver must return a non-null cursor here.
         */
        public static Line findLineByWsId(Context context, int chosenLine) {
            ProviderCriteria lineCriteria = new ProviderCriteria();
            lineCriteria.whereEquals(DBline.Columns.WS_ID, chosenLine);
            Cursor lineCursor = context.getContentResolver().query(DBline.CONTENT_URI, null, lineCriteria.getSelection(), lineCriteria.getSelectionArgs(), DBline.Columns.WS_ID.getColumnName() + " LIMIT 1");
            Line line = null;
            if (lineCursor.moveToFirst()) {
                line = cursorToLine(lineCursor);
            }
            lineCursor.close();
            return line;
        }
    }

    /**
     * Product table helpers: projections, a return-ticket selection, a first-row converter and a
     * lookup by type code.
     */
    public static class ProductHandling {
        public final static String[] productProjection = new String[]{
                DBproduct.Columns._ID.getColumnName(),
                DBproduct.Columns.MODIFIED.getColumnName(),
                DBproduct.Columns.WS_ID.getColumnName(),
                DBproduct.Columns.WS_PRODUCT_TYPE_ID.getColumnName(),
                DBproduct.Columns.TYPE_CODE.getColumnName(),
                DBproduct.Columns.WS_TOPOLOGY_ID.getColumnName(),
                DBproduct.Columns.TOPOLOGY_NAME.getColumnName(),
                DBproduct.Columns.TOPOLOGY_TYPE.getColumnName(),
                DBproduct.Columns.IMAGE_URL.getColumnName(),
                DBproduct.Columns.RETURN_TICKET.getColumnName()
        };

        public final static String[] wsIdProjection = new String[]{
                DBproduct.Columns.WS_ID.getColumnName()
        };

        public final static String[] wsIdTopologyProjection = new String[]{
                DBproduct.Columns.WS_ID.getColumnName(),
                DBproduct.Columns.TOPOLOGY_TYPE.getColumnName()
        };

        /**
         * Takes no bound arguments.
         */
        public static final String returnTicketSelection = DBproduct.Columns.RETURN_TICKET.getColumnName() + " = 0 "; // Only 0 = false

        /**
         * Converts only the first row and closes the cursor on every non-null path; returns null
         * for a null or empty cursor.
         */
        public static Product cursorToProduct(Cursor productCursor) {
            if (productCursor != null) {

                if (productCursor.moveToFirst()) {

                    Product product = new Product();
                    product.wsId = productCursor.getInt(DBproduct.Columns.WS_ID.getIndex());
                    product.imageUri = productCursor.getString(DBproduct.Columns.IMAGE_URL.getIndex());
                    product.modified = productCursor.getString(DBproduct.Columns.MODIFIED.getIndex());
                    product.typeCode = productCursor.getString(DBproduct.Columns.TYPE_CODE.getIndex());
                    product.wsTopologyId = productCursor.getInt(DBproduct.Columns.WS_TOPOLOGY_ID.getIndex());
                    product.topologyName = productCursor.getString(DBproduct.Columns.TOPOLOGY_NAME.getIndex());
                    product.topologyType = productCursor.getString(DBproduct.Columns.TOPOLOGY_TYPE.getIndex());
                    product.typeCode = productCursor.getString(DBproduct.Columns.TYPE_CODE.getIndex());
                    product.wsProductTypeId = productCursor.getInt(DBproduct.Columns.WS_PRODUCT_TYPE_ID.getIndex());
                    product.returnTicket = productCursor.getInt(DBproduct.Columns.RETURN_TICKET.getIndex());

                    productCursor.close();
                    return product;
                } else {
                    productCursor.close();
                }
            }
            return null;
        }


        /**
         * Tries the type code upper-cased, then lower-cased if that finds nothing. For example,
         * "single_ticket" is first looked up as "SINGLE_TICKET". Locale.ENGLISH keeps the case
         * mapping independent of the device locale. A stored code in mixed case matches neither
         * query, and a null typeCode throws.
         */
        public static Product findProductByTypeCode(Context aContext, String typeCode) {
            ProviderCriteria productCriteria = new ProviderCriteria(DBproduct.CONTENT_URI, DBproduct.DEFAULT_PROJECTION);
            productCriteria.whereEquals(DBproduct.Columns.TYPE_CODE, typeCode.toUpperCase(Locale.ENGLISH));

            Product foundProduct = cursorToProduct(queryWithCriteria(aContext, productCriteria));

            if (foundProduct == null) {
                ProviderCriteria lowerCriteria = new ProviderCriteria(DBproduct.CONTENT_URI, DBproduct.DEFAULT_PROJECTION);
                lowerCriteria.whereEquals(DBproduct.Columns.TYPE_CODE, typeCode.toLowerCase(Locale.ENGLISH));
                foundProduct = cursorToProduct(queryWithCriteria(aContext, lowerCriteria));
            }

            return foundProduct;
        }

    }

    /**
     * Fee type table helpers: a selection, a projection, converters in both directions and a
     * lookup of the fee type id.
     */
    public static class FeeTypeHandling {
        /**
         * Three arguments in order: route id, line server id, product server id.
         */
        public final static String feeSelection = DBfee_type.Columns.ROUTE_ID.getColumnName() + " = ? AND " + DBfee_type.Columns.LINE_WS_ID.getColumnName() + " = ? AND " + DBfee_type.Columns.PRODUCT_WS_ID.getColumnName() + " = ?";

        public final static String[] feeProjection = new String[]{
                DBfee_type.Columns._ID.getColumnName(),
                DBfee_type.Columns.WS_ID.getColumnName(),
                DBfee_type.Columns.ROUTE_ID.getColumnName(),
                DBfee_type.Columns.NAME.getColumnName(),
                DBfee_type.Columns.PRICE.getColumnName(),
                DBfee_type.Columns.PRICE_ROUNDTRIP.getColumnName(),
                DBfee_type.Columns.NOW.getColumnName(),
                DBfee_type.Columns.FEE_TYPE_DESCRIPTION.getColumnName(),
                DBfee_type.Columns.LINE_WS_ID.getColumnName(),
                DBfee_type.Columns.PRODUCT_WS_ID.getColumnName(),
                DBfee_type.Columns.FEE_TYPE_ID.getColumnName()
        };

        /**
         * Fields do not share the column names: WS_ID to feeId, FEE_TYPE_ID to sortOrder, NAME to
         * code, PRICE to cachedPrice, PRICE_ROUNDTRIP to discountPrice, NOW to label, LINE_WS_ID
         * to offset, PRODUCT_WS_ID to multiplier, FEE_TYPE_DESCRIPTION to detail. ROUTE_ID and _ID
         * are not read.
         */
        public static Fee cursorToFee(Cursor feeCursor) {
            Fee fee = new Fee();
            fee.feeId = feeCursor.getInt(DBfee_type.Columns.WS_ID.getIndex());
            fee.sortOrder = feeCursor.getInt(DBfee_type.Columns.FEE_TYPE_ID.getIndex());
            fee.code = feeCursor.getString(DBfee_type.Columns.NAME.getIndex());
            fee.cachedPrice = feeCursor.getInt(DBfee_type.Columns.PRICE.getIndex());
            fee.discountPrice = feeCursor.getInt(DBfee_type.Columns.PRICE_ROUNDTRIP.getIndex());
            fee.label = feeCursor.getString(DBfee_type.Columns.NOW.getIndex());
            fee.offset = feeCursor.getInt(DBfee_type.Columns.LINE_WS_ID.getIndex());
            fee.multiplier = feeCursor.getInt(DBfee_type.Columns.PRODUCT_WS_ID.getIndex());
            fee.detail = feeCursor.getString(DBfee_type.Columns.FEE_TYPE_DESCRIPTION.getIndex());

            return fee;
        }


        /**
         * Returns FEE_TYPE_ID from the first row whose WS_ID matches, or -1 when the cursor is
         * null or empty; the cursor is closed whenever it exists.
         */
        public static int findFeeTypeId(Context aContext, int feeTypeWsId) {
            ProviderCriteria feeCriteria = new ProviderCriteria();
            feeCriteria.whereEquals(DBfee_type.Columns.WS_ID, feeTypeWsId);
            Cursor feeCursor = queryUriWithCriteria(aContext, DBfee_type.CONTENT_URI, DBfee_type.DEFAULT_PROJECTION, feeCriteria);
            int feeTypeId = -1;
            if (feeCursor != null) {
                if (feeCursor.moveToFirst()) {
                    feeTypeId = feeCursor.getInt(DBfee_type.Columns.FEE_TYPE_ID.getIndex());
                }
                feeCursor.close();
            }
            return feeTypeId;
        }

        /**
         * Uses the same field-to-column pairs as cursorToFee, plus ROUTE_ID taken from
         * fee.sortIndex. Keep the two methods in step so a stored fee reads back into the same
         * fields.
         */
        public static ContentValues feeToValues(Fee fee) {
            ContentValues values = new ContentValues();
            values.put(DBfee_type.Columns.WS_ID.getColumnName(), fee.feeId);
            values.put(DBfee_type.Columns.ROUTE_ID.getColumnName(), fee.sortIndex);
            values.put(DBfee_type.Columns.FEE_TYPE_ID.getColumnName(), fee.sortOrder);
            values.put(DBfee_type.Columns.NAME.getColumnName(), fee.code);
            values.put(DBfee_type.Columns.PRICE.getColumnName(), fee.cachedPrice);
            values.put(DBfee_type.Columns.PRICE_ROUNDTRIP.getColumnName(), fee.discountPrice);
            values.put(DBfee_type.Columns.ROUTE_ID.getColumnName(), fee.sortIndex);
            values.put(DBfee_type.Columns.NOW.getColumnName(), fee.label);
            values.put(DBfee_type.Columns.LINE_WS_ID.getColumnName(), fee.offset);
            values.put(DBfee_type.Columns.PRODUCT_WS_ID.getColumnName(), fee.multiplier);
            values.put(DBfee_type.Columns.FEE_TYPE_DESCRIPTION.getColumnName(), fee.detail);
            return values;
        }
    }


    /**
     * Timetable strings: sort orders, a time filter, day-type exclusions and DISTINCT or COUNT
     * projections.
     */
    public static class NBTimeTableHandling {

        /**
         * Sort-slot string that orders by _id and caps the result at one row.
         */
        public static final String idLimitOne = "_id limit 1";

        /**
         * Empty selection string, for timetable queries without a filter.
         */
        public static final String emptySelection = "";

        /**
         * Ascending by TIME; stopIdOrder below does the same by STOP_ID.
         */
        public static final String timeOrder = DBnb_timetable.Columns.TIME.getColumnName() + " ASC";
        public static final String stopIdOrder = DBnb_timetable.Columns.STOP_ID.getColumnName() + " ASC";
        /**
         * The argument goes through SQLite time(), and defaultTimeArgs supplies "02:00:00" when no
         * other value is given.
         */
        public static final String timeAfterDateSelection = DBnb_timetable.Columns.TIME.getColumnName() + " > time(?)";

        public static final String[] defaultTimeArgs = new String[]{"02:00:00"};

        /**
         * These patterns have no wildcards, so each NOT LIKE excludes only the exact DAY_TYPE
         * values '67', '6' or '7', ignoring ASCII case; no arguments are bound.
         */
        public static final String dayTypeExcludeSelection = DBnb_timetable.Columns.DAY_TYPE.getColumnName() + " NOT LIKE '67' AND " + DBnb_timetable.Columns.DAY_TYPE.getColumnName() + " NOT LIKE '6'  AND " + DBnb_timetable.Columns.DAY_TYPE.getColumnName() + " NOT LIKE '7'";
        /**
         * % matches any tail, so this drops every DAY_TYPE starting with DX6.
         */
        public static final String dayTypeDx6Selection = DBnb_timetable.Columns.DAY_TYPE.getColumnName() + " NOT LIKE 'DX6%'";
        /**
         * Drops values that start with DX and end with 7; % may match nothing, so both DX57 and
         * DX7 are excluded.
         */
        public static final String dayTypeDxEndSelection = DBnb_timetable.Columns.DAY_TYPE.getColumnName() + " NOT LIKE 'DX%7'";

        public final static String[] idProjection = new String[]{DBnb_timetable.Columns._ID.getColumnName()};
        /**
         * DISTINCT sits inside the projection text, so the query becomes SELECT DISTINCT followed
         * by the column. This works only where the projection is written verbatim after SELECT.
         */
        public final static String[] distinctStopIdProjection = new String[]{"DISTINCT " + DBnb_timetable.Columns.STOP_ID.getColumnName()};
        public final static String[] distinctNameProjection = new String[]{"DISTINCT " + DBnb_timetable.Columns.NAME.getColumnName()};
        /**
         * One DISTINCT covers both columns and gives unique stop id and name pairs; the stop id
         * text comes from the enum constant's toString().
         */
        public final static String[] distinctStopNameProjection = new String[]{"DISTINCT " + DBnb_timetable.Columns.STOP_ID + "," + DBnb_timetable.Columns.NAME.getColumnName()};
        /**
         * Aggregate projection that returns one row holding the count of non-NULL NAME values
         * matching the selection.
         */
        public static final String[] nameCountProjection = new String[]{"Count( " + DBnb_timetable.Columns.NAME.getColumnName() + ")"};


    }


}
