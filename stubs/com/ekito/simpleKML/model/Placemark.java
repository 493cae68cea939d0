package com.ekito.simpleKML.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for simpleKML's Placemark (simpleKML is served by no registry): a KML Placemark and its
 * geometries.
 */
public class Placemark extends Feature {

    private final List<Geometry> geometryList = new ArrayList<Geometry>();

    public List<Geometry> getGeometryList() {
        return geometryList;
    }
}
