/*
 * read walks the tree recursively through readElement, which builds a model object for each known
 * tag and attaches each child to its parent by type; write emits the same subset under the KML 2.2
 * default namespace.
 */
package com.ekito.simpleKML;

import android.util.Xml;

import com.ekito.simpleKML.model.Boundary;
import com.ekito.simpleKML.model.Coordinates;
import com.ekito.simpleKML.model.Document;
import com.ekito.simpleKML.model.Feature;
import com.ekito.simpleKML.model.Geometry;
import com.ekito.simpleKML.model.Kml;
import com.ekito.simpleKML.model.LinearRing;
import com.ekito.simpleKML.model.Placemark;
import com.ekito.simpleKML.model.Polygon;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for simpleKML's serializer (simpleKML is served by no registry): reads a KML file into
 * the model the map reads and writes that model back, with Android's own XmlPullParser and
 * XmlSerializer. It keeps Documents, Placemarks (name, Snippet) and their Polygons' outer
 * boundaries; other elements are skipped.
 */
public class Serializer {

    private static final String NAMESPACE = "http://www.opengis.net/kml/2.2";

    public Kml read(InputStream source) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(source, null);
        parser.nextTag();
        Kml kml = new Kml();
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            Object child = readElement(parser);
            if (child instanceof Feature) {
                kml.setFeature((Feature) child);
            }
        }
        return kml;
    }

    /** Reads the element the parser is at: a text, a model object, or null for a skipped one. */
    private Object readElement(XmlPullParser parser) throws Exception {
        String tag = parser.getName();
        if ("name".equals(tag) || "Snippet".equalsIgnoreCase(tag) || "coordinates".equals(tag)) {
            return parser.nextText();
        }
        // Any other tag gives null, so its whole subtree is read and dropped, where the real
        // simpleKML maps far more of KML.
        Object element = "Document".equals(tag) ? new Document() : "Placemark".equals(tag) ? new Placemark()
                : "Polygon".equals(tag) ? new Polygon() : "outerBoundaryIs".equals(tag) ? new Boundary()
                : "LinearRing".equals(tag) ? new LinearRing() : null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String childTag = parser.getName();
            Object child = readElement(parser);
            if (element instanceof Document && child instanceof Feature) {
                ((Document) element).getFeatureList().add((Feature) child);
            } else if (element instanceof Placemark && child instanceof Geometry) {
                ((Placemark) element).getGeometryList().add((Geometry) child);
            } else if (element instanceof Feature && "name".equals(childTag)) {
                ((Feature) element).setName((String) child);
            } else if (element instanceof Feature && "Snippet".equalsIgnoreCase(childTag)) {
                ((Feature) element).setSnippet((String) child);
            } else if (element instanceof Polygon && child instanceof Boundary) {
                ((Polygon) element).setOuterBoundaryIs((Boundary) child);
            } else if (element instanceof Boundary && child instanceof LinearRing) {
                ((Boundary) element).setLinearRing((LinearRing) child);
            } else if (element instanceof LinearRing && "coordinates".equals(childTag)) {
                ((LinearRing) element).setCoordinates(new Coordinates((String) child));
            }
        }
        return element;
    }

    public File write(Kml kml, File out) throws Exception {
        XmlSerializer serializer = Xml.newSerializer();
        OutputStream stream = new FileOutputStream(out);
        try {
            serializer.setOutput(stream, "UTF-8");
            serializer.startDocument("UTF-8", null);
            serializer.setPrefix("", NAMESPACE);
            serializer.startTag(NAMESPACE, "kml");
            writeFeature(serializer, kml.getFeature());
            serializer.endTag(NAMESPACE, "kml");
            serializer.endDocument();
        } finally {
            stream.close();
        }
        return out;
    }

    private void writeFeature(XmlSerializer serializer, Feature feature) throws IOException {
        if (feature == null) {
            return;
        }
        String tag = feature instanceof Document ? "Document" : "Placemark";
        serializer.startTag(NAMESPACE, tag);
        writeText(serializer, "name", feature.getName());
        writeText(serializer, "Snippet", feature.getSnippet());
        if (feature instanceof Document) {
            for (Feature child : ((Document) feature).getFeatureList()) {
                writeFeature(serializer, child);
            }
        } else {
            // Only each Polygon's outer ring is written, with no inner boundaries, styles or other
            // geometry types, unlike the real library's full serialization.
            for (Geometry geometry : ((Placemark) feature).getGeometryList()) {
                serializer.startTag(NAMESPACE, "Polygon").startTag(NAMESPACE, "outerBoundaryIs")
                        .startTag(NAMESPACE, "LinearRing");
                writeText(serializer, "coordinates",
                        ((Polygon) geometry).getOuterBoundaryIs().getLinearRing().getCoordinates().toString());
                serializer.endTag(NAMESPACE, "LinearRing").endTag(NAMESPACE, "outerBoundaryIs")
                        .endTag(NAMESPACE, "Polygon");
            }
        }
        serializer.endTag(NAMESPACE, tag);
    }

    private void writeText(XmlSerializer serializer, String tag, String text) throws IOException {
        if (text != null) {
            serializer.startTag(NAMESPACE, tag).text(text).endTag(NAMESPACE, tag);
        }
    }
}
