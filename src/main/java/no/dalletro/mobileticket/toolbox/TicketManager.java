/*
 * Holds the ticket, product and fee list being worked on in a process-wide singleton backed by a
 * private shared preferences file. load parses a JSON document with "ticket", "product" and "fee"
 * sections from a given preference key into the fields. save writes them back using the same
 * snake_case keys. saveFavorite instead dumps public fields by reflection under a fixed favorite
 * key. Both save methods clear the singleton afterwards, so the next getInstance starts empty. The
 * static helpers build a Product from JSON, serialize any object's public fields, and query the
 * content provider for the single-ticket product.
 */
package no.dalletro.mobileticket.toolbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import no.dalletro.mobileticket.config.AppConfig;
import no.dalletro.mobileticket.data.model.Fee;
import no.dalletro.mobileticket.data.model.Product;
import no.dalletro.mobileticket.data.model.Ticket;
import no.dalletro.mobileticket.data.model.TicketDataContainer;
import no.dalletro.mobileticket.data.provider.MobileTicketContent;
import no.dalletro.mobileticket.data.provider.util.ProviderCriteria;
import no.dalletro.util.RRDbHandling;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketManager {

    private static TicketManager instance;

    private Product product = null;
    private Ticket ticket = null;
    private ArrayList<Fee> fees = null;
    private SharedPreferences preferences = null;

    public TicketManager(SharedPreferences sharedPrefs) {
        preferences = sharedPrefs;
    }

    public static synchronized TicketManager getInstance(Context context) {
        if (instance == null) {
            // Only the context passed on the first call is used to open preferences. Later
            // contexts are ignored until reset clears the instance.
            instance = new TicketManager(getPreferences(context));
        }
        return instance;
    }

    public void reset() {
        // Only the static reference is cleared. Callers still holding this object keep its fields,
        // while the next getInstance builds a fresh manager with null ticket, product and fees.
        instance = null;
    }

    private static SharedPreferences getPreferences(Context context) {
        // This is the same file name BackupManager registers with its
        // SharedPreferencesBackupHelper, so saved tickets are part of the app backup.
        return context.getSharedPreferences("no.dalletro.mobileticket.AKT.config.sharedprefs", Context.MODE_PRIVATE);
    }

    /** Reads a product from the keys that save writes; the server's product list uses the same keys. */
    public static Product productFromJson(JSONObject productJSON) {
        Product product = new Product();
        // optInt and optString give 0 and "" for missing keys, so an absent field never throws
        // here.
        product.wsId = productJSON.optInt("id");
        product.modified = productJSON.optString("modified");
        product.wsProductTypeId = productJSON.optInt("product_type_id");
        product.typeCode = productJSON.optString("type_code");
        product.wsTopologyId = productJSON.optInt("topology_id");
        product.topologyName = productJSON.optString("topology_name");
        product.topologyType = productJSON.optString("topology_type");
        product.imageUri = productJSON.optString("image_url");
        product.returnTicket= productJSON.optInt("return_ticket");
        return product;
    }

    public synchronized void load(String prefName) {
        try {
            String jsonString = preferences.getString(prefName, "");
            // A missing or empty preference leaves all fields as they were.
            if (!TextUtils.isEmpty(jsonString)) {

                JSONObject jsonObject = new JSONObject(jsonString);
                // The section names are the lowercased class names "ticket", "product" and "fee".
                // All three are fetched before any field is assigned, so a document lacking a
                // section throws here and leaves the previous state untouched.
                JSONObject ticketJSON = jsonObject.getJSONObject(Ticket.class.getSimpleName().toLowerCase(Locale.getDefault()));
                JSONObject productJSON = jsonObject.getJSONObject(Product.class.getSimpleName().toLowerCase(Locale.getDefault()));
                JSONArray feesJSON = jsonObject.getJSONArray(Fee.class.getSimpleName().toLowerCase(Locale.getDefault()));

                //Ticket
                ticket = new Ticket();
                ticket.fromZoneId = ticketJSON.optInt("from_zone_id");
                ticket.toZoneId = ticketJSON.optInt("to_zone_id");
                ticket.fromBusStopWsId = ticketJSON.optInt("from_bus_stop_id");
                ticket.toBusStopWsId = ticketJSON.optInt("to_bus_stop_id");
                ticket.fromBusStopName = ticketJSON.optString("from_bus_stop_name");
                ticket.toBusStopName = ticketJSON.optString("to_bus_stop_name");
                ticket.productId = ticketJSON.optInt("product_id");
                ticket.typeCode = ticketJSON.optString("type_code");
                // This writes through the static instance, so load relies on getInstance having
                // been called. When this object is the singleton, it just reassigns the same
                // field.
                instance.setTicket(ticket);


                //Product
                product = productFromJson(productJSON);
                instance.setProduct(product);


                //Fees
                fees = new ArrayList<Fee>();
                for (int i = 0; i < feesJSON.length(); i++) {
                    JSONObject feaJSON = feesJSON.getJSONObject(i);

                    Fee fea = new Fee();
                    fea.feeId = feaJSON.optInt("fee_id");
                    fea.productId = feaJSON.optInt("ticket_id");
                    fea.code = feaJSON.optString("name");
                    fea.count = feaJSON.optInt("count");
                    fea.detail = feaJSON.optString("fee_type_description", "");
                    // A fee without list_position gets its array index as status. For example, the
                    // third fee saved without that key loads with status 2.
                    fea.status = feaJSON.optInt("list_position", i);
                    fea.multiplier = feaJSON.optInt("product_ws_id");
                    fea.offset = feaJSON.optInt("line_ws_id");
                    fea.sortIndex = feaJSON.optInt("route_ws_id");

                    fees.add(fea);
                }
                instance.setFees(fees);
            }
        } catch (JSONException e) {
            // Parse errors are printed only in debug builds, and no exception reaches the caller.
            if (AppConfig.isDebug()) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void save(String prefName) {
        try {
            JSONObject jsonObject = new JSONObject();

            //Ticket
            JSONObject ticketJSON = new JSONObject();
            // ticket, fees and product must all be set before saving. putOpt skips null values, so
            // a null name is left out and later loads back as "" through optString.
            ticketJSON.putOpt("from_zone_id", ticket.fromZoneId);
            ticketJSON.putOpt("to_zone_id", ticket.toZoneId);
            ticketJSON.putOpt("from_bus_stop_id", ticket.fromBusStopWsId);
            ticketJSON.putOpt("to_bus_stop_id", ticket.toBusStopWsId);
            ticketJSON.putOpt("from_bus_stop_name", ticket.fromBusStopName);
            ticketJSON.putOpt("to_bus_stop_name", ticket.toBusStopName);
            ticketJSON.putOpt("product_id", ticket.productId);
            ticketJSON.putOpt("type_code", ticket.typeCode);
            jsonObject.putOpt(Ticket.class.getSimpleName().toLowerCase(Locale.getDefault()), ticketJSON);


            //Fee
            JSONArray feesJSON = new JSONArray();
            for (int i = 0; i < fees.size(); i++) {
                Fee fee = fees.get(i);

                JSONObject jsonFee = new JSONObject();
                jsonFee.putOpt("fee_id", fee.feeId);
                jsonFee.putOpt("ticket_id", fee.productId);
                jsonFee.putOpt("name", fee.code);
                jsonFee.putOpt("count", fee.count);
                jsonFee.putOpt("fee_type_description", fee.detail);
                jsonFee.putOpt("list_position", fee.status);
                jsonFee.putOpt("product_ws_id", fee.multiplier);
                jsonFee.putOpt("line_ws_id", fee.offset);
                jsonFee.putOpt("route_ws_id", fee.sortIndex);

                feesJSON.put(jsonFee);
            }
            jsonObject.putOpt(Fee.class.getSimpleName().toLowerCase(Locale.getDefault()), feesJSON);


            //Product
            JSONObject productJSON = new JSONObject();
            productJSON.putOpt("id", product.wsId);
            productJSON.putOpt("modified", product.modified);
            productJSON.putOpt("product_type_id", product.wsProductTypeId);
            productJSON.putOpt("type_code", product.typeCode);
            productJSON.putOpt("topology_id", product.wsTopologyId);
            productJSON.putOpt("topology_name", product.topologyName);
            productJSON.putOpt("topology_type", product.topologyType);
            productJSON.putOpt("image_url", product.imageUri);
            productJSON.putOpt("return_ticket", product.returnTicket);
            jsonObject.putOpt(Product.class.getSimpleName().toLowerCase(Locale.getDefault()), productJSON);


            //Save
            preferences.edit().putString(prefName, jsonObject.toString()).commit();

            // After the commit the singleton is dropped, so callers must load again to see this
            // ticket through getInstance.
            instance.reset();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public synchronized void saveFavorite(Context context, TicketManager ticketManager) {
        try {

            /* Saves each object with all its public fields into a JSONObject */
            JSONObject jsonContainer = new JSONObject();

            //Ticket
            jsonContainer.putOpt(Ticket.class.getSimpleName().toLowerCase(Locale.getDefault()), toJsonObject(ticket));



            //Fee
            JSONArray feesJSON = new JSONArray();
            // Each fee goes through toJsonObject, so its keys are Java field names rather than the
            // snake_case keys that save writes and load reads.
            for(Fee fee : fees) {
                feesJSON.put(toJsonObject(fee));
            }
            jsonContainer.putOpt(Fee.class.getSimpleName().toLowerCase(Locale.getDefault()), feesJSON);



            //Product
            jsonContainer.putOpt(Product.class.getSimpleName().toLowerCase(Locale.getDefault()), toJsonObject(product));



            //Save
            SharedPreferences saveMyPref = getPreferences(context);
            // The favorite is kept under one fixed key in the same preferences file, so each call
            // overwrites the previous favorite.
            saveMyPref.edit().putString("no.dalletro.mobileticket.AKTsp.favorite_ticket", jsonContainer.toString()).commit();

            instance.reset();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Product getProduct() {
        return product;
    }

    public Ticket getTicket() {
        return ticket;
    }

    public ArrayList<Fee> getFees() {
        return fees;
    }

    public void setProduct(Product prdct) {
        product = prdct;
    }

    public void setTicket(Ticket tcket) {
        ticket = tcket;
    }

    public void setFees(ArrayList<Fee> fs) {
        fees = fs;
    }

    /**
     * Only the ticket and fee list are copied, and the container shares the same objects and list
     * rather than copies.
     */
    public TicketDataContainer toDataContainer(){
        TicketDataContainer td = new TicketDataContainer();
        td.ticket = getTicket();
        td.fees = getFees();

        return td;
    }

    public static JSONObject toJsonObject(Object object) throws IllegalAccessException, JSONException {
        JSONObject jsonObject = new JSONObject();

        // getFields returns public fields only, including inherited public ones. Private and
        // protected state is never serialized.
        for(Field field : object.getClass().getFields()) {
            Object val = field.get(object);
            if(val != null) {
                // Field.get boxes primitive fields, so int, long, double, float and boolean fields
                // pass this check as their wrapper types.
                if(val instanceof Double || val instanceof Integer || val instanceof String || val instanceof Boolean || val instanceof Long || val instanceof Float) {
                    Log.d("JSON_LOOP VAR", field.getName() + ":" + val.toString());
                    jsonObject.put(field.getName(),val);
                } else {
                    // A Date is written as text in "yyyy-MM-dd HH:mm:ss" using the default locale.
                    // Any other non-null type, such as a list or nested object, is skipped without
                    // error.
                    if(val instanceof Date) {
                        Log.d("JSON_LOOP DATE", field.getName() + ":" + val.toString());
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        jsonObject.put(field.getName(), sdf.format((Date)val));
                    }
                }
            }
        }

        return jsonObject;
    }

    /**
     * Fetch single ticket type / product.
     *
     * @param context
     * @return Product
     */
    public static Product loadSingleTicketProduct(Context context) {
        //Get Product Type for single ticket
        ProviderCriteria criteria = new ProviderCriteria();
        // Selects the product row whose type code is "single_ticket".
        criteria.whereEquals(MobileTicketContent.DBproduct.Columns.TYPE_CODE, "single_ticket");

        Cursor c = context.getContentResolver().query(MobileTicketContent.DBproduct.CONTENT_URI, MobileTicketContent.DBproduct.DEFAULT_PROJECTION, criteria.getSelection(), criteria.getSelectionArgs(), null);
        Product prod = RRDbHandling.ProductHandling.cursorToProduct(c);
        if (prod != null) {
            // The topology type is forced to "stop_stop" whether the product came from the
            // database or was built below.
            prod.topologyType = "stop_stop";
            c.close();

        } else {
            prod = new Product();
            prod.topologyType = "stop_stop";
            // The fallback takes its wsId from AppConfig.defaultTicketType only while wsId is
            // still 0.
            if (prod.wsId == 0) {
                prod.wsId = Integer.valueOf(AppConfig.defaultTicketType);
            }
        }

        // In the fallback branch the cursor was not closed above, so it is closed here. The null
        // check covers a query that returned no cursor.
        if (c != null && !c.isClosed()) {
            c.close();
        }

        return prod;
    }
}
