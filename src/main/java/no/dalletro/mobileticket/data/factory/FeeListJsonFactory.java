/*
 * Turns a JSON array of fees into Fee objects tagged with the route, line and product they were
 * asked for (sortIndex, offset and multiplier, the columns the fee queries read); the name (adult,
 * child, ...) is the fee's code and its detail, the key of Fee.names and the fee descriptions. Two
 * inputs share the keys fee_id, name, count and price: the server's fee list (fromServer),
 * which adds sms_price, price_roundtrip, fee_type_id, now (the server's time) and channel (the
 * payment the prices are for), and a ticket's order lines, whose price is the price paid.
 */
package no.dalletro.mobileticket.data.factory;

import java.util.ArrayList;

import no.dalletro.mobileticket.data.model.Fee;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeeListJsonFactory {

    public static ArrayList<Fee> parse(String response, boolean fromServer, int routeId, int lineId, int productId) throws JSONException {
        ArrayList<Fee> fees = new ArrayList<Fee>();
        JSONArray feeArray = new JSONArray(response);
        for (int i = 0, c = feeArray.length(); i < c; i++) {
            JSONObject feeJson = feeArray.getJSONObject(i);
            Fee fee = new Fee();
            fee.feeId = feeJson.getInt("fee_id");
            fee.code = feeJson.optString("name");
            fee.count = feeJson.optInt("count");
            fee.detail = fee.code;
            fee.productId = productId;
            fee.sortIndex = routeId;
            fee.offset = lineId;
            fee.multiplier = productId;
            if (fromServer) {
                fee.defaultPrice = feeJson.getInt("price");
                fee.smsPrice = feeJson.optInt("sms_price", fee.defaultPrice);
                fee.discountPrice = feeJson.optInt("price_roundtrip");
                fee.sortOrder = feeJson.optInt("fee_type_id");
                fee.label = feeJson.optString("now");
                fee.channel = feeJson.optString("channel");
                // fills cachedPrice with the price of the channel
                fee.calculateAmount(false);
            } else {
                fee.cachedPrice = feeJson.optInt("price");
            }
            fees.add(fee);
        }
        return fees;
    }
}
