package com.ekito.simpleKML.model;

/**
 * Stand-in for simpleKML's Coordinate (simpleKML is served by no registry): one point of a
 * coordinates text.
 */
public class Coordinate {

    private final Double longitude;
    private final Double latitude;

    public Coordinate(Double longitude, Double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Double getLatitude() {
        return latitude;
    }
}
