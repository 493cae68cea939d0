/*
 * A bus stop as stored in the bus stop table (one row per stop, route and line), parcelled between
 * the purchase screens and the map. id is the row id, busStopWsId the server's stop id.
 */
package no.dalletro.mobileticket.data.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BusStop implements Parcelable {

    /**
     * The fourteen int fields travel as a single int array in this exact order. A new int field
     * must take the same position in writeToParcel's array and in the constructor's index reads.
     */
    public int id, busStopWsId, zoneId, routeId, lineId, productWsId, special, entry, exit,
            stopOrder, favCounterFrom, favCounterTo, first, last;

    public String name, description, address, stopNumber, zoneName;

    public double latitude, longitude;

    public BusStop() {
    }

    /**
     * The reads mirror writeToParcel: first the int array, then the five strings, then latitude
     * and longitude. If one side is reordered, values shift silently into the wrong fields instead
     * of failing.
     */
    protected BusStop(Parcel in) {
        int[] ints = in.createIntArray();
        id = ints[0]; busStopWsId = ints[1]; zoneId = ints[2]; routeId = ints[3]; lineId = ints[4];
        productWsId = ints[5]; special = ints[6]; entry = ints[7]; exit = ints[8]; stopOrder = ints[9];
        favCounterFrom = ints[10]; favCounterTo = ints[11]; first = ints[12]; last = ints[13];
        name = in.readString();
        description = in.readString();
        address = in.readString();
        stopNumber = in.readString();
        zoneName = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Index 0 is id and index 13 is last, matching ints[0] to ints[13] in the constructor.
        dest.writeIntArray(new int[]{id, busStopWsId, zoneId, routeId, lineId, productWsId, special,
                entry, exit, stopOrder, favCounterFrom, favCounterTo, first, last});
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(address);
        dest.writeString(stopNumber);
        dest.writeString(zoneName);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel uses this static CREATOR to rebuild BusStop objects, for example when Line reads its
     * stops with createTypedArrayList(BusStop.CREATOR).
     */
    public static final Creator<BusStop> CREATOR = new Creator<BusStop>() {
        @Override
        public BusStop createFromParcel(Parcel in) {
            return new BusStop(in);
        }

        @Override
        public BusStop[] newArray(int size) {
            return new BusStop[size];
        }
    };
}
