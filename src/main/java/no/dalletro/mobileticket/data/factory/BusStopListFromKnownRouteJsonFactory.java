/*
 * Turns the JSON array of one route's bus stops into BusStop objects tagged with that route.
 */
package no.dalletro.mobileticket.data.factory;

import android.content.Context;

import java.util.ArrayList;

import no.dalletro.mobileticket.data.model.BusStop;

import org.json.JSONArray;
import org.json.JSONException;

public class BusStopListFromKnownRouteJsonFactory {

    public static ArrayList<BusStop> parseKnownRoute(String response, int routeId, Context context) throws JSONException {
        return BusStopListJsonFactory.parse(new JSONArray(response), 0, routeId, 0);
    }
}
