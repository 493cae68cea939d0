/*
 * Static wrappers around Crashlytics logging and non-fatal reporting. Overloads with an enabled
 * flag record only when it is true. The shorter overloads funnel into logMessage(int, String,
 * String, boolean) or into recordException/recordThrowable. The report*, *Safely and setter
 * variants wrap the call in try/catch and swallow any Exception, so a reporting failure never
 * reaches the caller.
 */
package no.dalletro.mobileticket.toolbox;

import android.content.Context;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

public class CrashlyticsManager {

    public static void recordException(Exception ex, boolean enabled) {
        if (enabled) {
            Crashlytics.logException(ex);
        }
    }

    public static void recordThrowable(Throwable th, boolean enabled) {
        if (enabled) {
            Crashlytics.logException(th);
        }
    }

    public static void logMessage(int level, String tag, String message, boolean enabled) {
        if (enabled) {
            // A null or empty tag uses the single-argument log, so the level is not passed along
            // either.
            if (TextUtils.isEmpty(tag)) {
                Crashlytics.log(message);
            } else {
                Crashlytics.log(level, tag, message);
            }
        }
    }

    public static void logTagged(int level, String tag, String message) {
        logMessage(level, tag, message, true);
    }

    public static void logTaggedWithFlag(int level, String tag, String message, boolean enabled) {
        logMessage(level, tag, message, enabled);
    }

    public static void logWithTag(String tag, String message) {
        // Always passes level 0 along with the tag.
        logMessage(0, tag, message, true);
    }

    public static void logMessage(String message) {
        // The empty tag routes this message to the untagged Crashlytics.log(message) branch.
        logMessage(0, "", message, true);
    }

    public static void logWithoutThrow(String message) {
        raise(message, false);
    }

    /**
     * With withException true, a RuntimeException carrying the message is thrown and caught right
     * here. Crashlytics then gets it as a non-fatal with a stack trace from this call, and nothing
     * propagates. With false, nothing is recorded.
     */
    public static void raise(String message, boolean withException) {
        if (withException) {
            try {
                throwRuntime(message);
                Thread.sleep(2000);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Throws a RuntimeException carrying the given message.
     */
    private static void throwRuntime(String message) {
        throw new RuntimeException(message);
    }

    public static void flush(Context context) {
        try {
            Crashlytics.getInstance();
        } catch (Exception ex) {
            //Ignore
        }
    }

    public static void setUserInfo(String userName, String userEmail, String userSSn) {
        try {
            Crashlytics.setUserIdentifier(userName);
            Crashlytics.setUserEmail(userEmail);
            Crashlytics.setUserName(userSSn);
        } catch (Exception ex) {
            //Ignore
        }
    }

    /**
     * Report non-fatal exception to Crashlytics
     */
    public static void reportException(Exception ex) {
        try {
            recordException(ex, true);
        } catch (Exception e) {
            //Ignore all exceptions
        }
    }


    public static void logTaggedSafely(int level, String tag, String message) {
        try {
            logTagged(level, tag, message);
        } catch (Exception e) {
            //Ignore all exceptions
        }
    }

    public static void logMessageSafely(String message) {
        try {
            logMessage(message);
        } catch (Exception e) {
            //Ignore all exceptions
        }
    }

    /**
     * Set customizable boolean value. Failures are ignored.
     */
    public static void setBoolean(String key, Boolean value) {
        try {
            Crashlytics.setBool(key,value);
        } catch (Exception e) {
            //Ignore all exceptions
        }
    }

    /**
     * Report non-fatal occurrence to Crashlytics
     */
    public static void reportThrowable(Throwable th) {
        try {
            recordThrowable(th, true);
        } catch (Exception e) {
            //Ignore all exceptions
        }
    }

}
