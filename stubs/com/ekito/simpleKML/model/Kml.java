package com.ekito.simpleKML.model;

/**
 * Stand-in for simpleKML's Kml (simpleKML is served by no registry): a KML file's root feature.
 */
public class Kml {

    private Feature feature;

    public Feature getFeature() {
        return feature;
    }

    public void setFeature(Feature feature) {
        this.feature = feature;
    }
}
