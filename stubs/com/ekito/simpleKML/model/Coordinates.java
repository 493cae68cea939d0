package com.ekito.simpleKML.model;

import java.util.ArrayList;

/**
 * Stand-in for simpleKML's Coordinates (simpleKML is served by no registry): the points of a KML
 * coordinates text, "longitude,latitude[,altitude]" tuples apart by white space.
 */
public class Coordinates {

    private final ArrayList<Coordinate> list = new ArrayList<Coordinate>();

    public Coordinates(String text) {
        for (String tuple : text.trim().split("\\s+")) {
            if (tuple.length() > 0) {
                String[] values = tuple.split(",");
                list.add(new Coordinate(Double.valueOf(values[0]), Double.valueOf(values[1])));
            }
        }
    }

    public ArrayList<Coordinate> getList() {
        return list;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (Coordinate coordinate : list) {
            text.append(text.length() == 0 ? "" : " ").append(coordinate.getLongitude()).append(',')
                    .append(coordinate.getLatitude());
        }
        return text.toString();
    }
}
