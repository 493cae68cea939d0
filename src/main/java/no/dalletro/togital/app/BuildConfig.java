package no.dalletro.togital.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "no.dalletro.akt.mobilbillett";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "akt";
    public static final int VERSION_CODE = 36;
    public static final String VERSION_NAME = "2.0.1.3.6";
    public static final boolean CRASHLYTICS_ENABLED = true;
    public static final boolean ANALYTICS_ENABLED = true;
    public static final String PROVIDER_AUTHORITY = "no.dalletro.mobileticket.akt.provider.MobileTicketProvider";
}
