package com.ekito.simpleKML.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for simpleKML's Document (simpleKML is served by no registry): a KML Document and the
 * features it holds.
 */
public class Document extends Feature {

    private final List<Feature> featureList = new ArrayList<Feature>();

    public List<Feature> getFeatureList() {
        return featureList;
    }
}
