/*
 * Asks the user endpoint to reset a password by POSTing the phone number over
 * NetworkDigestConnection, then clears the locally saved user. Transport and URI failures surface
 * as DataException, and server-side rejections as CustomRequestException carrying the server's
 * data. No result data is put in a bundle, so success is signalled only by returning without an
 * exception.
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
import no.dalletro.mobileticket.data.model.User;
import no.dalletro.mobileticket.exception.RestClientException;
import no.dalletro.mobileticket.network.NetworkDigestConnection;

public class UserResetPasswordOperation implements RequestService.Operation {

    public static void resetPassword(Context context, String phone) {
    }

    @Override
    public Bundle execute(Context context, Request request) throws DataException, CustomRequestException {
        final Bundle bundle = null;

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("phone", request.getString("no.dalletro.mobileticket.extras.userName"));
        try {
            // The response is not inspected: reaching the next statement only means none of the
            // caught exceptions was raised.
            NetworkDigestConnection.execute(WebServiceConfig.USER_API_URL, NetworkDigestConnection.METHOD_POST, params);
        } catch (IllegalStateException e) {
            throw new DataException();
        } catch (IOException e) {
            throw new DataException();
        } catch (URISyntaxException e) {
            throw new DataException();
        } catch (RestClientException e) {
            // The empty braces create an anonymous subclass, so the server's error data reaches
            // the caller.
            throw new CustomRequestException(e.getData(), e) {
            };
        }

        // Runs only after a successful request, so a failed reset keeps the saved user.
        User.clearSaved(context);
        return bundle;
    }
}
