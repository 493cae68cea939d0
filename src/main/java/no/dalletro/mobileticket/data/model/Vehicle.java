/*
 * A vehicle's reported position: its id, where it was and when (milliseconds since the epoch).
 */
package no.dalletro.mobileticket.data.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Vehicle implements Parcelable {

    public String id;

    public double latitude, longitude;

    public long time;

    public Vehicle() {
    }

    /**
     * The reads follow writeToParcel's order: id, latitude, longitude, time. The two methods must
     * change together, or values land in the wrong fields.
     */
    protected Vehicle(Parcel in) {
        id = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        time = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        // time is written as a long, so milliseconds since the epoch come through whole.
        dest.writeLong(time);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel uses this CREATOR to rebuild a Vehicle from the fields written above.
     */
    public static final Creator<Vehicle> CREATOR = new Creator<Vehicle>() {
        @Override
        public Vehicle createFromParcel(Parcel in) {
            return new Vehicle(in);
        }

        @Override
        public Vehicle[] newArray(int size) {
            return new Vehicle[size];
        }
    };
}
