/*
 * Asks the card API for a redirect URL with a digest GET that carries the user's name and
 * password, and returns that URL in the bundle. The body must be a JSON object with a
 * "redirectUrl" entry. Bad JSON or a missing key becomes a DataException, as do state, I/O and URI
 * errors. A RestClientException becomes a CustomRequestException carrying the server data.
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

import org.json.JSONException;
import org.json.JSONObject;

public class CardRedirectUrlOperation implements RequestService.Operation{

    @Override
    public Bundle execute(final Context context, final Request request) throws DataException, CustomRequestException {

        // Every failure path throws, so this empty default is always replaced before the bundle is
        // built.
        String redirectUrl = "";

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("usr", request.getString("no.dalletro.mobileticket.extras.userName"));
        params.put("pwd", request.getString("no.dalletro.mobileticket.extras.userPwd"));

        try {

            // Uses the same CARD_API_URL as the card operation, but the method is fixed to
            // METHOD_DIGEST_GET.
            NetworkDigestConnection.NetworkConnectionResult networkResult = NetworkDigestConnection.execute(WebServiceConfig.CARD_API_URL, NetworkDigestConnection.METHOD_DIGEST_GET, params);
            // A body that is not a JSON object, or one without "redirectUrl", throws JSONException
            // here.
            redirectUrl = new JSONObject(networkResult.body).getString("redirectUrl");
        } catch (IllegalStateException e) {
            throw new DataException();
        } catch (IOException e) {
            throw new DataException();
        } catch (URISyntaxException e) {
            throw new DataException();
        } catch (RestClientException e) {
            throw new CustomRequestException(e.getData(),e){
            };
        } catch (JSONException e) {
            throw new DataException();
        }

        Bundle bundle = new Bundle();
        // The URL is the only value in the returned bundle.
        bundle.putString("no.dalletro.mobileticket.extras.cardRedirectUrl", redirectUrl);

        return bundle;
    }

}
