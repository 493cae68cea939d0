/*
 * Holds one ticket's data and moves it between a database cursor row, a server JSON object and an
 * Android Parcel, and writes it back as a row update through the content resolver. The state
 * setters keep internalCurrentState in step with the activated and expired flags, so the order in
 * which setActivated and setExpired run decides the resulting state. getValidityCalendar adds the
 * valid or active second count to the creation or activation time to find when a countdown ends.
 * It may also shorten active, and save the row, when a stored expiration time comes sooner. The
 * Parcel constructor must read fields in exactly the order writeToParcel writes them.
 */
package no.dalletro.mobileticket.data.model;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import no.dalletro.application.RRLog;
import no.dalletro.mobileticket.config.AppConfig;
import no.dalletro.mobileticket.data.factory.TicketVerifyFactory;
import no.dalletro.mobileticket.data.provider.MobileTicketContent.DBticket;
import no.dalletro.mobileticket.toolbox.CrashlyticsManager;
import no.dalletro.togital.app.R;
import no.dalletro.util.RRConnectionUtil;
import no.dalletro.util.RRCryptoUtil;
import no.dalletro.util.RRDbHandling.TicketHandling;
import no.dalletro.util.RRMessage;
import no.dalletro.util.RRStringUtil;
import no.dalletro.util.RRTimeUtil;

import org.json.JSONObject;

/**
 * Contains all information about a ticket.
 * <p>
 * Basic usage: instantiate, fill in fields, serialize.
 *
 */
public class Ticket implements Parcelable
{
    /**
     * Values held in internalCurrentState. STATE_DEFAULT is an alias of STATE_VALID, and the
     * default constructor never sets the state, so a new ticket's zero int field reads as
     * STATE_VALID.
     */
    public static final int    STATE_VALID     = 0x00;

    public static final int    STATE_DEFAULT   = STATE_VALID;
    public static final int    STATE_ACTIVE    = 0x01;
    public static final int    STATE_EXPIRED   = 0x02;
    public static final int    STATE_INVALID   = 0x03;

    private static final int   EXPIRED_FLAG   = (1 << 0);
    private static final int   ACTIVATED_FLAG = (1 << 1);

    public String              deviceHash;                                  // owner device hash
    public String              creationTime;                                // server creation time
    public String              activationTime;                              // server activation time
    public int                 ticketId;                                    // ws id
    public int                 productId, price, lineId, routeId;
    /**
     * Hold 0 or 1. setActivated and setExpired change them and may also move internalCurrentState;
     * setTicketActivated and the direct field writes in the copy and parcel constructors change
     * only the flag.
     */
    private int                ticketActivated, ticketExpired;
    /**
     * Durations in seconds. getValidityCalendar adds valid to the creation time for a ticket on
     * the valid path, and active to the activation time (or to now) on the active path.
     */
    public int                 active, valid;
    public String              userId;
    public String              hash;
    public long                counter;
    public String              typeCode;
    public String              sign;
    public int                 isRoundTrip;
    public String              orderLines;
    public String              payload;

    // Used for displaying ticket info
    public int                 internalCurrentState, fromZoneId, toZoneId,
            fromBusStopWsId, toBusStopWsId;
    public String              fromBusStopName;
    public String              toBusStopName;
    private long               startTime, endTime;
    public float               tax;

    // Used in presenting a ticket
    private int                zoneType, stopType;
    private boolean            enabled;

    private int                keyVersion;
    public String              publicKey;
    public int                 pendingId;
    public int                 ticketIsOnline;
    private ArrayList<Fee>     fees;
    private String             activeExpirationTime;

    /**
     * Defaults that every other constructor starts from through this(): empty stop names and
     * public key, product 1 with type "single_ticket", start and end times of -1, pendingId -1,
     * both flags 0 and key, zone and stop types of 1. internalCurrentState is left at 0, which is
     * STATE_VALID.
     */
    public Ticket()
    {
        fromBusStopName = "";
        toBusStopName = "";
        publicKey = "";
        ticketIsOnline = 0;
        productId = 1;
        typeCode = "single_ticket";
        startTime = -1;
        endTime = -1;
        this.ticketActivated = 0;
        this.ticketExpired = 0;
        enabled = false;
        keyVersion = 1;
        zoneType = 1;
        stopType = 1;
        price = 0;

        pendingId = -1;
    }

