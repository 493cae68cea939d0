package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult (Play services needs a device and is not
 * served in the version the app calls): the result codes the app reads.
 */
public final class ConnectionResult {

    public static final int SUCCESS = 0;
}
