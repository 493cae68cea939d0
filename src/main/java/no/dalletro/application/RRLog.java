/*
 * Static logging front end whose behaviour is fixed by the build's debug flag when the class
 * loads. Debug builds write to logcat and print stack traces; other builds skip logcat and hand
 * errors to RRErrorHandler in silent mode. Each method checks logEnabled, reportErrors and
 * printStackTraces separately, so one call can log, report and print. The flags are public and
 * mutable, so code can switch them at runtime.
 */
package no.dalletro.application;

import android.util.Log;

import no.dalletro.mobileticket.config.AppConfig;
import no.dalletro.util.RRErrorHandler;

public class RRLog {

	public static final String APP_TAG = "RRApp";

	private final static int LEVEL_ERROR = 4;

    private final static int LEVEL_WARN = 3;

    private final static int LEVEL_INFO = 2;

    private final static int LEVEL_DEBUG = 1;

    private final static int LEVEL_VERBOSE = 0;

	private final static int LEVEL_MAX = LEVEL_ERROR;

	/**
	 * Read once when the class loads; the flags below derive from it and are not recomputed if
	 * AppConfig changes later.
	 */
	private static boolean debugEnabled = AppConfig.isDebug();

	public static boolean logEnabled = debugEnabled;

	public static boolean reportErrors = !debugEnabled;

	public static boolean silentErrors = !debugEnabled;

	public static boolean printStackTraces = debugEnabled;

	/**
	 * Snapshot of logEnabled at load time, unaffected by later writes to logEnabled.
	 */
	public static final boolean logEnabledAtLoad = logEnabled;

	public static final boolean sendEnabled=true;
	public static final boolean sendEnabledAtLoad = sendEnabled;

	/**
	 * sendEnabledAtLoad is the constant true, so active is true in every build.
	 */
	public static final boolean active = logEnabledAtLoad || sendEnabledAtLoad ? true : false;

	public static void logDebugFor(Object object, String message) {
		if ( logEnabled ) {
			// The tag is the caller's full class name; a null object throws NullPointerException
			// here.
			Log.d( object.getClass().getName(), message );
		}
	}

	public static void logDebugWithError(String logTag, String message, Throwable error) {
		if ( logEnabled ) {
			Log.d( logTag, message, error );
		}
		if ( reportErrors ) {
			// Reporting happens by constructing the handler; the instance is not kept.
			new RRErrorHandler( error, silentErrors );
		}
		if ( printStackTraces ) {
			error.printStackTrace();
		}
	}

	public static void logDebug(String logTag, String message) {
		if ( logEnabled ) {
			Log.d( logTag, message );
		}
	}

	public static void logTrace(String logTag, String message) {
		if ( logEnabled ) {
			Log.d( logTag, message );
		}
	}

	public static void logDebugWithException(Object object, String message, Exception exception) {
		if ( logEnabled ) {
			Log.d( object.getClass().getName(), message, exception );
		}
		if ( reportErrors ) {
			new RRErrorHandler( exception, silentErrors );
		}
		if ( printStackTraces ) {
			exception.printStackTrace();
		}

	}

	public static void logErrorWithException(String logTag, String message, Exception exception) {
		if ( logEnabled ) {
			Log.e( logTag, message, exception );
		}
		if ( reportErrors ) {
			new RRErrorHandler( exception, silentErrors );
		}
		if ( printStackTraces ) {
			exception.printStackTrace();
		}
	}

	public static void logError(String logTag, String message) {
		if ( logEnabled ) {
			Log.e( logTag, message );
		}
		if ( reportErrors ) {
			// With reportErrors on, this writes to logcat even when logEnabled is off, so release
			// builds still log these errors; no RRErrorHandler is created here.
			Log.e(logTag, message);
		}
	}

	public static void logWarningWithError(String logTag, String message, Throwable error) {
		if ( logEnabled ) {
			Log.w( logTag, message, error );
		}
		if ( reportErrors ) {
			new RRErrorHandler( error, silentErrors );
		}
		if ( printStackTraces ) {
			error.printStackTrace();
		}
	}

	public static void logWarning(String logTag, String message) {
		if ( logEnabled ) {
			Log.w( logTag, message );
		}
	}

	public static void logFatal(String logTag, String message) {
		if ( logEnabled ) {
			Log.wtf( logTag, message );
		}
	}

	public static void reportException(Exception e) {
		if ( reportErrors ) {
			// Unlike the other methods, this passes the application Context from RRApp, which is
			// null if RRApp.onCreate has not run yet.
			new RRErrorHandler( RRApp.getAppContext(), e, silentErrors );
		}
		if ( printStackTraces ) {
			e.printStackTrace();
		}
	}

	public static void logWarningWithException(String logTag, String message, Exception exception) {
		if ( logEnabled ) {
			Log.w(logTag, message, exception);
		}
		if ( reportErrors ) {
			new RRErrorHandler(exception, silentErrors);
		}
		if ( printStackTraces ) {
			exception.printStackTrace();
		}
	}

}
