/*
 * A line of a product, with its two routes (from and to). dbId is the row id, lineId the server's
 * line id; active is 1 for a line read from the line table. stops are the line's stops as the
 * server lists them, for stop to stop products.
 */
package no.dalletro.mobileticket.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Line implements Parcelable {

    public int dbId, lineId, fromRouteId, toRouteId, product, active;

    public String name;

    public ArrayList<BusStop> stops = new ArrayList<BusStop>();

    public Line() {
    }

    protected Line(Parcel in) {
        dbId = in.readInt();
        lineId = in.readInt();
        fromRouteId = in.readInt();
        toRouteId = in.readInt();
        product = in.readInt();
        active = in.readInt();
        name = in.readString();
        stops = in.createTypedArrayList(BusStop.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(dbId);
        dest.writeInt(lineId);
        dest.writeInt(fromRouteId);
        dest.writeInt(toRouteId);
        dest.writeInt(product);
        dest.writeInt(active);
        dest.writeString(name);
        dest.writeTypedList(stops);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Line> CREATOR = new Creator<Line>() {
        @Override
        public Line createFromParcel(Parcel in) {
            return new Line(in);
        }

        @Override
        public Line[] newArray(int size) {
            return new Line[size];
        }
    };
}
