/*
 * Caches package name, version and app label in static fields. It also caches the APK's
 * modification time. loadPackageInfo fills these fields from PackageManager. Until that call, or
 * after a failed lookup, the fields keep their initial values, such as versionCode 1 and empty
 * strings.
 */
package no.dalletro.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

import no.dalletro.application.RRLog;

public class RRAppData {
	public static String packageName = "";
	public static String versionName = "";
	public static int versionCode = 1;
	public static String appLabel = "";
	public static long appLastModified;
	public static long firstInstallTime = 0;
	public static long lastUpdateTime = 0;

	public static void loadPackageInfo(Context context) {
		packageName = context.getApplicationContext().getPackageName();
		PackageManager packageManager = context.getApplicationContext().getPackageManager();
		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			RRLog.reportException(e);
		}
		if (applicationInfo != null) {
			String apkPath = applicationInfo.sourceDir;
			// File.lastModified returns 0 when the APK path cannot be read, so appLastModified can
			// be 0 even after a successful lookup.
			appLastModified = new File(apkPath).lastModified();
			if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
				appLabel = (String) packageManager.getApplicationLabel(applicationInfo);
			} else {
				appLabel = (String) packageManager.getApplicationLabel(applicationInfo);
			}
		}

		PackageInfo packageInfo = null;
		try {
			packageInfo = packageManager.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			RRLog.reportException(e);
		}
		// The version fields change only when the second lookup succeeds. The label and timestamp
		// are set independently by the first lookup.
		if (packageInfo != null) {
			versionName = packageInfo.versionName;
			versionCode = packageInfo.versionCode;
		}
	}
}
