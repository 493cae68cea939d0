package no.dalletro.util;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import no.dalletro.togital.app.BuildConfig;

/**
 * What the app knows about the device: the User-Agent it sends to the server,
 * "<application id>/<version name> (<version code>; Android <release>; <model>)", the device's
 * id hash, and the display sizes.
 */
public class RRDeviceData {

    public static String userAgent = buildUserAgent(BuildConfig.APPLICATION_ID, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE);

    public static String deviceIdHash;

    private static boolean populated = false;

    private static String buildUserAgent(String name, String versionName, int versionCode) {
        return name + "/" + versionName + " (" + versionCode + "; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    /**
     * Reads the installed package's name and version and the device's id hash. The exceptions are
     * those of hashing the device id.
     */
    public static void populateDeviceData(Context context) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        RRAppData.loadPackageInfo(context);
        userAgent = buildUserAgent(RRAppData.packageName, RRAppData.versionName, RRAppData.versionCode);
        deviceIdHash = RRUUIDManager.getDeviceIdHash(context);
        populated = deviceIdHash != null;
    }

    public static boolean isValid() {
        return populated;
    }

    /** Each request builds its own HTTP client, which is let go afterwards. */
    public static boolean shouldReleaseClient() {
        return true;
    }

    /** The size of the display area the app can use. */
    public static Point getDisplaySize(Display display) {
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /** The whole screen, including the system bars. */
    public static Point getScreenSize(Display display) {
        Point size = new Point();
        display.getRealSize(size);
        return size;
    }
}