    /** Prefill from user ID and device hash. */
    public Ticket(String userId, String deviceHash)
    {
        this();
        this.userId = userId;
        this.deviceHash = deviceHash;
    }

    /** Copy from another ticket. */
    public Ticket(Ticket ticket)
    {
        // Copies route, product, timing and state fields. creationTime, userId, hash, deviceHash,
        // publicKey, price, tax, payload, ticketIsOnline, pendingId and fees are not copied.
        // zoneType, stopType, enabled and keyVersion keep the defaults from this().
        this();
        this.ticketId = ticket.ticketId;
        this.fromZoneId = ticket.fromZoneId;
        this.toZoneId = ticket.toZoneId;
        this.fromBusStopWsId = ticket.fromBusStopWsId;
        this.toBusStopWsId = ticket.toBusStopWsId;
        this.orderLines = ticket.orderLines;
        this.fromBusStopName = ticket.fromBusStopName;
        this.toBusStopName = ticket.toBusStopName;
        this.startTime = ticket.startTime;
        this.endTime = ticket.endTime;
        this.internalCurrentState = ticket.internalCurrentState;
        this.productId = ticket.productId;
        this.typeCode = ticket.typeCode;
        this.lineId = ticket.lineId;
        this.routeId = ticket.routeId;
        this.valid = ticket.valid;
        this.active = ticket.active;
        this.activationTime = ticket.activationTime;
        this.sign = ticket.sign;
        this.isRoundTrip = ticket.isRoundTrip;
        this.counter = ticket.counter;
        // The flags are copied without setActivated and setExpired, so the internalCurrentState
        // copied above is kept as is.
        setTicketActivated(ticket.getTicketActivated());
        this.ticketExpired = ticket.ticketExpired;
        setActiveExpirationTime(ticket.getActiveExpirationTime());
    }

    /** Fill from data base. */
    public Ticket(Cursor c)
    {
        this();
        // Each column position comes from the DBticket.Columns enum, so the cursor must be built
        // with the projection order that enum describes.
        this.ticketId = c.getInt(DBticket.Columns.WS_ID.getIndex());
        this.creationTime = c.getString(DBticket.Columns.CREATION.getIndex());
        this.publicKey = c.getString(DBticket.Columns.PUBLIC_KEY.getIndex());
        this.userId = c.getString(DBticket.Columns.USER_ID.getIndex());
        this.activationTime = c.getString(DBticket.Columns.ACTIVATION.getIndex());
        this.hash = c.getString(DBticket.Columns.HASH.getIndex());
        this.deviceHash = c.getString(DBticket.Columns.DEVICE_HASH.getIndex());
        this.price = c.getInt(DBticket.Columns.PRICE.getIndex());
        this.tax = c.getFloat(DBticket.Columns.TAX.getIndex());
        this.fromZoneId = c.getInt(DBticket.Columns.FROM_ZONE_ID.getIndex());
        this.toZoneId = c.getInt(DBticket.Columns.TO_ZONE_ID.getIndex());
        this.fromBusStopWsId = c.getInt(DBticket.Columns.FROM_BUS_STOP_WS_ID.getIndex());
        this.toBusStopWsId = c.getInt(DBticket.Columns.TO_BUS_STOP_WS_ID.getIndex());
        this.payload = c.getString(DBticket.Columns.PAYLOAD.getIndex());
        this.orderLines = c.getString(DBticket.Columns.ORDER_LINES.getIndex());
        this.fromBusStopName = c.getString(DBticket.Columns.FROM_BUS_STOP_NAME.getIndex());
        this.toBusStopName = c.getString(DBticket.Columns.TO_BUS_STOP_NAME.getIndex());
        this.valid = c.getInt(DBticket.Columns.VALID.getIndex());
        this.active = c.getInt(DBticket.Columns.ACTIVE.getIndex());
        this.ticketIsOnline = c.getInt(DBticket.Columns.TICKET_IS_ONLINE.getIndex());
        this.internalCurrentState = c.getInt(DBticket.Columns.INTERNAL_CURRENT_STATE.getIndex());
        this.productId = c.getInt(DBticket.Columns.PRODUCT_ID.getIndex());
        // Product IDs below 1 fall back to 1, the same default the constructor sets.
        if (this.productId < 1)
            this.productId = 1;

        this.typeCode = c.getString(DBticket.Columns.TYPE_CODE.getIndex());
        // An empty value or the literal four-letter text "null" falls back to "single_ticket".
        if (TextUtils.isEmpty(this.typeCode) || this.typeCode.equals("null"))
            this.typeCode = "single_ticket";

        this.lineId = c.getInt(DBticket.Columns.LINE_ID.getIndex());
        this.routeId = c.getInt(DBticket.Columns.ROUTE_ID.getIndex());
        this.sign = c.getString(DBticket.Columns.SIGN.getIndex());
        this.isRoundTrip = c.getInt(DBticket.Columns.IS_ROUNDTRIP.getIndex());
        this.counter = c.getLong(DBticket.Columns.COUNTER.getIndex());
        // setActivated runs while ticketExpired is still 0 from this(), so an activated row
        // switches the state to STATE_ACTIVE. setExpired then switches an expired row to
        // STATE_EXPIRED. If neither flag is 1, the INTERNAL_CURRENT_STATE column read above
        // stands.
        this.setActivated(c.getInt(DBticket.Columns.IS_TICKET_ACTIVATED.getIndex()));
        this.setExpired(c.getInt(DBticket.Columns.IS_TICKET_EXPIRED.getIndex()));
        this.setActiveExpirationTime(c.getString(DBticket.Columns.ACTIVE_EXPIRATION_TIME.getIndex()));
    }

