package no.dalletro.util;

import android.content.Context;
import android.util.Log;

import no.dalletro.application.RRLog;
import no.dalletro.mobileticket.toolbox.CrashlyticsManager;

/**
 * Reports an error to the crash reporter when it is created; unless silent, it is written to the
 * log as well.
 */
public class RRErrorHandler {

    public RRErrorHandler(Throwable error, boolean silent) {
        CrashlyticsManager.reportThrowable(error);
        if (!silent) {
            Log.e(RRLog.APP_TAG, String.valueOf(error.getMessage()), error);
        }
    }

    public RRErrorHandler(Context context, Exception error, boolean silent) {
        this(error, silent);
    }
}
