package com.ekito.simpleKML.model;

/**
 * Stand-in for simpleKML's Geometry (simpleKML is served by no registry): a Placemark's shape.
 */
public abstract class Geometry {
}
