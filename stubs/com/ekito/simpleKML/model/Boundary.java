package com.ekito.simpleKML.model;

/**
 * Stand-in for simpleKML's Boundary (simpleKML is served by no registry): a polygon boundary's
 * ring.
 */
public class Boundary {

    private LinearRing linearRing;

    public LinearRing getLinearRing() {
        return linearRing;
    }

    public void setLinearRing(LinearRing linearRing) {
        this.linearRing = linearRing;
    }
}
