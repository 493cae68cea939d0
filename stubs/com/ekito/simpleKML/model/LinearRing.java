package com.ekito.simpleKML.model;

/**
 * Stand-in for simpleKML's LinearRing (simpleKML is served by no registry): a closed line of
 * coordinates.
 */
public class LinearRing {

    private Coordinates coordinates;

    public Coordinates getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(Coordinates coordinates) {
        this.coordinates = coordinates;
    }
}
