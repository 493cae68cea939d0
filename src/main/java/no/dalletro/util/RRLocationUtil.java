package no.dalletro.util;

import android.database.Cursor;
import android.location.Location;

import java.util.ArrayList;

import no.dalletro.mobileticket.data.model.BusStop;

public class RRLocationUtil {

    /**
     * Iterate through all stops in the cursor and return the cursor position of the closest stop
     *
     * @param currentLocation Current Android location with latitude/longitude data
     * @param c               Cursor over the bus stops
     * @return cursor position of the closest stop, -1 if no current location or no stops
     */
    public static int findNearestStopIndex(Location currentLocation, Cursor c) {
        // distanceBetween writes the distance in metres into index 0 of this reused one-element
        // array.
        float[] floats = new float[1];

        CoordinateResultContainer result = null;

        if (currentLocation != null) {
            // Starts from the first row whatever the cursor position was; on an empty cursor
            // isAfterLast is already true, the loop never runs and -1 is returned.
            c.moveToFirst();


            while (!c.isAfterLast()) {
                BusStop stop = RRDbHandling.BusStopHandling.cursorToStop(c);
                Location stopLocation = new Location("");
                stopLocation.setLatitude(stop.latitude);
                stopLocation.setLongitude(stop.longitude);

                Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), stopLocation.getLatitude(), stopLocation.getLongitude(), floats);

                // The first row seeds the best result, so result is never null when later rows
                // compare against it.
                if (c.isFirst()) {
                    result = new CoordinateResultContainer();
                    result.setDistance(floats[0]);
                    result.setLocation(stopLocation);
                    result.setPosition(c.getPosition());
                } else {
                    // Strict less-than keeps the earliest row when two stops are equally close.
                    if (floats[0] < result.getDistance()) {
                        result.setDistance(floats[0]);
                        result.setLocation(stopLocation);
                        result.setPosition(c.getPosition());
                    }
                }

                c.moveToNext();
            }
        }

        // -1 covers both a null location and a cursor with no rows.
        return (result != null) ? result.getPosition() : -1;
    }

    /**
     * Iterates through the passed in ArrayList and returns the closest location to the current location
     *
     * @param currentlocation Current Android location with latitude/longitude data
     * @param locations       List of Android location objects with latitude/longitude data
     * @return the closest location from the location list
     */
    public static Location findNearestLocation(Location currentlocation, ArrayList<Location> locations) {
        float[] floats = new float[1];

        CoordinateResultContainer result = null;

        // An empty list leaves result null, so the return below throws a NullPointerException;
        // callers must pass at least one location and a non-null current location.
        for (Location stopLocation : locations) {
            Location.distanceBetween(currentlocation.getLatitude(), currentlocation.getLongitude(), stopLocation.getLatitude(), stopLocation.getLongitude(), floats);

            if (result == null) {
                result = new CoordinateResultContainer();
                result.setDistance(floats[0]);
                result.setLocation(stopLocation);
            } else {
                // Ties keep the earlier list entry.
                if (floats[0] < result.getDistance()) {
                    result.setDistance(floats[0]);
                    result.setLocation(stopLocation);
                }
            }
        }
        //noinspection ConstantConditions
        return result.getLocation();
    }

    /**
     * Helperclass used for storing the smallest distance and its location
     */
    private static class CoordinateResultContainer {
        /**
         * Field names do not match their accessors: location holds the cursor position, position
         * holds the distance, distance holds the Location. Go by the getters and setters.
         */
        private int location;
        private float position;
        private Location distance;

        public int getPosition() {
            return this.location;
        }

        public void setPosition(int newPos) {
            this.location = newPos;
        }

        public float getDistance() {
            return this.position;
        }

        public void setDistance(float newDist) {
            this.position = newDist;
        }

        public Location getLocation() {
            return this.distance;
        }

        public void setLocation(Location newLoc) {
            this.distance = newLoc;
        }
    }
}
