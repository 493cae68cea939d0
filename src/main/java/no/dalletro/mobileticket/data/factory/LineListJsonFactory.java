/*
 * Turns the JSON array of one product's lines into Line objects. A line has its two directions
 * (from_route_id, to_route_id) and, for stop_stop products, "routes": [{"id": route, "stops": [...]}]
 * whose stops are read with the route, line and product they belong to.
 */
package no.dalletro.mobileticket.data.factory;

import java.util.ArrayList;

import no.dalletro.mobileticket.data.model.BusStop;
import no.dalletro.mobileticket.data.model.Line;
import no.dalletro.mobileticket.data.model.Product;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LineListJsonFactory {

    public static ArrayList<Line> parse(String response, int productId, String topologyType) throws JSONException {
        ArrayList<Line> lines = new ArrayList<Line>();
        JSONArray lineArray = new JSONArray(response);
        for (int i = 0, c = lineArray.length(); i < c; i++) {
            JSONObject lineJson = lineArray.getJSONObject(i);
            Line line = new Line();
            line.lineId = lineJson.getInt("id");
            line.name = lineJson.getString("name");
            line.fromRouteId = lineJson.optInt("from_route_id");
            line.toRouteId = lineJson.optInt("to_route_id");
            line.product = productId;
            line.stops = new ArrayList<BusStop>();
            JSONArray routes = lineJson.optJSONArray("routes");
            if (Product.TOPOLOGY_STOP_STOP.equals(topologyType) && routes != null) {
                for (int r = 0; r < routes.length(); r++) {
                    JSONObject route = routes.getJSONObject(r);
                    line.stops.addAll(BusStopListJsonFactory.parse(route.getJSONArray("stops"), productId, route.getInt("id"), line.lineId));
                }
            }
            lines.add(line);
        }
        return lines;
    }
}