    /** Fill from Ticket JSON. */
    public static Ticket fromJson(JSONObject jobj, int state)
    {
        // Passing null makes updateFromJson build a fresh ticket.
        return updateFromJson(jobj, null, state);
    }

    /**
     * Overwrites the given ticket, or a new one when it is null, with server fields and returns
     * it. A missing key yields optInt's 0 or optString's empty string, so a partial object clears
     * those fields instead of keeping old values. Stop names, publicKey and routeId are not read
     * from JSON and keep their earlier values on an existing ticket. The state argument, not a
     * JSON key, decides internalCurrentState.
     */
    public static Ticket updateFromJson(JSONObject jobj, Ticket ticket, int state)
    {
        if (ticket == null)
            ticket = new Ticket();

        ticket.ticketId = jobj.optInt("id");
        ticket.creationTime = jobj.optString("creation");
        ticket.userId = jobj.optString("user_id");
        ticket.activationTime = jobj.optString("activation");
        ticket.valid = jobj.optInt("valid");
        ticket.active = jobj.optInt("active");
        ticket.hash = jobj.optString("hash");

        String deviceHash = jobj.optString("device_hash").trim();
        if (!TextUtils.isEmpty(deviceHash) && !deviceHash.equals(""))
        {
        }
        ticket.deviceHash = deviceHash;

        ticket.hash = jobj.optString("hash");
        ticket.price = jobj.optInt("price");
        // Tax defaults to 0 when absent, and the double is narrowed to float.
        ticket.tax = (float) jobj.optDouble("tax", 0);
        ticket.fromZoneId = jobj.optInt("from_zone_id");
        ticket.toZoneId = jobj.optInt("to_zone_id");
        ticket.fromBusStopWsId = jobj.optInt("from_bus_stop_id");
        ticket.toBusStopWsId = jobj.optInt("to_bus_stop_id");
        ticket.payload = jobj.optString("payload");
        ticket.orderLines = jobj.optString("ticket_order_lines", "");
        // The state is set here before the flag setters below. That way the final state equals the
        // argument even where the setters leave it unchanged.
        ticket.internalCurrentState = state;
        ticket.productId = jobj.optInt("product_id");
        if (ticket.productId < 1)
            ticket.productId = 1;
        ticket.typeCode = jobj.optString("type_code");
        if (TextUtils.isEmpty(ticket.typeCode) || ticket.typeCode.equals("null"))
            ticket.typeCode = "single_ticket";
        ticket.sign = jobj.optString("sign");
        ticket.isRoundTrip = jobj.optInt("roundtrip");
        ticket.counter = jobj.optInt("counter");
        ticket.lineId = jobj.optInt("line_id");

        // Traced through the setters, the final state always equals the argument. For
        // STATE_EXPIRED, setExpired sets ticketExpired first, so the following setActivated(1)
        // fails its check and leaves the state expired, with both flags at 1. STATE_ACTIVE gives
        // activated 1 and expired 0. Any other state, STATE_INVALID included, clears both flags
        // and keeps the state set above.
        if (STATE_EXPIRED == state)
        {
            ticket.setExpired(1); // this will set the right flags
            ticket.setActivated(1);
        } else if (STATE_ACTIVE == state)
        {
            ticket.setActivated(1);
            ticket.setExpired(0);
        } else
        // STATE_VALID
        {
            ticket.setActivated(0);
            ticket.setExpired(0);
        }

        // Only a real value replaces the stored expiration: empty, "false" or "null" keep the
        // previous one. formatDate rewrites it as "yyyy-MM-dd kk:mm", or as "" when RRTimeUtil
        // cannot parse it.
        String expiration = jobj.optString("active_expiration_time", "");
        if (!RRStringUtil.isEmpty(expiration) && !expiration.equalsIgnoreCase("false") && !expiration.equalsIgnoreCase("null"))
        {
            ticket.setActiveExpirationTime(formatDate(expiration));
        }

        return ticket;
    }

