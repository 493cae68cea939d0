/*
 * Fetches the fees for one journey and replaces the fee table with them. It builds a GET query
 * from request extras plus the stored user's special value, and sends it with DataDroid's
 * NetworkConnection. The body is parsed together with the route, line and product ids, and the
 * whole fee table is replaced by the result. Connection failures propagate as ConnectionException;
 * parse failures become a CustomRequestException.
 */
package no.dalletro.mobileticket.data.operation;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.network.NetworkConnection;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.util.ArrayList;
import java.util.HashMap;

import no.dalletro.mobileticket.config.SharedPrefsConfig;
import no.dalletro.mobileticket.config.WebServiceConfig;
import no.dalletro.mobileticket.data.factory.FeeListJsonFactory;
import no.dalletro.mobileticket.data.model.Fee;
import no.dalletro.mobileticket.data.provider.MobileTicketContent;
import no.dalletro.util.RRDbHandling;

import org.json.JSONException;

public class FeeListOperation implements RequestService.Operation{

	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, CustomRequestException {
		// The special value is read from the saved user in settings and sent as the "special"
		// parameter.
		String special = new SharedPrefsConfig(context).getUser().special;
        HashMap<String, String> params = new HashMap<String, String>();
        int productId = request.getInt("chosen_product_id");
        // The line comes as text from most screens and as a number from the search screen.
        String lineText = request.getString("line");
        int line = lineText != null ? Integer.parseInt(lineText) : request.getInt("line");
        int routeId = request.getInt("fee_list_route_id");
        params.put("product", String.valueOf(productId));
        params.put("line", String.valueOf(line));
        params.put("route", String.valueOf(routeId));
        // Both stop pairs and zone pairs are always sent. The zone extras use longer key names
        // than the stop extras, so callers must use these exact keys.
        params.put("stop_1", String.valueOf(request.getInt("fee_list_stop_1")));
        params.put("stop_2", String.valueOf(request.getInt("fee_list_stop_2")));
        params.put("zone_1", String.valueOf(request.getInt("no.dalletro.mobileticket.AKT.fee_list_zone_1")));
        params.put("zone_2", String.valueOf(request.getInt("no.dalletro.mobileticket.AKT.fee_list_zone_2")));
        params.put("special", String.valueOf(special));
        // The payment value is passed through as the request string, unlike the other values,
        // which are converted from ints.
        params.put("payment", request.getString("no.dalletro.mobileticket.AKT.payment"));
        
        final String urlString = WebServiceConfig.FEE_API_URL;
        final NetworkConnection networkConnection = new NetworkConnection(context, urlString);
        networkConnection.setMethod(NetworkConnection.Method.GET);
        networkConnection.setParameters(params);
        NetworkConnection.ConnectionResult result = null;
        Log.d("FeeListOperation", "url = " + urlString + params.toString());
        // Runs outside the try, so a ConnectionException propagates before the fee table is
        // touched.
        result = networkConnection.execute();

        try {
        	// A null result skips the whole update and leaves the previous fees in place.
        	if(result!=null){
	            Log.d("TicketTypeListOperation", "result = " + result.body);
	            ArrayList<Fee> feeList = FeeListJsonFactory.parse(result.body, true, routeId, line, productId);
				// The delete follows a successful parse and has no selection, so fees for every
				// product and route are cleared, not only this query's.
				context.getContentResolver().delete(MobileTicketContent.DBfee_type.CONTENT_URI, null,null);
				int numFees = feeList.size();
				if(feeList != null && numFees > 0){
					ContentValues[] fees = new ContentValues[numFees];
					for(int i = 0; i < numFees; i++){
						// Each fee becomes one row through RRDbHandling's fee mapping before the
						// single bulk insert.
						fees[i] = RRDbHandling.FeeTypeHandling.feeToValues(feeList.get(i));
					}
					context.getContentResolver().bulkInsert(MobileTicketContent.DBfee_type.CONTENT_URI, fees);
				}
        	}
        } catch (JSONException e) {
            throw new CustomRequestException("fee list could not parse json",e){
				private static final long serialVersionUID = 4597400222291347600L;
            };
        }


        return null;
	}

}
