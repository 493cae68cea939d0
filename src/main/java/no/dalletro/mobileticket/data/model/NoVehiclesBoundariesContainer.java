/*
 * Pairs a name with a LatLngBounds map rectangle; both are set at construction and remain public
 * fields.
 */
package no.dalletro.mobileticket.data.model;

import com.google.android.gms.maps.model.LatLngBounds;

public class NoVehiclesBoundariesContainer {
    public String name;
    public LatLngBounds bounds;

    public NoVehiclesBoundariesContainer(String name, LatLngBounds bounds) {
        this.name = name;
        this.bounds = bounds;
    }
}
