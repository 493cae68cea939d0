package com.ekito.simpleKML.model;

/**
 * Stand-in for simpleKML's Polygon (simpleKML is served by no registry): a KML Polygon's outer
 * boundary.
 */
public class Polygon extends Geometry {

    private Boundary outerBoundaryIs;

    public Boundary getOuterBoundaryIs() {
        return outerBoundaryIs;
    }

    public void setOuterBoundaryIs(Boundary outerBoundaryIs) {
        this.outerBoundaryIs = outerBoundaryIs;
    }
}
