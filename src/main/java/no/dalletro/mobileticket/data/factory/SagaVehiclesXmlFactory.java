/*
 * Reads the vehicle-position XML: <Vehicle> elements holding <VehicleId>, <Latitude>, <Longitude>
 * and <Time> (yyyy-MM-dd'T'HH:mm:ss), one Vehicle each.
 */
package no.dalletro.mobileticket.data.factory;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import no.dalletro.mobileticket.data.model.Vehicle;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SagaVehiclesXmlFactory {

    public static ArrayList<Vehicle> parse(String response) throws XmlPullParserException, IOException, ParseException {
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        ArrayList<Vehicle> vehicles = new ArrayList<Vehicle>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(response));
        Vehicle vehicle = null;
        // Only start tags are acted on. Text is pulled with nextText, which also moves the parser
        // to the matching end tag, so the loop's next() continues after that element.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) continue;
            String tag = parser.getName();
            // Each <Vehicle> start tag makes a new object and adds it to the list at once, and
            // later child tags fill the most recent one. Child tags that come before the first
            // <Vehicle> are skipped because vehicle is still null. A vehicle missing a child keeps
            // null or 0 for that field.
            if (tag.equals("Vehicle")) {
                vehicle = new Vehicle();
                vehicles.add(vehicle);
            } else if (vehicle != null && tag.equals("VehicleId")) {
                vehicle.id = parser.nextText().trim();
            } else if (vehicle != null && tag.equals("Latitude")) {
                // Double.parseDouble throws the unchecked NumberFormatException on non-numeric
                // text, and that ends the whole parse.
                vehicle.latitude = Double.parseDouble(parser.nextText().trim());
            } else if (vehicle != null && tag.equals("Longitude")) {
                vehicle.longitude = Double.parseDouble(parser.nextText().trim());
            } else if (vehicle != null && tag.equals("Time")) {
                // The formatter has no time zone set, so Time is read in the device's default
                // zone. Text that does not match the pattern throws ParseException, and getTime
                // turns the date into milliseconds since the epoch.
                vehicle.time = timeFormat.parse(parser.nextText().trim()).getTime();
            }
        }
        return vehicles;
    }
}
