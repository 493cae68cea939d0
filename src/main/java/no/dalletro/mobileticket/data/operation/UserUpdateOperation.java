/*
 * Sends changes to the current user's profile as a digest-authenticated PUT to the user endpoint.
 * The request supplies the username, the password and a User object. The User's non-empty fields
 * are merged into the parameter map beside the credentials. The HTTP status code and the same User
 * object come back in a Bundle, and network and server errors are rethrown as DataDroid
 * exceptions.
 */
package no.dalletro.mobileticket.data.operation;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;

import no.dalletro.mobileticket.config.AppConfig;
import no.dalletro.mobileticket.config.WebServiceConfig;
import no.dalletro.mobileticket.data.model.User;
import no.dalletro.mobileticket.exception.RestClientException;
import no.dalletro.mobileticket.network.NetworkDigestConnection;

public class UserUpdateOperation implements RequestService.Operation {
    @Override
    public Bundle execute(Context context, Request request) throws DataException, CustomRequestException {
        final Bundle bundle;
        HashMap<String, String> parms = new HashMap<String, String>();
        // The request must carry this parcelable; if it is missing, u is null and the
        // addNonEmptyFields call throws.
        User u = (User) request.getParcelable("no.dalletro.mobileticket.extras.getUserData");

        parms.put("usr", request.getString("no.dalletro.mobileticket.extras.userName"));
        parms.put("pwd", request.getString("no.dalletro.mobileticket.extras.userPwd"));
        // The returned map is the one that gets sent, so the reassignment must stay.
        parms = u.addNonEmptyFields(parms);
        // This 0 never reaches the bundle, because every failure path below throws, so the bundle
        // always gets result.statusCode.
        int statusCode = 0;
        try {
            NetworkDigestConnection.NetworkConnectionResult result = NetworkDigestConnection.execute(WebServiceConfig.USER_API_URL, NetworkDigestConnection.METHOD_DIGEST_PUT, parms);
            statusCode = result.statusCode;
        } catch (IllegalStateException e) {
            throw new DataException();
        } catch (IOException e) {
            throw new DataException();
        } catch (URISyntaxException e) {
            throw new DataException();
        } catch (RestClientException e) {
            throw new CustomRequestException(e.getData(), e) {
            };
        }
        bundle = new Bundle();
        bundle.putInt("no.dalletro.mobileticket.extras.code", statusCode);
        // The User that was sent is returned as is, not one parsed from the response.
        bundle.putParcelable("no.dalletro.mobileticket.extras.userAddEditData", u);

        // Logging depends on the app-wide flag, so the status only appears when it is enabled.
        if (AppConfig.isLogEnabled()) {
            Log.i("STATUS CODE USER UPDATE", "Status code " + statusCode);
        }
        return bundle;
    }
}
