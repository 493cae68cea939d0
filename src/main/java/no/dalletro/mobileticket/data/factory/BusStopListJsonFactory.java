/*
 * Turns the server's JSON array of bus stops into BusStop objects, each read by
 * RRDbHandling.BusStopHandling.stopFromJson. The full list carries no product, route or line, so
 * those stay 0; the route and line lists pass theirs in.
 */
package no.dalletro.mobileticket.data.factory;

import java.util.ArrayList;

import no.dalletro.mobileticket.data.model.BusStop;
import no.dalletro.util.RRDbHandling;

import org.json.JSONArray;
import org.json.JSONException;

public class BusStopListJsonFactory {

    public static ArrayList<BusStop> parse(String response) throws JSONException {
        return parse(new JSONArray(response), 0, 0, 0);
    }

    static ArrayList<BusStop> parse(JSONArray stopArray, int productWsId, int routeId, int lineId) throws JSONException {
        ArrayList<BusStop> stops = new ArrayList<BusStop>();
        for (int i = 0, c = stopArray.length(); i < c; i++) {
            stops.add(RRDbHandling.BusStopHandling.stopFromJson(stopArray.getJSONObject(i), productWsId, routeId, lineId));
        }
        return stops;
    }
}
