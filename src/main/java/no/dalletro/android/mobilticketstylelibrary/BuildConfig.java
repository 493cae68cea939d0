package no.dalletro.android.mobilticketstylelibrary;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "no.dalletro.android.mobilticketstylelibrary";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "akt";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
