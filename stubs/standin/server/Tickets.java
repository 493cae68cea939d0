/*
 * The stand-in ticket server's tickets: bought for a user and a device (priced from the catalogue,
 * paid through billing), listed by device hash with the state each is in (0 valid, 1 active,
 * 2 expired), and activated. Each ticket goes out with its payload encrypted for the device key the
 * app sent and signed with this server's key, which goes along as public_key (see Crypto).
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.server.TicketServer.Failure;
import standin.server.TicketServer.Reply;

final class Tickets {
    private static final String TRANSACTION_FAILED = "Error: Unable to register transaction";
    private static final String[] DAY_COLOURS = {"#FF2E7D32", "#FF1565C0", "#FFC62828", "#FFF9A825", "#FF6A1B9A", "#FF00838F", "#FFD84315"};

    private static final class Ticket {
        int id;
        Users.User owner;
        String deviceHash;
        String clientHash;
        long creation;
        long activation;
        JsonObject product;
        int lineId, routeId, fromZone, toZone, fromStop, toStop, roundtrip, price;
        long counter;
        JsonArray orderLines = new JsonArray();
    }

    private final Catalogue catalogue;
    private final KeyPair signingKey;
    private final List<Ticket> tickets = new ArrayList<Ticket>();

    Tickets(Catalogue catalogue, KeyPair signingKey) {
        this.catalogue = catalogue;
        this.signingKey = signingKey;
    }

    /** The form of a purchase: public_key, device_hash, payment and the ticket's JSON. */
    Reply buy(Users.User user, Map<String, String> params, Billing billing) {
        String deviceHash = params.get("device_hash");
        if (deviceHash == null || deviceHash.isEmpty()) throw new Failure(400, "unknown device");
        PublicKey deviceKey = deviceKey(params.get("public_key"));
        JsonObject order;
        try {
            order = JsonParser.parseString(params.get("ticket")).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Failure(400, TRANSACTION_FAILED);
        }
        String payment = Catalogue.payment(params.get("payment"), user.payment);
        if (payment.equals("payex") && user.canCard == 0) throw new Failure(406, "Payment type not available");
        Ticket ticket = new Ticket();
        ticket.product = catalogue.product(number(order, "product_id"));
        if (ticket.product == null) throw new Failure(400, TRANSACTION_FAILED);
        ticket.lineId = number(order, "line_id");
        ticket.routeId = number(order, "route_id");
        ticket.roundtrip = number(order, "roundtrip");
        ticket.fromStop = number(order, "from_bus_stop_id");
        ticket.toStop = number(order, "to_bus_stop_id");
        ticket.fromZone = catalogue.zone(number(order, "from_zone_id"), ticket.fromStop);
        ticket.toZone = catalogue.zone(number(order, "to_zone_id"), ticket.toStop);
        int zones = catalogue.zoneCount(ticket.fromZone, ticket.toZone);
        JsonArray lines = order.has("ticket_order_lines") ? order.getAsJsonArray("ticket_order_lines") : new JsonArray();
        for (JsonElement item : lines) {
            JsonObject fee = catalogue.fee(number(item.getAsJsonObject(), "fee_id"));
            int count = number(item.getAsJsonObject(), "count");
            if (fee == null || !catalogue.appliesTo(fee, ticket.product.get("id").getAsInt()) || count <= 0) {
                throw new Failure(400, TRANSACTION_FAILED);
            }
            int unitPrice = catalogue.unitPrice(fee, payment, zones, ticket.roundtrip == 1);
            JsonObject line = new JsonObject();
            line.addProperty("id", String.valueOf(ticket.orderLines.size() + 1));
            line.addProperty("fee_id", fee.get("fee_id").getAsString());
            line.addProperty("count", String.valueOf(count));
            line.addProperty("price", String.valueOf(unitPrice));
            line.add("name", fee.get("name"));
            ticket.orderLines.add(line);
            ticket.price += unitPrice * count;
        }
        if (ticket.orderLines.size() == 0) throw new Failure(400, TRANSACTION_FAILED);
        if (!billing.charge(user.phone, payment, ticket.price)) throw new Failure(402, "Error: Sale process did not succeed");
        ticket.id = tickets.size() + 1;
        ticket.owner = user;
        ticket.deviceHash = deviceHash;
        ticket.clientHash = order.has("hash") ? order.get("hash").getAsString() : "";
        ticket.creation = System.currentTimeMillis();
        tickets.add(ticket);
        return Reply.json(201, toJson(ticket, deviceKey));
    }

    /** The user's tickets bought on this device, each with its state, for the device key given. */
    Reply list(Users.User user, String deviceHash, String publicKey) {
        PublicKey deviceKey = deviceKey(publicKey);
        JsonArray list = new JsonArray();
        for (Ticket ticket : tickets) {
            if (ticket.owner != user || !ticket.deviceHash.equals(deviceHash)) continue;
            JsonObject json = toJson(ticket, deviceKey);
            json.addProperty("state", state(ticket));
            list.add(json);
        }
        return Reply.json(200, list);
    }

    /** The form of an activation: device_hash and the activation time (yyyy-MM-dd HH:mm:ss). */
    Reply activate(Users.User user, int id, Map<String, String> params) {
        Ticket ticket = id > 0 && id <= tickets.size() ? tickets.get(id - 1) : null;
        if (ticket == null || ticket.owner != user) throw new Failure(404, "Not found");
        if (!ticket.deviceHash.equals(params.get("device_hash"))) throw new Failure(400, "unknown device");
        if (ticket.activation != 0) throw new Failure(409, "already activated");
        long activation;
        try {
            activation = format("yyyy-MM-dd kk:mm:ss").parse(String.valueOf(params.get("activation"))).getTime();
        } catch (ParseException e) {
            throw new Failure(400, "invalid activation");
        }
        if (state(ticket) == 2 || activation < ticket.creation - 60000) throw new Failure(400, "invalid activation");
        ticket.activation = activation;
        ticket.counter++;
        return Reply.word(200, "activated");
    }

    private int state(Ticket ticket) {
        long now = System.currentTimeMillis();
        if (ticket.activation == 0) return now > ticket.creation + seconds(ticket, "valid") * 1000L ? 2 : 0;
        return now > ticket.activation + seconds(ticket, "active") * 1000L ? 2 : 1;
    }

    /**
     * The ticket's JSON as the app reads it. hash is the signature over id, creation, user_id,
     * price, to and from zone, to and from stop, each order line's id, fee_id, count and price, and
     * the payload, in that order, joined without separators.
     */
    private JsonObject toJson(Ticket ticket, PublicKey deviceKey) {
        SimpleDateFormat seconds = format("yyyy-MM-dd HH:mm:ss");
        JsonObject json = new JsonObject();
        json.addProperty("id", ticket.id);
        json.addProperty("creation", seconds.format(ticket.creation));
        json.addProperty("user_id", ticket.owner.id);
        json.addProperty("activation", ticket.activation == 0 ? "" : seconds.format(ticket.activation));
        json.addProperty("valid", seconds(ticket, "valid"));
        json.addProperty("active", seconds(ticket, "active"));
        json.addProperty("device_hash", ticket.deviceHash);
        json.addProperty("price", ticket.price);
        json.addProperty("tax", catalogue.vatPercent());
        json.addProperty("from_zone_id", ticket.fromZone);
        json.addProperty("to_zone_id", ticket.toZone);
        json.addProperty("from_bus_stop_id", ticket.fromStop);
        json.addProperty("to_bus_stop_id", ticket.toStop);
        json.add("ticket_order_lines", ticket.orderLines);
        json.add("product_id", ticket.product.get("id"));
        json.add("type_code", ticket.product.get("type_code"));
        json.addProperty("line_id", ticket.lineId);
        json.addProperty("route_id", ticket.routeId);
        json.addProperty("roundtrip", ticket.roundtrip);
        json.addProperty("counter", ticket.counter);
        json.addProperty("active_expiration_time", ticket.activation == 0 ? "null"
                : seconds.format(ticket.activation + seconds(ticket, "active") * 1000L));
        StringBuilder signed = new StringBuilder();
        signed.append(ticket.id).append(json.get("creation").getAsString()).append(ticket.owner.id).append(ticket.price)
                .append(ticket.toZone).append(ticket.fromZone).append(ticket.toStop).append(ticket.fromStop);
        for (JsonElement item : ticket.orderLines) {
            JsonObject line = item.getAsJsonObject();
            signed.append(line.get("id").getAsString()).append(line.get("fee_id").getAsString())
                    .append(line.get("count").getAsString()).append(line.get("price").getAsString());
        }
        try {
            String payload = Crypto.payload(payload(ticket, json), deviceKey, ticket.deviceHash);
            json.addProperty("payload", payload);
            json.addProperty("hash", Crypto.sign(signed.append(payload).toString().trim(), signingKey.getPrivate()));
        } catch (GeneralSecurityException e) {
            throw new Failure(400, TRANSACTION_FAILED);
        }
        json.addProperty("public_key", Base64.getEncoder().encodeToString(signingKey.getPublic().getEncoded()));
        return json;
    }

    /** What the app shows and checks: validity, creation, expiry and a control colour for each day of use. */
    private String payload(Ticket ticket, JsonObject json) {
        SimpleDateFormat minutes = format("yyyy-MM-dd HH:mm");
        JsonObject payload = new JsonObject();
        payload.add("active", json.get("active"));
        payload.add("valid", json.get("valid"));
        payload.addProperty("creation", minutes.format(ticket.creation));
        payload.addProperty("hash", ticket.clientHash);
        payload.add("active_expiration_time", json.get("active_expiration_time"));
        long end = ticket.activation != 0 ? ticket.activation + seconds(ticket, "active") * 1000L
                : ticket.creation + (seconds(ticket, "valid") + seconds(ticket, "active")) * 1000L;
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(ticket.creation);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        JsonArray colours = new JsonArray();
        for (int i = 0; i < 62 && day.getTimeInMillis() < end; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
            JsonObject colour = new JsonObject();
            colour.addProperty("date", minutes.format(day.getTime()));
            colour.addProperty("hex", DAY_COLOURS[day.get(Calendar.DAY_OF_YEAR) % DAY_COLOURS.length]);
            colour.addProperty("valid", 86400);
            colours.add(colour);
        }
        payload.add("colors", colours);
        return payload.toString();
    }

    private static PublicKey deviceKey(String publicKey) {
        try {
            return Crypto.publicKey(String.valueOf(publicKey));
        } catch (GeneralSecurityException e) {
            throw new Failure(400, "unknown device");
        }
    }

    private static int seconds(Ticket ticket, String key) {
        return ticket.product.get(key).getAsInt();
    }

    private static int number(JsonObject json, String key) {
        try {
            return json.has(key) ? json.get(key).getAsInt() : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static SimpleDateFormat format(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US);
    }
}