    /** Fill from parcel (for parcel constructor). */
    private Ticket(Parcel p)
    {
        // Reads in exactly the order writeToParcel writes. Adding, removing or reordering a field
        // in one method but not the other shifts every later value. The flags are restored
        // directly, so internalCurrentState comes only from its own slot.
        this();
        ticketId = p.readInt();
        creationTime = p.readString();
        publicKey = p.readString();
        userId = p.readString();
        activationTime = p.readString();
        hash = p.readString();
        price = p.readInt();
        tax = p.readFloat();
        fromZoneId = p.readInt();
        toZoneId = p.readInt();
        fromBusStopWsId = p.readInt();
        toBusStopWsId = p.readInt();
        payload = p.readString();
        orderLines = p.readString();
        fromBusStopName = p.readString();
        toBusStopName = p.readString();
        startTime = p.readLong();
        endTime = p.readLong();
        ticketIsOnline = p.readInt();
        deviceHash = p.readString();
        setTicketActivated(p.readInt());
        ticketExpired = p.readInt();
        enabled = (p.readInt() != 0);
        keyVersion = p.readInt();
        zoneType = p.readInt();
        stopType = p.readInt();
        internalCurrentState = p.readInt();
        productId = p.readInt();
        typeCode = p.readString();
        lineId = p.readInt();
        routeId = p.readInt();
        valid = p.readInt();
        active = p.readInt();
        sign = p.readString();
        isRoundTrip = p.readInt();
        counter = p.readLong();
        setActiveExpirationTime(p.readString());
    }

    // ------------------------------------------------------------------
    // Getters & setters
    // ------------------------------------------------------------------

    public String getActivationTime()
    {
        return activationTime;
    }

    public String getCreationTime()
    {
        return creationTime;
    }

    public void setActivationTime(String activationTime)
    {
        this.activationTime = activationTime;
    }

    public int getKeyVersion()
    {
        return keyVersion;
    }

    public void setKeyVersion(int keyVersion)
    {
        this.keyVersion = keyVersion;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }

    public long getEndTime()
    {
        return endTime;
    }

    public void setEndTime(long endTime)
    {
        this.endTime = endTime;
    }

    public String getFromBusStopName()
    {
        return fromBusStopName;
    }

    /**
     * An empty name shows as " ?". Names of up to 20 characters come back whole, and longer ones
     * are cut to their first 20 characters plus "...", so a 25-character name gives 23 characters.
     */
    public String getFromBusStopNameShort()
    {
        return fromBusStopName.length() == 0 ? " ?" :
                (fromBusStopName.length() > 0 && fromBusStopName.length() <= 20 ? fromBusStopName : fromBusStopName.substring(0,
                        20) + "...");
    }

    /**
     * Same length rule as getFromBusStopNameShort, applied to the destination stop.
     */
    public String getToBusStopNameShort()
    {

        return toBusStopName.length() == 0 ? " ?" :
                (toBusStopName.length() > 0 && toBusStopName.length() <= 20 ? toBusStopName : toBusStopName.substring(0,
                        20) + "...");
    }

    public void setFromBusStopName(String fromBusStopName)
    {
        this.fromBusStopName = fromBusStopName;
    }

    public String getToBusStopName()
    {
        return toBusStopName;
    }

    public void setToBusStopName(String toBusStopName)
    {
        this.toBusStopName = toBusStopName;
    }

    public String getFromZoneIdString()
    {
        return String.valueOf(fromZoneId);
    }

