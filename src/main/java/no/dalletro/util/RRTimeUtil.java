/*
 * Parses, formats and compares date-times, most of them strings in the "yyyy-MM-dd HH:mm:ss" form
 * read by parseDateTime, which the comparison helpers call before working in milliseconds. Results
 * are formatted back through Android's DateFormat, and formatMillis renders an epoch value in the
 * same date-time shape. formatLastKnownTime picks between the device clock, the newest location
 * fix and a stored config time, then formats the choice with formatMillis.
 */
package no.dalletro.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import no.dalletro.application.RRLog;
import no.dalletro.location.LocationConstants;
import no.dalletro.mobileticket.config.SharedPrefsConfig;

public class RRTimeUtil {
    public static final SimpleDateFormat TIME_FORMATTER_HMS;
    public static final SimpleDateFormat DATETIME_FORMATTER_MINUTES;
    public static final SimpleDateFormat DATETIME_FORMATTER_SECONDS;
    public static final SimpleDateFormat DATETIME_FORMATTER_MINUTES_ALT;
    public static final String TIME_FORMAT_HM = "kk:mm";
    public static final String TIME_FORMAT_HMS = "kk:mm:ss";
    public static final String DATE_FORMAT_ISO = "yyyy-MM-dd";
    public static final String DATE_FORMAT_DOTTED = "dd.MM.yyyy";
    public static final String DATETIME_FORMAT_ISO_MINUTES = "yyyy-MM-dd kk:mm";
    public static final String DATETIME_FORMAT_ISO_SECONDS = "yyyy-MM-dd kk:mm:ss";
    public static final String DATETIME_FORMAT_ISO_MINUTES_ALT = "yyyy-MM-dd kk:mm";
    public static final String DATETIME_FORMAT_DOTTED_MINUTES = "dd.MM.yyyy kk:mm";
    public static final String DATETIME_FORMAT_DOTTED_SECONDS = "dd.MM.yyyy kk:mm:ss";
    private static final String TAG = "RR_TIME_UTIL : ";

    /**
     * The threshold is the config's stored time minus LocationConstants.INTERVAL_MS, and only the
     * newest last-known fix after it counts. A fix under two minutes old by the device clock
     * yields the current device time, an older qualifying fix yields its own time, and with no
     * qualifying fix the stored config time is formatted.
     */
    public static String formatLastKnownTime(Context context) {
        String output;

        SharedPrefsConfig config = new SharedPrefsConfig(context);

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);


        // Starting at Long.MIN_VALUE lets any qualifying fix replace it, and when none qualifies
        // it stays below the threshold so the config fallback runs.
        long lastLocMillis, latestLocMillis = Long.MIN_VALUE;
        //Only location fixes newer than this are taken into account
        long interestingTime = config.getMilliseconds() - LocationConstants.INTERVAL_MS;
        long currentLocTime = System.currentTimeMillis();
        for (String provider : locationManager.getAllProviders()) {
            Location lastKnownLocation = locationManager.getLastKnownLocation(provider);

            // lastLocMillis is assigned inside the condition, only after the null check has
            // passed, so a provider with no fix never has getTime read.
            if (lastKnownLocation != null && ((lastLocMillis = lastKnownLocation.getTime()) > interestingTime)
                    && lastLocMillis > latestLocMillis) {
                latestLocMillis = lastLocMillis;
            }
        }

        if (latestLocMillis > interestingTime) {
            // The window is 1000 * 60 * 2 = 120,000 ms: a fix 30 s old gives the device time,
            // while a qualifying fix 5 min old gives the fix time.
            if (currentLocTime - latestLocMillis < 1000 * 60 * 2) {
                output = formatMillis(currentLocTime);
                RRLog.logDebug(TAG, "Device Time: " + output);
            } else {
                output = formatMillis(latestLocMillis);
            }
        } else {
            output = formatMillis(config.getMilliseconds());
        }

