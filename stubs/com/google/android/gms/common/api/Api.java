package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api token (Play services needs a device): names an API a
 * GoogleApiClient is built with.
 */
public final class Api {
}
