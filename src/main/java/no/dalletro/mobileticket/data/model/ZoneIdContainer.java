/*
 * The downloaded zones by server zone id, handed from the zone request to the bus stop request,
 * which names each stop's zone from it.
 */
package no.dalletro.mobileticket.data.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

public class ZoneIdContainer implements Parcelable {

    public SparseArray<Zone> zoneIdToNameList = new SparseArray<Zone>();

    public ZoneIdContainer() {
    }

    @SuppressWarnings("unchecked")
    protected ZoneIdContainer(Parcel in) {
        zoneIdToNameList = (SparseArray<Zone>) (SparseArray<?>) in.readSparseArray(Zone.class.getClassLoader());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSparseArray((SparseArray<Object>) (SparseArray<?>) zoneIdToNameList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ZoneIdContainer> CREATOR = new Creator<ZoneIdContainer>() {
        @Override
        public ZoneIdContainer createFromParcel(Parcel in) {
            return new ZoneIdContainer(in);
        }

        @Override
        public ZoneIdContainer[] newArray(int size) {
            return new ZoneIdContainer[size];
        }
    };
}
