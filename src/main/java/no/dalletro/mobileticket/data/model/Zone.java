/*
 * A fare zone. id is the row id, zoneId the server's zone id.
 */
package no.dalletro.mobileticket.data.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Zone implements Parcelable {

    public int id, zoneId;

    public String name, displayName, county;

    public Zone() {
    }

    /**
     * The order matches writeToParcel: the ints id and then zoneId, then name, displayName and
     * county. Swapping the two ints on one side would silently exchange the row id and the
     * server's zone id.
     */
    protected Zone(Parcel in) {
        id = in.readInt();
        zoneId = in.readInt();
        name = in.readString();
        displayName = in.readString();
        county = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(zoneId);
        dest.writeString(name);
        dest.writeString(displayName);
        dest.writeString(county);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * ZoneIdContainer's readSparseArray, given Zone's class loader, rebuilds each Zone through
     * this CREATOR.
     */
    public static final Creator<Zone> CREATOR = new Creator<Zone>() {
        @Override
        public Zone createFromParcel(Parcel in) {
            return new Zone(in);
        }

        @Override
        public Zone[] newArray(int size) {
            return new Zone[size];
        }
    };
}
