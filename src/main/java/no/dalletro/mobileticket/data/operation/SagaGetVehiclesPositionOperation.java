/*
 * Creates vehicle position data by sending a POST with customer id, user name and password taken
 * from the request to the web service's vehicles endpoint. The XML reply is parsed into Vehicle
 * objects by SagaVehiclesXmlFactory, and the list is returned in a Bundle under the saga result
 * key. Network failures leave the method as ConnectionException from NetworkConnection, while
 * parse failures are only logged.
 */
package no.dalletro.mobileticket.data.operation;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.network.NetworkConnection;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;

import no.dalletro.mobileticket.config.WebServiceConfig;
import no.dalletro.mobileticket.data.factory.SagaVehiclesXmlFactory;
import no.dalletro.mobileticket.data.model.Vehicle;

import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

public class SagaGetVehiclesPositionOperation implements RequestService.Operation {

	//logging
	String logTag = SagaGetVehiclesPositionOperation.class.getSimpleName();

	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException {
		ArrayList<Vehicle> result = null;

		Bundle b = new Bundle();

		// The three form fields come from request extras, and a missing extra gives a field with a
		// null value.
		BasicNameValuePair nvpCustomer = new BasicNameValuePair("CustomerId", request.getString("no.dalletro.mobileticket.extras.saga_customer_id"));
		BasicNameValuePair nvpUsername = new BasicNameValuePair("UserName", request.getString("no.dalletro.mobileticket.extras.saga_username"));
		BasicNameValuePair nvpPwd = new BasicNameValuePair("Password", request.getString("no.dalletro.mobileticket.extras.saga_password"));

		ArrayList<BasicNameValuePair> nvpPostValues = new ArrayList<BasicNameValuePair>();
		nvpPostValues.add(nvpCustomer);
		nvpPostValues.add(nvpUsername);
		nvpPostValues.add(nvpPwd);

		// The endpoint is BASE_URL with "vehicles" appended, so BASE_URL is expected to end with a
		// path separator.
		String urlString = WebServiceConfig.BASE_URL + "vehicles";
		Log.d("GetVehiclesPosition", "url = " + urlString);

		NetworkConnection networkConnection = new NetworkConnection(context, urlString);
		networkConnection.setMethod(NetworkConnection.Method.POST);
		networkConnection.setParameters(nvpPostValues);

		// A ConnectionException from execute is not caught here and reaches the caller, as the
		// method signature declares.
		String response = networkConnection.execute().body;

		try {

			// If any of the three parse exceptions is thrown, it is only logged and result stays
			// null, so the Bundle carries null under the result key.
			result = SagaVehiclesXmlFactory.parse(response);

		}  catch(XmlPullParserException e) {
			Log.d(logTag, "Exception, Could not get vehicles: " + e.getMessage());
		}  catch (IOException e) {
			Log.d(logTag, "Exception, Could not get vehicles: " + e.getMessage());
		} catch (ParseException e) {
			Log.d(logTag, "Exception, Could not get vehicles: " + e.getMessage());
		} 

		b.putParcelableArrayList("no.dalletro.mobileticket.extras.saga_result", result);
		
		return b;
	}

}
