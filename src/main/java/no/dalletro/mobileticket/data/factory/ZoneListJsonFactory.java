/*
 * Turns a JSON array of zone objects into a list of Zone, reading an integer id and a name from
 * each element; a missing key or a non-object element throws JSONException before any list is
 * returned.
 */
package no.dalletro.mobileticket.data.factory;

import java.util.ArrayList;

import no.dalletro.mobileticket.data.model.Zone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZoneListJsonFactory {

    public static ArrayList<Zone> parseZones(String response) throws JSONException {
        ArrayList<Zone> zones = new ArrayList<Zone>();
        JSONArray zoneJsonArr = new JSONArray(response);
        for (int i = 0, c = zoneJsonArr.length(); i < c; i++) {
            JSONObject zoneJson = zoneJsonArr.getJSONObject(i);

            Zone zone = new Zone();
            zone.zoneId = zoneJson.getInt("id");
            zone.name = zoneJson.getString("name");
            // displayName starts as the same name text; nothing here derives a different display
            // form.
            zone.displayName = zoneJson.getString("name");

            zones.add(zone);
        }

        return zones;
    }
}
