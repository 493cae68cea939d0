/*
 * Runs a single GET against the information API with DataDroid's NetworkConnection and never
 * throws. A ConnectionException is printed and swallowed, which leaves the result null.
 */
package no.dalletro.mobileticket.data.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.network.NetworkConnection;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;
import com.foxykeep.datadroid.util.DataDroidLog;

import no.dalletro.mobileticket.config.SharedPrefsConfig;
import no.dalletro.mobileticket.config.WebServiceConfig;
import no.dalletro.mobileticket.data.service.MobileTicketDataService;

/**
 * Fetches the contract information text, keeps it in the settings (where the information list
 * reads it) and returns it raw in the bundle.
 */
public class InformationOperation implements RequestService.Operation {

    private static final String logTag = InformationOperation.class.getSimpleName();

    @Override
    public Bundle execute(Context context, Request request) {

        final String urlString = WebServiceConfig.INFORMATION_API_URL;
        final NetworkConnection networkConnection = new NetworkConnection(context, urlString);
        NetworkConnection.ConnectionResult result = null;
        networkConnection.setMethod(NetworkConnection.Method.GET);
        DataDroidLog.d(logTag, "url = " + urlString);

        try {
            // On failure the result stays null, so the bundle comes back empty and the saved text
            // is not overwritten.
            result = networkConnection.execute();
        } catch (ConnectionException e) {
            e.printStackTrace();
        }
        
        Bundle bundle = new Bundle();
        if (result != null) {
            // The key is the constant defined on MobileTicketDataService, so readers of the bundle
            // must use that same constant.
            bundle.putString(MobileTicketDataService.CONTRACT_INFORMATION_RESPONSE, result.body);
            // Saving happens only on success, so a failed fetch keeps the text already stored in
            // settings.
            new SharedPrefsConfig(context).saveInformation(result.body);
        }

        return bundle;
    }

}
