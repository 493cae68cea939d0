/*
 * Prepares the app process: it installs MultiDex, starts Crashlytics through Fabric and keeps the
 * application Context in a static field for code that has no Context of its own. It also holds a
 * session token and clears the shared RRMem state when the system reports low memory.
 */
package no.dalletro.application;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;

public class RRApp extends Application {
	private String sessionToken;
	private final String logTag = getClass().getSimpleName();
	private static Context appContext;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex must be installed here, before onCreate, so classes in secondary dex files can
		// load when onCreate and later code run.
		MultiDex.install(base);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Instantiate a new crash reporting SDK, passing in any modules if necessary
		Fabric.with(this, new Crashlytics.Builder().core(new CrashlyticsCore.Builder().disabled(false).build()).build());

		RRLog.logTrace(logTag, "onCreate");

		// getAppContext returns null until this line has run, so static callers such as
		// RRLog.reportException depend on onCreate having completed.
		appContext = this.getApplicationContext(); // allows us to statically access context
	}

	public static Context getAppContext() {

		return appContext;
	}

	public String getSessionToken() {
		return sessionToken;
	}

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	@Override
	public void onTerminate() {
		// Android calls onTerminate only in emulated processes, so this trace does not appear on
		// devices.
		RRLog.logTrace(logTag, "onTerminate");
		super.onTerminate();
	}

	@Override
	public void onLowMemory() {
		RRLog.logTrace(logTag, "onLowMemory");
		// Drops the RRMem singleton together with its user, login flag, key store and token; the
		// next RRMem.getInstance builds an empty one.
		RRMem.reset();
		super.onLowMemory();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		RRLog.logTrace(logTag, "onConfigurationChanged");
		// The configuration dump is printed only when verbose logging is enabled for this tag,
		// whatever RRLog.logEnabled says.
		if (Log.isLoggable(logTag, Log.VERBOSE)) {
			Log.v(logTag, newConfig.toString());
		}
		super.onConfigurationChanged(newConfig);
	}
}
