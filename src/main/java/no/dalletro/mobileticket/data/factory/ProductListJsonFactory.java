/*
 * Turns the server's JSON array of products into Product objects, each read by
 * TicketManager.productFromJson. Bad JSON is reported as DataDroid's DataException, the only
 * failure ProductListOperation passes on.
 */
package no.dalletro.mobileticket.data.factory;

import android.content.Context;

import com.foxykeep.datadroid.exception.DataException;

import java.util.ArrayList;

import no.dalletro.mobileticket.data.model.Product;
import no.dalletro.mobileticket.toolbox.TicketManager;

import org.json.JSONArray;
import org.json.JSONException;

public class ProductListJsonFactory {

    public static ArrayList<Product> parse(Context context, String response) throws DataException {
        ArrayList<Product> products = new ArrayList<Product>();
        try {
            JSONArray productArray = new JSONArray(response);
            for (int i = 0, c = productArray.length(); i < c; i++) {
                products.add(TicketManager.productFromJson(productArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
            throw new DataException();
        }
        return products;
    }
}
