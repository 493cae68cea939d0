/*
 * Turns the JSON array of counties ({"code", "name"}) into County objects.
 */
package no.dalletro.mobileticket.data.factory;

import java.util.ArrayList;

import no.dalletro.mobileticket.data.model.County;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both keys are read with getString, so one element that lacks "code" or "name" makes the whole
 * parse throw JSONException and no partial list comes back. An empty array "[]" gives an empty
 * list.
 */
public class CountyListJsonFactory {

    public static ArrayList<County> parse(String response) throws JSONException {
        ArrayList<County> counties = new ArrayList<County>();
        JSONArray countyArray = new JSONArray(response);
        for (int i = 0, c = countyArray.length(); i < c; i++) {
            JSONObject countyJson = countyArray.getJSONObject(i);
            County county = new County();
            county.code = countyJson.getString("code");
            county.name = countyJson.getString("name");
            counties.add(county);
        }
        return counties;
    }
}
