package com.ekito.simpleKML.model;

/**
 * Stand-in for simpleKML's Feature (simpleKML is served by no registry): a named KML feature.
 */
public abstract class Feature {

    private String name;
    private String snippet;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }
}
