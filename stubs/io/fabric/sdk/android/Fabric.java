package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Fabric SDK (a crash-reporting service, served by no registry): starting the
 * kits only writes to the Android log.
 */
public final class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Object... kits) {
        Log.i("Fabric", "started with " + kits.length + " kit(s)");
        return new Fabric();
    }
}
