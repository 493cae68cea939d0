/*
 * A colour code tied to a date string and a number of seconds, one element of Payload's colour
 * list. Payload.currentColor adds valid seconds to the parsed date to decide whether hex applies
 * now. The three fields are parcelled in a fixed order so a Payload can carry the whole list with
 * writeTypedList.
 */
package no.dalletro.mobileticket.data.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class DailyColors implements Parcelable {
    public String date;
    public String hex;
    /**
     * Seconds after date; when it is 0 after parsing, Payload.fromJson replaces it with the
     * payload's own valid value.
     */
    public int valid;

    public DailyColors() {

    }

    // Parcelling part
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Written in the same order DailyColors(Parcel) reads; changing one side alone shifts the
        // fields.
        parcel.writeString(date);
        parcel.writeString(hex);
        parcel.writeInt(valid);
    }

    private DailyColors(Parcel parcel) {
        date = parcel.readString();
        hex = parcel.readString();
        valid = parcel.readInt();
    }

    public static final Parcelable.Creator<DailyColors> CREATOR = new Creator<DailyColors>() {
        @Override
        public DailyColors createFromParcel(Parcel parcel) {
            return new DailyColors(parcel);
        }

        @Override
        public DailyColors[] newArray(int size) {
            return new DailyColors[size];
        }
    };

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getHex() {
        return hex;
    }

    public void setHex(String hex) {
        this.hex = hex;
    }

    public int getValid() {
        return valid;
    }

    public void setValid(int valid) {
        this.valid = valid;
    }
}
