/*
 * Registers a new user by POSTing the phone number, the email address and a fixed email_receipts
 * flag of 1 to the user endpoint, then reads the outcome from the response's Status header. A 200
 * or 201 parses the body into a User and saves it. A 400 or 409 takes the message from the error
 * header. The parsed user and any error message go back to the caller in a Bundle, and either may
 * be null.
 */
package no.dalletro.mobileticket.data.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.network.NetworkConnection;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;
import com.foxykeep.datadroid.util.DataDroidLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.dalletro.mobileticket.config.WebServiceConfig;
import no.dalletro.mobileticket.data.factory.UserJsonFactory;
import no.dalletro.mobileticket.data.model.User;

import org.json.JSONException;

public class UserRegisterOperation implements RequestService.Operation {
    /**
     * Set only by the 400/409 branch or by a JSON parse failure, and copied into the result bundle
     * at the end of execute.
     */
    private String errorMessage = null;

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException {
        NetworkConnection connection;

        // Used when the response has no Status header, so such a response takes the 409 path and
        // looks for an error header.
        int statusCode = 409;
        User user = null;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("phone", request.getString("no.dalletro.mobileticket.extras.userName"));
        params.put("email", request.getString("no.dalletro.mobileticket.extras.userEmail"));
        params.put("email_receipts", "1");
        connection = new NetworkConnection(context, WebServiceConfig.USER_API_URL);
        connection.setMethod(NetworkConnection.Method.POST);
        connection.setParameters(params);
        NetworkConnection.ConnectionResult result = connection.execute();

        Map<String, List<String>> fields = result.headerMap;
        List<String> statusString = fields.get("Status");
        if (statusString != null) {
            // Only the first header value is used, and a non-numeric value makes Integer.valueOf
            // throw NumberFormatException out of execute.
            statusCode = Integer.valueOf(statusString.get(0));
            DataDroidLog.i("AKT API", "############  STATUS = " + statusCode + "    ####################");
        }
        // Any other code, such as 500, matches no case, so the bundle carries a null user.
        switch (statusCode) {
            case 400:
            case 409:
                // The server reports the reason in the "error" header
                List<String> serverErrors = fields.get("error");
                if (serverErrors != null) {
                    errorMessage = serverErrors.get(0);
                }
                break;
            case 200:
            case 201:
                try {
                    user = UserJsonFactory.parseUser(result.body);
                    User.saveUser(context, user);
                } catch (JSONException e) {
                    DataDroidLog.d(UserRegisterOperation.this.getClass().getSimpleName(), e.getMessage());
                    errorMessage = e.getMessage();
                }
                break;
        }

        Bundle bundle = new Bundle();
        bundle.putParcelable("no.dalletro.mobileticket.extras.userAddEditData", user);
        bundle.putString("no.dalletro.mobileticket.extras.WebServiceError", errorMessage);
        return bundle;

    }
}
