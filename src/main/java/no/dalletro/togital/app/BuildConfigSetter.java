/*
 * Holds build constants with the same names and values as BuildConfig, so that BuildConfigHelper
 * can read them by field name through reflection.
 */
package no.dalletro.togital.app;

/**
 * We need this class to use reflection.
 */
public final class BuildConfigSetter {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "no.dalletro.akt.mobilbillett";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "akt";
    public static final int VERSION_CODE = 36;
    public static final String VERSION_NAME = "2.0.1.3.6";
}
