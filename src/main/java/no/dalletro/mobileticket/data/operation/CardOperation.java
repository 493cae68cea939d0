/*
 * Sends the user's name and password to the card API using the HTTP method code named in the
 * request, and returns a bundle. The bundle holds the response text and the same method code. The
 * response text is filled only for the digest delete; for every other method it is empty. State,
 * I/O and URI errors become a DataException, and a RestClientException becomes a
 * CustomRequestException with the server data.
 */
package no.dalletro.mobileticket.data.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;

import no.dalletro.mobileticket.config.WebServiceConfig;
import no.dalletro.mobileticket.exception.RestClientException;
import no.dalletro.mobileticket.network.NetworkDigestConnection;

public class CardOperation implements RequestService.Operation{

    @Override
    public Bundle execute(final Context context, final Request request) throws DataException, CustomRequestException {

        // This default means the bundle always holds a non-null string, even when the body is not
        // kept.
        String response = "";

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("usr", request.getString("no.dalletro.mobileticket.extras.userName"));
        params.put("pwd", request.getString("no.dalletro.mobileticket.extras.userPwd"));

        // The code is passed unchanged to NetworkDigestConnection as its method, so it must be one
        // of that class's METHOD constants.
        int httpMethod = request.getInt("no.dalletro.mobileticket.extras.http.method");

        try {
        	
			NetworkDigestConnection.NetworkConnectionResult networkResult = NetworkDigestConnection.execute(WebServiceConfig.CARD_API_URL, httpMethod, params);
			// Only method 7 passes the response body on
			if(httpMethod==NetworkDigestConnection.METHOD_DIGEST_DELETE){
				response = networkResult.body;
			}
 
        } catch (IllegalStateException e) {
            throw new DataException();
        } catch (IOException e) {
            throw new DataException();
        } catch (URISyntaxException e) {
            throw new DataException();
        } catch (RestClientException e) {
			throw new CustomRequestException(e.getData(),e){
			};
		}

        Bundle bundle = new Bundle();
        bundle.putString("no.dalletro.mobileticket.extras.response", response);
        // The method is returned next to the response, so the result shows which card call
        // produced it.
        bundle.putInt("no.dalletro.mobileticket.extras.http.method", httpMethod);

        return bundle;
	}

}
