package no.dalletro.util;

import android.os.Bundle;

import com.foxykeep.datadroid.requestmanager.Request;

import no.dalletro.application.RRMem;
import no.dalletro.mobileticket.data.model.User;
import no.dalletro.mobileticket.data.model.ZoneIdContainer;

public class RR_RequestHandling {
    /**
     * Transfers the data from the RequestManagers ResultReceiver to the Globals (RRMem instance).
     *
     * Note that the data returned in the Bundle should be either Parcelable objects or primitives
     *
     * @param request the initial request made to which data is to be handled
     * @param result the resulting data bundle
     */
    public static void applyRequestResult(Request request, Bundle result) {
        // Request types other than 0, 3 and 5 are ignored and leave RRMem unchanged.
        switch (request.getRequestType()) {
            case 0:
                // A missing key stores null, overwriting any previous user.
                RRMem.getInstance().user = (User) result.getParcelable("no.dalletro.mobileticket.extras.userAddEditData");
                break;
            case 3:
                RRMem.getInstance().zoneIdContainer = (ZoneIdContainer) result.getParcelable("no.dalletro.mobileticket.extras.zoneIdToName");
                break;
            case 5:
                // The fee list replaces the previous one entirely.
                RRMem.getInstance().fees = result.getParcelableArrayList("no.dalletro.mobileticket.extras.feeList");
                break;
        }
    }
}