    public void setFromZoneId(int fromZoneId)
    {
        this.fromZoneId = fromZoneId;
    }

    public String getToZoneIdString()
    {
        return String.valueOf(toZoneId);
    }

    public void setToZoneId(int toZoneId)
    {
        this.toZoneId = toZoneId;
    }

    public int getFromBusStopWsId()
    {
        return fromBusStopWsId;
    }

    public void setFromBusStopWsId(int fromBusStopWsId)
    {
        this.fromBusStopWsId = fromBusStopWsId;
    }

    public int getToBusStopWsId()
    {
        return toBusStopWsId;
    }

    public void setToBusStopWsId(int toBusStopWsId)
    {
        this.toBusStopWsId = toBusStopWsId;
    }

    public ArrayList<Fee> getFees()
    {
        return fees;
    }

    public void setFees(ArrayList<Fee> fees)
    {
        this.fees = fees;
    }

    /**
     * Returns the same raw creationTime string as getCreationTime, with no formatting.
     */
    public String getCreationDate()
    {
        return creationTime;
    }

    public void setCreationTime(String creation)
    {
        this.creationTime = creation;
    }

    public int getValid()
    {
        return valid;
    }

    public void setValid(int valid)
    {
        this.valid = valid;
    }

    public int getActive()
    {
        return active;
    }

    public void setActive(int active)
    {
        this.active = active;
    }

    /**
     * Sets only the stored active expiration string; the expired flag and internalCurrentState are
     * untouched.
     */
    public void setExpiration(String expiration)
    {
        setActiveExpirationTime(expiration);
    }

    public int getPrice()
    {
        return price;
    }

    public void setPrice(int price)
    {
        this.price = price;
    }

    public int getTicketExpired()
    {
        return ticketExpired;
    }

    /**
     * Only a value of 1 moves the state to STATE_EXPIRED. Storing 0 changes just the flag, so
     * clearing expiry does not bring back an earlier state.
     */
    public void setExpired(int ticketExpired)
    {
        if (1 == ticketExpired) setInternalCurrentState(Ticket.STATE_EXPIRED);
        this.ticketExpired = ticketExpired;
    }

    public int getActivationState()
    {
        return getTicketActivated();
    }

