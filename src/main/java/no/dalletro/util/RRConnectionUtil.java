/*
 * Provides static connectivity checks through ConnectivityManager. It reports whether an active
 * network is connected or connecting and whether that network counts as fast by type and subtype.
 * It also reports whether mobile data is enabled. Exceptions are reported to CrashlyticsManager
 * and treated as no network or false.
 */
package no.dalletro.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

import no.dalletro.application.RRLog;
import no.dalletro.mobileticket.toolbox.CrashlyticsManager;

public class RRConnectionUtil {

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = null;
		try {
			networkInfo = cm.getActiveNetworkInfo();
		} catch (Exception e) {
			CrashlyticsManager.reportException(e);
		}
		return networkInfo != null && networkInfo.isConnectedOrConnecting();
	}

	public static boolean isFastConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = null;
		try {
			networkInfo = cm.getActiveNetworkInfo();
		} catch (Exception e) {
			CrashlyticsManager.reportException(e);
		}
		boolean connected = networkInfo != null && networkInfo.isConnectedOrConnecting();
		if (connected) {
			// This runs only when connected is true, so networkInfo is known to be non-null here.
			connected = isFastNetworkType(networkInfo.getType(), networkInfo.getSubtype());
		}
		return connected;
	}

	/**
	 * Wi-Fi counts as fast whatever its subtype. A mobile network with subtype NETWORK_TYPE_LTE
	 * gives true, while NETWORK_TYPE_GPRS or any unlisted subtype gives false. Any other network
	 * type also gives false.
	 */
	public static boolean isFastNetworkType(int networkType, int networkSubType) {
		boolean connected = false;
		switch (networkType) {
			case ConnectivityManager.TYPE_WIFI:
				connected = true;
				break;
			case ConnectivityManager.TYPE_MOBILE: {
				switch (networkSubType) {
					default:
						connected = false;
						break;
					case TelephonyManager.NETWORK_TYPE_GPRS:
						connected = false;
						break;
					case TelephonyManager.NETWORK_TYPE_CDMA:
						connected = false;
						break;
					case TelephonyManager.NETWORK_TYPE_1xRTT:
						connected = false;
						break;
					case TelephonyManager.NETWORK_TYPE_IDEN:
						connected = false;
						break;
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
					case TelephonyManager.NETWORK_TYPE_EDGE:
					case TelephonyManager.NETWORK_TYPE_LTE:
					case TelephonyManager.NETWORK_TYPE_HSDPA:
					case TelephonyManager.NETWORK_TYPE_HSUPA:
					case TelephonyManager.NETWORK_TYPE_HSPA:
					case TelephonyManager.NETWORK_TYPE_HSPAP:
					case TelephonyManager.NETWORK_TYPE_EHRPD:
					case TelephonyManager.NETWORK_TYPE_UMTS:
						connected = true;
						break;
				}
			}
			// This break ends the mobile case. Without it, control would fall into the outer
			// default and reset connected to false.
			break;
			default:
				connected = false;
				break;
		}

		return connected;
	}

	/**
	 * These share names with TelephonyManager subtype constants, but isFastNetworkType uses the
	 * TelephonyManager ones directly.
	 */
	public static final int NETWORK_TYPE_IDEN = 11;
	public static final int NETWORK_TYPE_EVDO_B = 12;
	public static final int NETWORK_TYPE_LTE = 13;
	public static final int NETWORK_TYPE_EHRPD = 14;
	public static final int NETWORK_TYPE_HSPAP = 15;

	// getMobileDataEnabled is a hidden API, so it is called by reflection.
	public static boolean isMobileDataEnabled(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			// getDeclaredMethod searches only the runtime class of cm itself, not its
			// superclasses. If the method is not found there, the exception path returns false.
			Class<?> cmClass = Class.forName(cm.getClass().getName());
			Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
			method.setAccessible(true);

			return (Boolean) method.invoke(cm);
		} catch (Exception e) {
			CrashlyticsManager.reportException(e);
			RRLog.reportException(e);
		}
		return false;
	}


}
