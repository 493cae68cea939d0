/*
 * The decrypted contents of a ticket, built by fromJson and passed between screens as a
 * Parcelable: validity seconds, an active flag, creation time, a hash and dated colour entries.
 * Static helpers pick the colour that applies now and compute when validity ends. Both add the
 * valid seconds to a date string parsed with RRTimeUtil. isTicketValid checks the current time
 * against creation or activation time, depending on the ticket's state.
 */
package no.dalletro.mobileticket.data.model;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import no.dalletro.togital.app.R;
import no.dalletro.util.RRMessage;
import no.dalletro.util.RRStringUtil;
import no.dalletro.util.RRTimeUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Payload implements Parcelable {

    /**
     * Not read from JSON; TicketVerifyFactory.decodePayload sets it from the ticket id.
     */
    public int number;

    /**
     * Seconds, since both getValidDate and the colour fallback add it through addSeconds.
     */
    public int valid;

    public int active;

    public String creation;

    public String hash;

    public ArrayList<DailyColors> colors;

    /**
     * Already passed through Ticket.formatDate. It stays null when the JSON value is absent,
     * empty, "false" or "null".
     */
    private String activeExpirationTime;

    public Payload() {
        colors = new ArrayList<DailyColors>();
    }

    // Parcelling part
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(number);
        parcel.writeInt(valid);
        parcel.writeInt(active);
        parcel.writeString(creation);
        parcel.writeString(hash);
        // Paired with createTypedArrayList and DailyColors.CREATOR in the parcel constructor; the
        // field order must match on both sides.
        parcel.writeTypedList(colors);
        parcel.writeString(activeExpirationTime);
    }

    private Payload(Parcel parcel) {
        number = parcel.readInt();
        valid = parcel.readInt();
        active = parcel.readInt();
        creation = parcel.readString();
        hash = parcel.readString();
        colors = parcel.createTypedArrayList(DailyColors.CREATOR);
        activeExpirationTime = parcel.readString();
    }

    public static final Parcelable.Creator<Payload> CREATOR = new Creator<Payload>() {
        @Override
        public Payload createFromParcel(Parcel parcel) {
            return new Payload(parcel);
        }

        @Override
        public Payload[] newArray(int size) {
            return new Payload[size];
        }
    };

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getValid() {
        return valid;
    }

    public void setValid(int valid) {
        this.valid = valid;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public String getCreation() {
        return creation;
    }

    public void setCreation(String creation) {
        this.creation = creation;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public ArrayList<DailyColors> getColors() {
        return colors;
    }

    public void setColors(ArrayList<DailyColors> colors) {
        this.colors = colors;
    }

    public String getActiveExpirationTime() {
        return activeExpirationTime;
    }

    public void setActiveExpirationTime(String activeExpirationTime) {
        this.activeExpirationTime = activeExpirationTime;
    }

    public static Payload fromJson(String jsonString) throws JSONException {
        Payload payload = new Payload();
        JSONObject payloadJsonObj = new JSONObject(jsonString);
        // optInt and optString give 0 or empty text for missing keys, so these fields never stop
        // parsing. "colors" is the one required key, because getJSONArray throws when it is
        // absent.
        payload.setActive(payloadJsonObj.optInt("active"));
        payload.setValid(payloadJsonObj.optInt("valid"));
        payload.setCreation(payloadJsonObj.optString("creation"));
        payload.setHash(payloadJsonObj.optString("hash"));
        String expTime = payloadJsonObj.optString("active_expiration_time");
        // Text "false" or "null" is treated like an empty value, so no expiry time is stored.
        if (!RRStringUtil.isEmpty(expTime) && !expTime.equalsIgnoreCase("false") && !expTime.equalsIgnoreCase("null")) {
            payload.activeExpirationTime = Ticket.formatDate(expTime);
        }

        JSONArray colorsJsonArray = payloadJsonObj.getJSONArray("colors");
        if (colorsJsonArray != null) {
            for (int j = 0, count = colorsJsonArray.length(); j < count; j++) {
                JSONObject colorObj = colorsJsonArray.getJSONObject(j);
                DailyColors color = new DailyColors();
                color.setDate(colorObj.optString("date"));
                color.setHex(colorObj.optString("hex"));
                color.setValid(colorObj.optInt("valid"));
                // An entry with valid 0 or no valid key inherits the payload's value: payload
                // valid 3600 gives that colour 3600 as well.
                if (color.getValid() == 0) {
                    color.setValid(payload.getValid());
                }
                payload.getColors().add(color);
            }
        }
        return payload;
    }

    /**
     * A single entry is returned without any date check. Otherwise entries are tried in list
     * order, and the first whose date plus valid seconds has not yet passed wins: a date at 10:00
     * with valid 3600 matches until 11:00. Returns empty text when nothing matches.
     */
    public static String currentColor(Payload payload) {
        if (payload.getColors().size() == 1) {
            return payload.getColors().get(0).getHex();
        }

        for (DailyColors colors : payload.getColors()) {
            Calendar currentDate = Calendar.getInstance(TimeZone.getDefault());
            Calendar todayStart = truncateToDay((Calendar) currentDate.clone());
            String strDate = colors.getDate();
            String strHex = colors.getHex();
            int valid = colors.getValid();

            Date date = null;
            try {
                date = RRTimeUtil.DATETIME_FORMATTER_MINUTES.parse(strDate);
            } catch (ParseException e) {
                e.printStackTrace();
                continue;
            }

            Calendar aDayCalendar = Calendar.getInstance(TimeZone.getDefault());
            aDayCalendar.setTime(date);

            Calendar validDate = RRTimeUtil.addSeconds(aDayCalendar, valid);
            if (currentDate.after(todayStart) && (currentDate.before(validDate) || currentDate.equals(validDate))) {
                return strHex;
            }
        }

        return "";
    }

    /**
     * Changes and returns the calendar it is given, which is why currentColor passes a clone.
     */
    public static Calendar truncateToDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Validity ends at creation plus valid seconds: creation at 08:00 with valid 5400 gives 09:30.
     * When the creation text does not parse, an error dialog is shown if context is an Activity,
     * and the activity is finished if finishOnError is set.
     */
    public static Calendar getValidDate(Context context, Payload payload, boolean finishOnError) {
        Date creationDate = null;
        try {
            creationDate = RRTimeUtil.DATETIME_FORMATTER_MINUTES.parse(payload.getCreation());
        } catch (ParseException e) {
            if (context instanceof Activity) {
                RRMessage.show(
                        (Activity) context,
                        context.getString(R.string.title_general_error),
                        context.getString(R.string.dialog_error_application_security_error_message),
                        context.getResources().getDrawable(R.drawable.ic_warning));
            }
            if (finishOnError) {
                ((Activity) context).finish();
            }
        }
        Calendar creationDateCalendar = Calendar.getInstance();
        creationDateCalendar.setTime(creationDate);
        Calendar validDate = RRTimeUtil.addSeconds(creationDateCalendar, payload.getValid());
        return validDate;
    }


    /**
     * State 0 compares now with the payload's creation time, and state 1 compares it with the
     * ticket's activation time. The ticket is invalid only when now is before that moment; any
     * other state returns true, and expiry is not checked here. A date that fails to parse
     * propagates as ParseException.
     */
    public boolean isTicketValid(Ticket ticket) throws ParseException {
        Calendar currentDate = Calendar.getInstance();
        if (ticket.getInternalCurrentState() == 0) {
            Calendar creationDate = Calendar.getInstance();
            creationDate.setTime(RRTimeUtil.DATETIME_FORMATTER_MINUTES.parse(getCreation()));
            if (currentDate.before(creationDate)) {
                return false;
            }
        } else if (ticket.getInternalCurrentState() == 1) {
            Calendar activationDate = Calendar.getInstance();
            activationDate.setTime(RRTimeUtil.DATETIME_FORMATTER_MINUTES.parse(ticket.getActivationTime()));
            if (currentDate.before(activationDate)) {
                return false;
            }
        }
        return true;
    }
}