    /**
     * The state becomes STATE_ACTIVE only when activating a ticket whose expired flag is 0, so an
     * expired ticket stays expired. Passing 0 changes only the flag. To reactivate an expired
     * ticket, the expired flag has to be cleared first, or the state set directly as
     * activateAndSave does.
     */
    public void setActivated(int ticketActivated)
    {
        if (1 == ticketActivated && 0 == this.ticketExpired) setInternalCurrentState(Ticket.STATE_ACTIVE);
        setTicketActivated(ticketActivated);
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    /**
     * Get the product ID as a String, falling back to the default ticket type from AppConfig.
     */
    public String getTicketTypeString()
    {
        String res = String.valueOf(productId);
        if (res != null)
            return res;
        else
            return AppConfig.defaultTicketType;
    }

    /** Get the line ID as a String. */
    public String getLineIdString()
    {
        String res = String.valueOf(lineId);
        if (res != null)
            return res;
        else
            return "0";
    }

    /** Get the product ID as a String. */
    public String getProductIdString()
    {
        String res = String.valueOf(productId);
        if (res != null)
            return res;
        else
            return "0";
    }

    public void setProductId(int productId)
    {
        this.productId = productId;
    }

    public int getZoneType()
    {
        return zoneType;
    }

    public void setZoneType(int zoneType)
    {
        this.zoneType = zoneType;
    }

    public int getStopType()
    {
        return stopType;
    }

    public void setStopType(int stopType)
    {
        this.stopType = stopType;
    }

    public int getInternalCurrentState()
    {
        return this.internalCurrentState;
    }

    public void setInternalCurrentState(int internalCurrentState)
    {
        this.internalCurrentState = internalCurrentState;
    }

    public int getProductId()
    {
        return this.productId;
    }

    public void setProductIdInt(int productId)
    {
        this.productId = productId;
    }

    public void setTypeCode(String ticketType)
    {
        this.typeCode = ticketType;
    }

    /** Generates Ticket.hash from the current time. */
    public void generateHash()
    {
        // The hashed text is "mobileticket" followed by the current epoch milliseconds plus one.
        // The local creationTime shadows the field, which stays unchanged.
        long creationTime = System.currentTimeMillis() + 1;
        hash = (RRCryptoUtil.hashString("mobileticket" + creationTime));
    }

    /**
     * Activates, updates & saves ticket. Note that this does not affect ticket payload used in ticket verification.
     */
    public void activateAndSave(Context context, String activationTime)
    {
        RRConnectionUtil.isFastConnection(context);

        // setActivated(1) alone would leave an expired ticket in STATE_EXPIRED. So the expired
        // flag is cleared next, and the state is forced to STATE_ACTIVE explicitly.
        setActivated(1);
        setExpired(0);
        setInternalCurrentState(Ticket.STATE_ACTIVE);
        setActivationTime(activationTime);

        // The row is matched by web-service ID through TicketHandling.wsIdSelection, with ticketId
        // as the only argument. invalidateAndSave and getValidityCalendar save the same way.
        ContentValues values = TicketHandling.ticketToValues(this);
        context.getContentResolver().update(DBticket.CONTENT_URI, values, TicketHandling.wsIdSelection,
                new String[] { Integer.toString(ticketId) });
    }

    /**
     * Marks the ticket expired and not activated, clears the payload and writes the row back by
     * web-service ID. The state ends as STATE_EXPIRED whatever it was before.
     */
    public void invalidateAndSave(Context context)
    {
        setExpired(1);
        setTicketActivated(0);
        setInternalCurrentState(Ticket.STATE_EXPIRED);
        payload = null; // Remove the payload
        ContentValues values = TicketHandling.ticketToValues(this);
        context.getContentResolver().update(DBticket.CONTENT_URI, values, TicketHandling.wsIdSelection,
                new String[] { Integer.toString(ticketId) });
    }

    /**
     * Decodes and verifies ticket.payload. Returns null if decoding fails.
     */
    public Payload verifyPayload(Context ctx, String logTag)
    {
        // Any exception from decoding is logged under logTag plus "-Decrypt" and reported to
        // Crashlytics. The method then returns null, so callers must treat null as a failed
        // decode.
        Payload decodedPayload = null;
        try
        {
            decodedPayload = TicketVerifyFactory.decodePayload(ctx, this);
        }
        catch (Exception e)
        {
            RRLog.logError(logTag + "-Decrypt", "Decrypt failed: " + e.getMessage());
            CrashlyticsManager.recordException(e, true);
        }

        return decodedPayload;
    }

    /**
     * Returns "" for empty input, or when RRTimeUtil.parseDateTime throws ParseException.
     * Otherwise it returns the parsed moment re-rendered with Android's DateFormat pattern
     * "yyyy-MM-dd kk:mm".
     */
    public static String formatDate(String dateTime)
    {
        String date = "";

        if (RRStringUtil.isEmpty(dateTime)) return date;

        try
        {
            date = DateFormat.format("yyyy-MM-dd kk:mm", RRTimeUtil.parseDateTime(dateTime)).toString();
        }
        catch (ParseException e)
        {
        }

        return date;
    }

    /**
     * Returns false only while a ticket in STATE_VALID has a creation time in the future, or one
     * in STATE_ACTIVE has an activation time in the future. Other states skip the time check and
     * return true. The checked string must match DATETIME_FORMATTER_MINUTES, or the ParseException
     * reaches the caller.
     */
    public boolean isValidNow() throws ParseException
    {
        Calendar now = Calendar.getInstance();

        if (getInternalCurrentState() == STATE_VALID)
        {
            // Only valid once the creation time has passed
            Calendar valid = Calendar.getInstance();
            valid.setTime(RRTimeUtil.DATETIME_FORMATTER_MINUTES.parse(creationTime));
            if (now.before(valid)) return false;
        } else if (getInternalCurrentState() == STATE_ACTIVE)
        {
            // Only valid once the activation time has passed
            Calendar expired = Calendar.getInstance();
            expired.setTime(RRTimeUtil.DATETIME_FORMATTER_MINUTES.parse(activationTime));
            if (now.before(expired)) return false;
        }

        return true; // Now is valid
    }

    /**
     * Returns when a countdown ends, or null when the start time cannot be parsed. Active and
     * expired tickets start from the activation time and add ticket.active seconds; other states
     * start from the creation time and add ticket.valid seconds. For example, activation
     * "12:00:00" with active 3600 ends at 13:00:00. Both times are parsed with
     * DATETIME_FORMATTER_SECONDS.
     */
    public static Calendar getValidityCalendar(Context context, Ticket ticket, boolean finishIfError, boolean allowDatabaseUpdate,
                                               boolean returnActiveCountdownIfValid)
    {
        boolean errorOccurred = false;
        Calendar countdownTime = null;
        int ticketState = ticket.getInternalCurrentState();

        // Forcing the active path also makes the start "now" below. The result is then the current
        // time plus ticket.active seconds, even for a ticket that was never activated.
        if (returnActiveCountdownIfValid)
            ticketState = STATE_ACTIVE;

        Date startDate;

        try
        {
            if (ticketState == STATE_ACTIVE || ticketState == STATE_EXPIRED)
            {
                if (returnActiveCountdownIfValid)
                    startDate = new Date();
                else
                    startDate = RRTimeUtil.DATETIME_FORMATTER_SECONDS.parse(ticket.getActivationTime());
            } else
                startDate = RRTimeUtil.DATETIME_FORMATTER_SECONDS.parse(ticket.getCreationTime());
        }
        catch (ParseException e)
        {
            // A parse failure on an expired ticket is silent. For other states, a security error
            // dialog is shown when the context is an Activity, and with finishIfError the context
            // is finished as an Activity. In every case the method goes on to return null.
            if (ticketState != STATE_EXPIRED)
            {
                if (context instanceof Activity)
                {
                    Activity a = (Activity) context;
                    RRMessage.show(a, context.getString(R.string.title_general_error),
                            context.getString(R.string.dialog_error_application_security_error_message),
                            context.getResources().getDrawable(R.drawable.ic_warning));
                }
                if (finishIfError)
                    ((Activity) context).finish();
            }
            startDate = null;
            errorOccurred = true;
        }

        if (!errorOccurred)
        {
            // Count down from the start date
            Calendar rightNow = Calendar.getInstance();
            rightNow.setTime(startDate);

            if (ticketState == STATE_ACTIVE || ticketState == STATE_EXPIRED)
            {
                String activeExpirationTime = ticket.getActiveExpirationTime();

                // Use the active expiration time stored in the db, if set
                if (!RRStringUtil.isEmpty(activeExpirationTime))
                {
                    Calendar actExpTime = Calendar.getInstance();
                    try
                    {
                        // The stored expiration is parsed with DATETIME_FORMATTER_MINUTES_ALT; if
                        // parsing fails, the exception is swallowed and active is left as it was.
                        actExpTime.setTime(RRTimeUtil.DATETIME_FORMATTER_MINUTES_ALT.parse(activeExpirationTime));
                        long millisDiff = actExpTime.getTimeInMillis() - rightNow.getTimeInMillis();
                        // TimeUnit truncates toward zero, so 90500 ms becomes 90 seconds. An
                        // expiration already in the past gives a negative remainder.
                        int remainingTime = (int) TimeUnit.MILLISECONDS.toSeconds(millisDiff);
                        // Shorten the countdown if it runs past the stored expiration time
                        if (remainingTime < ticket.active)
                        {
                            ticket.active = remainingTime;
                            if (allowDatabaseUpdate)
                            {
                                ContentValues values = TicketHandling.ticketToValues(ticket);
                                context.getContentResolver().update(DBticket.CONTENT_URI, values, TicketHandling.wsIdSelection,
                                        new String[] { Integer.toString(ticket.ticketId) });
                            }
                        }
                    }
                    catch (ParseException e)
                    {
                    }
                }
                // getActive returns the possibly shortened ticket.active from the step above.
                countdownTime = RRTimeUtil.addSeconds(rightNow, ticket.getActive());
            } else
                countdownTime = RRTimeUtil.addSeconds(rightNow, ticket.getValid());
        }

        return countdownTime;
    }

    // ------------------------------------------------------------------
    // Parcelable implementation
    // ------------------------------------------------------------------

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * This field order is the parcel layout that the private constructor reads back, including
     * when TicketDataContainer goes through Ticket.CREATOR. fees and pendingId are not written, so
     * a rebuilt ticket has null fees and pendingId -1 from this().
     */
    @Override
    public void writeToParcel(Parcel p, int flags)
    {
        p.writeInt(ticketId);
        p.writeString(creationTime);
        p.writeString(publicKey);
        p.writeString(userId);
        p.writeString(activationTime);
        p.writeString(hash);

        p.writeInt(price);
        p.writeFloat(tax);
        p.writeInt(fromZoneId);
        p.writeInt(toZoneId);
        p.writeInt(fromBusStopWsId);
        p.writeInt(toBusStopWsId);
        p.writeString(payload);
        p.writeString(orderLines);
        p.writeString(fromBusStopName);
        p.writeString(toBusStopName);

        p.writeLong(startTime);
        p.writeLong(endTime);
        p.writeInt(ticketIsOnline);
        p.writeString(deviceHash);
        p.writeInt(getTicketActivated());
        p.writeInt(ticketExpired);
        // The boolean goes out as 1 or 0, and the reader treats any nonzero int as true.
        p.writeInt(enabled ? 1 : 0);
        p.writeInt(keyVersion);

        p.writeInt(zoneType);
        p.writeInt(stopType);
        p.writeInt(internalCurrentState);
        p.writeInt(productId);
        p.writeString(typeCode);
        p.writeInt(lineId);
        p.writeInt(routeId);
        p.writeInt(valid);
        p.writeInt(active);
        p.writeString(sign);
        p.writeInt(isRoundTrip);
        p.writeLong(counter);
        p.writeString(getActiveExpirationTime());
    }

    /** This field is needed for Android to be able to create new objects, individually or as arrays. */
    public static final Creator<Ticket> CREATOR = new Creator<Ticket>()
                                                {
                                                    @Override
                                                    public Ticket createFromParcel(Parcel source)
                                                    {
                                                        // Delegates to the private constructor, which
                                                        // consumes the fields in write order.
                                                        return new Ticket(source);
                                                    }

                                                    @Override
                                                    public Ticket[] newArray(int size)
                                                    {
                                                        return new Ticket[size];
                                                    }
                                                };

    /**
     * Multi-line debug text. It includes userId, deviceHash, publicKey and hash, and leaves out
     * payload, sign, tax and fees.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("user_id: ").append(userId).append("\n");
        sb.append("Device hash: ").append(deviceHash).append("\n");
        sb.append("ticket_id: ").append(ticketId).append("\n");
        sb.append("public_key: ").append(publicKey).append("\n");
        sb.append("Activation: ").append(activationTime).append("\n");
        sb.append("Active: ").append(active).append("\n");
        sb.append("valid: ").append(valid).append("\n");
        sb.append("Counter: ").append(counter).append("\n");
        sb.append("Creation: ").append(creationTime).append("\n");
        sb.append("From bus stop name: ").append(fromBusStopName).append("\n");
        sb.append("From bus stop id: ").append(fromBusStopWsId).append("\n");
        sb.append("To bus stop name: ").append(toBusStopName).append("\n");
        sb.append("To bus stop id: ").append(toBusStopWsId).append("\n");
        sb.append("hash: ").append(hash).append("\n");
        sb.append("internalCurrentState(0-valid,1-active,2-expired): ").append(internalCurrentState).append("\n");
        sb.append("isRoundTrip: ").append(isRoundTrip).append("\n");
        sb.append("isTicketActivated: ").append(getTicketActivated()).append("\n");
        sb.append("isTicketExpired: ").append(ticketExpired).append("\n");
        sb.append("product_id: ").append(productId).append("\n");
        sb.append("line_id: ").append(lineId).append("\n");
        sb.append("route_id: ").append(routeId).append("\n");
        sb.append("type_code: ").append(typeCode).append("\n");
        sb.append("price: ").append(price).append("\n");
        sb.append("ticket_is_online: ").append(ticketIsOnline).append("\n");
        sb.append("ticket_order_lines: ").append(orderLines).append("\n");
        sb.append("ticket_active_expiration_time: ").append(getActiveExpirationTime()).append("\n");

        return sb.toString();
    }

    public int getTicketActivated()
    {
        return ticketActivated;
    }

    /**
     * Stores the flag without touching internalCurrentState, unlike setActivated.
     */
    public void setTicketActivated(int ticketActivated)
    {
        this.ticketActivated = ticketActivated;
    }

    public String getActiveExpirationTime()
    {
        return activeExpirationTime;
    }

    /**
     * Stored exactly as given. getValidityCalendar parses it only when it needs it, and ignores
     * values it cannot parse.
     */
    public void setActiveExpirationTime(String activeExpirationTime)
    {
        this.activeExpirationTime = activeExpirationTime;
    }
}
