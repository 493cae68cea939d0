package no.dalletro.location;

public class LocationConstants {
	public static final String USE_FINE = "use_fine";
	public static final String USE_BOTH = "use_both";
	public static final int MODE_FINE = 1;
	public static final int MODE_BOTH = 2;
	/**
	 * Time to wait from registering a location update request to fetching the last location.
	 */
	public static final int MIN_TIME_MS = 1000 * 10;
	/**
	 * Distance from the last location before switching between GPS and network.
	 */
	public static final int MIN_DISTANCE_M = 10;
	/**
	 * Maximum time difference between the current time and the time the last known location was fetched.
	 * Above this threshold a new location should be fetched.
	 */
	public static final int MAX_AGE_MS = 1000 * 60 * 2;
	/**
	 * Accuracy limit for a location to count as accurate enough.
	 */
	public static int ACCURACY_LIMIT = 150;
	//Accuracy threshold, half of the accuracy limit
	public static int ACCURACY_THRESHOLD = ACCURACY_LIMIT / 2;

	//Tick interval in ms when the location service tries to get last location
	public static long INTERVAL_MS = 1000 * 60 * 15;
	//Interval that needs to pass between letting views refresh their content.
	public static long REFRESH_INTERVAL_MS = 1000 * 60 * 15;
	//Short interval, shorter than the regular interval
	public static long SHORT_INTERVAL_MS = 1000 * 60;
	/**
	 * Not final, so any code can switch location handling on or off at runtime; the default is
	 * off.
	 */
	public static boolean ENABLED = false;
}