        return output;
    }

    static {
        // In SimpleDateFormat "kk" counts hours 1 to 24, so these formatters print midnight as 24,
        // unlike the HH pattern used for parsing.
        TIME_FORMATTER_HMS = new SimpleDateFormat(TIME_FORMAT_HMS, Locale.getDefault());
        DATETIME_FORMATTER_MINUTES = new SimpleDateFormat(DATETIME_FORMAT_ISO_MINUTES, Locale.getDefault());
        DATETIME_FORMATTER_SECONDS = new SimpleDateFormat(DATETIME_FORMAT_ISO_SECONDS, Locale.getDefault());
        DATETIME_FORMATTER_MINUTES_ALT = new SimpleDateFormat(DATETIME_FORMAT_ISO_MINUTES_ALT, Locale.getDefault());
    }

    public static String formatCalendar(Calendar calendar, String format) {
        return DateFormat.format(format, calendar.getTime()).toString();
    }

    /**
     * datetime must be non-null, and the literal "null" in any case yields "". hmOnly has three
     * states: null gives date and time, true gives hour and minute, false gives the date only; a
     * value at 13:45:00 with true gives "13:45".
     */
    public static String formatDateString(String datetime, Boolean hmOnly) {
        String formated;

        if (!datetime.equalsIgnoreCase("null")) {
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = null;
            try {
                date = iso.parse(datetime);
            } catch (ParseException e) {
                // On a parse failure nothing is formatted and an empty string is returned.
                RRLog.reportException(e);
                return "";
            }

            if (hmOnly == null) {
                formated = (String) DateFormat.format("yyyy-MM-dd kk:mm:ss", date);
            } else if (hmOnly) {
                formated = (String) DateFormat.format("kk:mm", date);
            } else {
                formated = (String) DateFormat.format("yyyy-MM-dd", date);
            }
        } else {
            formated = "";
        }

        return formated;
    }

    public static long millisUntilBetween(Calendar start, Calendar end) throws ParseException {
        //The end calendar is not used; counts from now until start
        return millisUntil(start);
    }

    /**
     * Negative gaps clamp to zero, so a then five seconds in the past returns 0 rather than -5000.
     */
    public static long millisUntil(Calendar then) {
        Calendar now = Calendar.getInstance();
        long millis = now.getTimeInMillis();
        millis = then.getTimeInMillis() - millis;
        if (millis < 0) {
            millis = 0;
        }

        return millis;
    }

    /**
     * @return milliseconds between two dates, positive value (always)
     * @throws ParseException if the datetime strings are wrong
     */
    public static long millisBetween(String date1, String date2) throws ParseException {
        // date2 is parsed first, so a bad date2 throws before date1 is read.
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(parseDateTime(date2));

        return RRTimeUtil.millisBetween(date1, cal2.getTimeInMillis());
    }

    /**
     * Calculates the elapsed milliseconds between the two parameters, order of operators
     * is irrelevant as it returns an absolute value.
     *
     * @param date1 String representing time in canonical form "yyyy-MM-dd HH:mm:ss"
     * @param date2 Timestamp in milliseconds.
     * @return Difference in milliseconds as an unsigned value
     * @throws ParseException if date1 cannot be parsed
     */
    public static long millisBetween(String date1, long date2) throws ParseException {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(parseDateTime(date1));

        return absoluteDifference(cal1.getTimeInMillis(), date2);
    }

    /**
     * @return absolute difference between two long values.
     */
    public static long absoluteDifference(long a, long b) {
        if (b > a) {
            return b - a;
        } else {
            return a - b;
        }
    }

    /**
     * A new SimpleDateFormat is made per call with the default locale and time zone; it parses
     * leniently, so an hour of 25 rolls over to 01:00 on the next day instead of failing.
     */
    public static Date parseDateTime(String dateTime) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTime);
    }

    public static String formatMillis(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);

        return (String) DateFormat.format(DATETIME_FORMAT_ISO_SECONDS, cal.getTime());
    }

    public static long parseMillis(String date) throws ParseException {
        Calendar cal = Calendar.getInstance();
        cal.setTime(parseDateTime(date));

        return cal.getTimeInMillis();
    }

    /**
     * The shift happens on the calendar, so crossing midnight moves the date: 23:30:00 plus 2
     * hours becomes 01:30:00 the following day, and a negative count subtracts.
     */
    public static String addHours(String date, int hours) throws ParseException {
        Calendar cal = Calendar.getInstance();
        cal.setTime(parseDateTime(date));
        cal.add(Calendar.HOUR_OF_DAY, hours);

        return (String) DateFormat.format(DATETIME_FORMAT_ISO_SECONDS, cal.getTime());
    }

    /**
     * When start is later than end no instant lies within both bounds, so the result is false; it
     * is never null.
     */
    public static Boolean isNowBetween(String start, String end) {
        Calendar currtime = Calendar.getInstance();
        Calendar stime = Calendar.getInstance();
        Calendar etime = Calendar.getInstance();

        try {
            stime.setTime(parseDateTime(start));
            etime.setTime(parseDateTime(end));
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
        // Both ends are inclusive; if parsing fails, now is not treated as within the range.
        return !(currtime.before(stime) || etime.before(currtime));
    }

    /**
     * Returns null when any string is null or fails the strict isValidDateTime check, and also
     * when the subject is before the low bound. Otherwise it is true only when the high bound lies
     * after the subject by more than zero and at most hours hours: subject 10:00:00, high 12:00:00
     * and hours 3 give 7,200,000 ms within 10,800,000, so true; high 14:00:00 gives 14,400,000, so
     * false.
     */
    public static Boolean isWithinHoursAfter(String dateSubject, String dateCompareLow, String dateCompareHigh,
                                             int hours) throws ParseException {
        Boolean result = null;
        //Pre-condition
        if (null == dateSubject || null == dateCompareLow || null == dateCompareHigh
            || false == isValidDateTime(dateSubject)
            || false == isValidDateTime(dateCompareLow)
            || false == isValidDateTime(dateCompareHigh)) {
            return result;
        }

        Calendar calSubject = Calendar.getInstance();
        Calendar calCompareLow = Calendar.getInstance();
        Calendar calCompareHigh = Calendar.getInstance();

        Date dateS = parseDateTime(dateSubject);
        Date dateL = parseDateTime(dateCompareLow);
        Date dateH = parseDateTime(dateCompareHigh);

        calSubject.setTime(dateS);
        calCompareLow.setTime(dateL);
        calCompareHigh.setTime(dateH);

        if (!calSubject.before(calCompareLow)) {
            // A high bound before the subject also makes the difference below negative, which the
            // last branch maps to false.
            if (calCompareHigh.before(calSubject)) { //validation for invalid dateCompareHigh
                result = false;
            }

            long millisSubject = calCompareHigh.getTimeInMillis() - calSubject.getTimeInMillis();
            if (millisSubject > (1000 * 60 * 60 * hours)) {
                result = false;
            } else if (millisSubject > 0) {
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * Strictness comes from a round trip: the parsed date is formatted back and must equal the
     * input exactly. A time part of "9:05:00" formats as "09:05:00", and an hour of 25 rolls to
     * the next day, so both return false.
     */
    public static boolean isValidDateTime(String dateTime) {
        boolean result = true;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (null == dateTime) {
            return false;
        }

        try {
            String formatedDate = dateFormat.format(dateFormat.parse(dateTime));

            if (!formatedDate.equals(dateTime)) {
                result = false;
            }
        } catch (ParseException e) {
            result = false;
        }
        return result;
    }

    //Check if a given timestamp is within an hour of the current local time
    public static boolean isNearNow(String date) {
        long dateDiffMillis;
        boolean dateNearNow = false;
        try {
            // millisBetween already returns an absolute value, so only the one-hour limit of
            // 3,600,000 ms decides; a parse failure leaves the result false.
            dateDiffMillis = RRTimeUtil.millisBetween(date, System.currentTimeMillis());
            if (dateDiffMillis <= 1000 * 60 * 60 && dateDiffMillis >= -1000 * 60 * 60)
                dateNearNow = true;
        } catch (ParseException e) {}

        return dateNearNow;
    }

    /**
     * The passed Calendar is changed in place and the same instance is returned.
     */
    public static Calendar addSeconds(Calendar time, int sec) {
        time.add(Calendar.SECOND, sec);
        return time;
    }

    /**
     * Expects "H:M:S" with three numeric parts and sets that time on today's date, moving it to
     * tomorrow if it is already past: at 18:00, "07:30:00" gives 07:30 tomorrow. A null string,
     * fewer than three parts or a non-number throws inside the try and returns null.
     */
    public static Calendar parseTodayTime(String isoTime) {
        Calendar cTimeToday = Calendar.getInstance();
        Calendar.getInstance();
        try {
            String[] times = isoTime.split(":");
            int hours = 0;
            int minutes = 0;
            int seconds = 0;
            if (times.length > 0) {
                hours = Integer.parseInt(times[0]);
                minutes = Integer.parseInt(times[1]);
                seconds = Integer.parseInt(times[2]);
            }

            Calendar cTimeTarget = Calendar.getInstance();
            cTimeTarget.set(Calendar.HOUR_OF_DAY, hours);
            cTimeTarget.set(Calendar.MINUTE, minutes);
            cTimeTarget.set(Calendar.SECOND, seconds);

            if (cTimeTarget.before(cTimeToday)) {
                //Have already passed today, use tomorrow
                cTimeTarget.add(Calendar.DAY_OF_YEAR, 1);
            }

            return cTimeTarget;

        } catch (Exception e) {
            return null;
        }
    }
}
