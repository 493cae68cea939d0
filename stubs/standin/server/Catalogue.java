/*
 * The stand-in ticket server's catalogue, read from catalogue.json beside this class: zones, bus
 * stops, products, lines with the stops of their two routes, counties, information, the fee list
 * priced for a trip (zones travelled and payment), and vehicle positions moving along the lines.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import standin.server.TicketServer.Failure;
import standin.server.TicketServer.Reply;

final class Catalogue {
    private final JsonObject data;

    private Catalogue(JsonObject data) {
        this.data = data;
    }

    static Catalogue load() {
        InputStream in = Catalogue.class.getResourceAsStream("catalogue.json");
        if (in == null) throw new IllegalStateException("standin/server/catalogue.json is not on the class path");
        return new Catalogue(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
    }

    Reply zones() {
        return Reply.json(200, data.get("zones"));
    }

    Reply stops() {
        return Reply.json(200, data.get("stops"));
    }

    Reply products() {
        return Reply.json(200, data.get("products"));
    }

    Reply counties() {
        return Reply.json(200, data.get("counties"));
    }

    /** The items whose time is now. */
    Reply information() {
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        JsonArray current = new JsonArray();
        for (JsonElement item : data.getAsJsonArray("information")) {
            JsonObject info = item.getAsJsonObject();
            if (info.get("startDate").getAsString().compareTo(now) <= 0 && info.get("endDate").getAsString().compareTo(now) >= 0) {
                current.add(info);
            }
        }
        return Reply.json(200, current);
    }

    /** The timetable site's page (a server not had here): each line with its stops in order. */
    Reply timetable() {
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Rutetider</title></head><body>\n");
        for (JsonElement item : data.getAsJsonArray("lines")) {
            JsonObject line = item.getAsJsonObject();
            html.append("<h2>").append(line.get("name").getAsString()).append("</h2>\n<ol>\n");
            for (JsonElement id : line.getAsJsonArray("stops")) {
                html.append("<li>").append(stop(id.getAsInt()).get("name").getAsString()).append("</li>\n");
            }
            html.append("</ol>\n");
        }
        return new Reply(200, html.append("</body></html>\n").toString(), "text/html; charset=utf-8");
    }

    /** The product's lines, each with the stops of its two routes. */
    Reply lines(int productId) {
        JsonArray lines = new JsonArray();
        for (JsonElement item : data.getAsJsonArray("lines")) {
            JsonObject line = item.getAsJsonObject();
            if (!line.getAsJsonArray("products").contains(new JsonPrimitive(productId))) continue;
            JsonObject json = new JsonObject();
            json.add("id", line.get("id"));
            json.add("name", line.get("name"));
            json.add("from_route_id", line.get("from_route_id"));
            json.add("to_route_id", line.get("to_route_id"));
            JsonArray routes = new JsonArray();
            for (String key : new String[]{"from_route_id", "to_route_id"}) {
                JsonObject route = new JsonObject();
                route.add("id", line.get(key));
                route.add("stops", routeStops(line, key.equals("to_route_id")));
                routes.add(route);
            }
            json.add("routes", routes);
            lines.add(json);
        }
        return Reply.json(200, lines);
    }

    Reply routeStops(int routeId) {
        for (JsonElement item : data.getAsJsonArray("lines")) {
            JsonObject line = item.getAsJsonObject();
            if (line.get("from_route_id").getAsInt() == routeId) return Reply.json(200, routeStops(line, false));
            if (line.get("to_route_id").getAsInt() == routeId) return Reply.json(200, routeStops(line, true));
        }
        throw new Failure(404, "Not found");
    }

    /** A line's stops in order or against it, the first stop of the line (its fixed end) locked. */
    private JsonArray routeStops(JsonObject line, boolean backwards) {
        JsonArray ids = line.getAsJsonArray("stops");
        JsonArray stops = new JsonArray();
        for (int i = 0; i < ids.size(); i++) {
            int id = ids.get(backwards ? ids.size() - 1 - i : i).getAsInt();
            JsonObject stop = stop(id).deepCopy();
            stop.addProperty("sort_order", i);
            if (id == ids.get(0).getAsInt()) stop.addProperty("special", "LOCKED");
            stops.add(stop);
        }
        return stops;
    }

    /**
     * The product's fees priced for the trip: zones from zone_1/zone_2, or from the zones of
     * stop_1/stop_2; prices in hundredths for the payment named, or else the user's own, which
     * comes back as the channel.
     */
    Reply fees(Map<String, String> params, String userPayment) {
        String special = params.get("special"), payment = payment(params.get("payment"), userPayment);
        if (special != null && !special.isEmpty() && !special.equals("null") && feeByCode(special) == null) {
            throw new Failure(400, "no valid special fee found");
        }
        int product = number(params.get("product"));
        int zones = zoneCount(zone(params, "zone_1", "stop_1"), zone(params, "zone_2", "stop_2"));
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        JsonArray fees = new JsonArray();
        for (JsonElement item : data.getAsJsonArray("fees")) {
            JsonObject fee = item.getAsJsonObject();
            if (!appliesTo(fee, product)) continue;
            JsonObject json = new JsonObject();
            for (String key : new String[]{"fee_id", "fee_type_id", "name", "fee_type_description"}) {
                json.add(key, fee.get(key));
            }
            json.addProperty("price", unitPrice(fee, "", zones, false));
            json.addProperty("sms_price", unitPrice(fee, "sms", zones, false));
            json.addProperty("price_roundtrip", unitPrice(fee, payment, zones, true));
            json.addProperty("now", now);
            json.addProperty("channel", payment);
            fees.add(json);
        }
        return Reply.json(200, fees);
    }

    /** One vehicle per line, standing at the stop its route has reached this minute (three minutes a stop). */
    Reply vehicles() {
        String time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
        long leg = System.currentTimeMillis() / 180000;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<VehiclePositions>\n");
        for (JsonElement item : data.getAsJsonArray("lines")) {
            JsonObject line = item.getAsJsonObject();
            JsonArray ids = line.getAsJsonArray("stops");
            JsonObject stop = stop(ids.get((int) (leg % ids.size())).getAsInt());
            xml.append("<Vehicle><VehicleId>").append(line.get("id").getAsInt() * 100 + 1)
                    .append("</VehicleId><Latitude>").append(stop.get("latitude").getAsDouble())
                    .append("</Latitude><Longitude>").append(stop.get("longitude").getAsDouble())
                    .append("</Longitude><Time>").append(time).append("</Time></Vehicle>\n");
        }
        return new Reply(200, xml.append("</VehiclePositions>\n").toString(), "text/xml; charset=utf-8");
    }

    JsonObject product(int id) {
        return byKey("products", "id", id);
    }

    JsonObject fee(int id) {
        return byKey("fees", "fee_id", id);
    }

    JsonObject stop(int id) {
        return byKey("stops", "id", id);
    }

    JsonObject feeByCode(String code) {
        for (JsonElement item : data.getAsJsonArray("fees")) {
            if (item.getAsJsonObject().get("name").getAsString().equals(code)) return item.getAsJsonObject();
        }
        return null;
    }

    boolean appliesTo(JsonObject fee, int productId) {
        return fee.getAsJsonArray("products").contains(new JsonPrimitive(productId));
    }

    /** The zone given, or else the zone of the stop given; 0 when neither is. */
    int zone(int zone, int stopId) {
        JsonObject stop = zone == 0 ? stop(stopId) : null;
        return stop != null ? stop.get("zone_id").getAsInt() : zone;
    }

    /** One zone within a zone (or with no zone given), two from one zone to another. */
    int zoneCount(int from, int to) {
        return from == 0 || to == 0 || from == to ? 1 : 2;
    }

    /** The payment a request names, or else the user's own; the app names none as "null". */
    static String payment(String named, String own) {
        return named == null || named.isEmpty() || named.equals("null") ? own : named;
    }

    /** A fee's price in hundredths for the payment, each zone past the first adding zone_step_percent. */
    int unitPrice(JsonObject fee, String payment, int zones, boolean roundtrip) {
        int price = fee.get(roundtrip ? "price_roundtrip" : "sms".equals(payment) ? "sms_price" : "price").getAsInt();
        return price * (100 + data.get("zone_step_percent").getAsInt() * (zones - 1)) / 100;
    }

    int vatPercent() {
        return data.get("vat_percent").getAsInt();
    }

    static int number(String text) {
        try {
            return text == null ? 0 : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private int zone(Map<String, String> params, String zoneKey, String stopKey) {
        return zone(number(params.get(zoneKey)), number(params.get(stopKey)));
    }

    private JsonObject byKey(String list, String key, int id) {
        for (JsonElement item : data.getAsJsonArray(list)) {
            if (item.getAsJsonObject().get(key).getAsInt() == id) return item.getAsJsonObject();
        }
        return null;
    }
}
