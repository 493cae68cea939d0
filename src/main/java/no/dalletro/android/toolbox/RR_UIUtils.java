package no.dalletro.android.toolbox;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

/**
 * Unit conversion, time text, view and platform-version helpers.
 */
public class RR_UIUtils {
    /** Number of milliseconds in a standard second. */
    private static final int MILLIS_PER_SECOND = 1000;

    /** Number of milliseconds in a standard minute. */
    private static final int MILLIS_PER_MINUTE = 60 * 1000;

    /** Number of milliseconds in a standard hour. */
    private static final int MILLIS_PER_HOUR = 60 * 60 * 1000;

    /** Number of milliseconds in a standard day. */
    private static final int MILLIS_PER_DAY = 24 * 60 * 60 * 1000;


    private static final int REQUEST_CODE = 32771;

    private static final int LUMINANCE_THRESHOLD = 130;
    /**
     * Shared mutable state; not safe for concurrent use.
     */
    private static StringBuilder formatBuilder = new StringBuilder(50);
    private static Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
    private static final long classLoadTime = System.currentTimeMillis();


    /**
     * Instance method unlike the other conversions, so a class instance is needed to call it.
     */
    public float pxToDp(final Context context, final float px) {
        // 160 dpi is the baseline density; at 320 dpi, 100 px gives 50 dp.
        return px / (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    /**
     * This method converts density independent pixels to device specific pixels.
     *
     * @param activityContext
     *            Context to get resources and device specific display metrics
     * @param dp
     *            A value in dp (density independent pixels) unit. Which we need
     *            to convert into pixels
     * @return An int value to represent px equivalent to dp depending on
     *         device density
     */
    public static int dpToPx(final Context activityContext, final int dp) {
        Resources resource = activityContext.getResources();
        DisplayMetrics metrics = resource.getDisplayMetrics();
        // Truncates; at 240 dpi, 3 dp gives 4.5 and returns 4.
        return (int) (dp * (metrics.densityDpi / 160f));
    }

    public static int dpToPxRounded(final Context activityContext, final int dp) {
        Resources resource = activityContext.getResources();
        DisplayMetrics metrics= resource.getDisplayMetrics();
        // Adding 0.5 before the cast rounds positive values; at density 1.5, 3 dp gives 5.
        return (int) ((dp * metrics.density) + 0.5f);
    }

    public static float dpToPxFloat(final Context activityContext, final float dp) {
        Resources resource = activityContext.getResources();
        DisplayMetrics metrics = resource.getDisplayMetrics();

        return dp * (metrics.densityDpi / 160f);
    }

    /**
     * Converts the time from given date until now to text
     *  with units dependent on time from now (days, hours, minutes)
     *
     * @param from date to convert
     * @return Text representation of from date until now
     */
    public static String timeAgo(Date from) {
        long timeSince;
        String ago;
        DateFormat dateFormat;
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();

        String abbreviationMinute = "min";
        String abbreviationMinutes = "min";
        String abbreviationHour = "h";
        String abbreviationHours = "h";
        String abbreviationDay = "d";
        String abbreviationDays = "d";
        String abbreviationDateFormat = "dd MMM";

        now.setTime(new Date());
        then.setTime(from);

        timeSince = now.getTimeInMillis() - then.getTimeInMillis();

        // Integer division; 59 minutes 59 seconds still reports "59min", and one hour gives "1h".
        if (timeSince / MILLIS_PER_MINUTE < 60) {
            ago = timeSince / MILLIS_PER_MINUTE == 1
                    ? timeSince / MILLIS_PER_MINUTE + abbreviationMinute
                    : timeSince / MILLIS_PER_MINUTE + abbreviationMinutes;
        } else if (timeSince / MILLIS_PER_HOUR < 24) {
            ago = timeSince / MILLIS_PER_HOUR == 1
                    ? timeSince / MILLIS_PER_HOUR + abbreviationHour
                    : timeSince / MILLIS_PER_HOUR + abbreviationHours;
        } else if (timeSince / MILLIS_PER_DAY < 30) {
            ago = timeSince / MILLIS_PER_DAY == 1
                    ? timeSince / MILLIS_PER_DAY + abbreviationDay
                    : timeSince / MILLIS_PER_DAY + abbreviationDays;
        } else {
            // Older than 30 days shows a day and month such as "05 Mar" in the default locale.
            dateFormat = new SimpleDateFormat(abbreviationDateFormat);
            ago = dateFormat.format(from);
        }
        return ago;
    }

    public static String relativeTimeAgo(long timeMillis, Context activityContext) {
        long delay = 0;
        // Values below 10^12 are treated as seconds; 1.4e9 seconds becomes 1.4e12 ms.
        if(timeMillis < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            delay = timeMillis * 1000;
        } else {
            delay = timeMillis;
        }
        long now = getCurrentTime(activityContext);
        // Future or non-positive times return null.
        if (delay <= now && delay > 0) {
            long diff = now - delay;
            if (diff < 1 * MILLIS_PER_MINUTE) {
                return "just now";
            } else if (diff < 2 * MILLIS_PER_MINUTE) {
                return "a minute ago";
            } else if (diff < 50 * MILLIS_PER_MINUTE) {
                return diff / MILLIS_PER_MINUTE + " minutes ago";
            } else if (diff < 90 * MILLIS_PER_MINUTE) {
                return "an hour ago";
            } else if (diff < 24 * MILLIS_PER_HOUR) {
                return diff / MILLIS_PER_HOUR + " hours ago";
            } else if (diff < 48 * MILLIS_PER_HOUR) {
                return "yesterday";
            } else {
                // 48 hours or more; 3.5 days reads "3 days ago".
                return diff / MILLIS_PER_DAY + " days ago";
            }
        }
        return null;
    }



    /** Give textview html formatted string and set MovementMethod based on whether the text has a link
     *
     * @param view
     * @param html
     */
    public static void setHtmlText(TextView view, String html) {
        if (TextUtils.isEmpty(html)) {
            view.setText("");
        } else {
            // Only text with both angle brackets is parsed as HTML and gets clickable links.
            if (html.contains("<") && html.contains(">")) {
                view.setText(Html.fromHtml(html));
                view.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                view.setText(html);
            }
        }
    }

    /** Remove the braces around {text} and make the enclosed text bold
     */
    public static Spannable boldBracedText(String text) {
        // Each brace pair is removed and its contents made bold; "a {b} c" becomes "a b c" with b
        // bold.
        SpannableStringBuilder bolded = new SpannableStringBuilder(text);
        {
            int offset=0;
            int from=0-1;
            // Throws if an opening brace has no closing brace, since indexOf returns -1; nested
            // braces are not supported.
            while((from = text.indexOf('{' , from))!=-1){
                int to = text.indexOf('}',from);
                // offset counts braces already removed, mapping positions in the original text
                // into the shrinking builder.
                bolded.delete(from-offset,from-offset+1);
                bolded.delete(to-offset-1,to-offset);
                // Each pair gets its own span instance, so every pair stays bold.
                bolded.setSpan(new StyleSpan(Typeface.BOLD), from-offset,to-offset-1,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                offset+=2;
                // continue searching after the closing brace
                from = to;
            }
        }

        return bolded;
    }

    /** Set preferred package to launch url intent with (e.g. open urls in a browser) */
    public static void setPreferredPackage(Context context, Intent intent, String preferred) {
        final PackageManager pm = context.getPackageManager();
        final List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);

        for (ResolveInfo info : activities) {
            String pkgName = info.activityInfo.packageName;
            // The package is set only if it can handle the intent; otherwise the intent is left
            // unchanged.
            if (pkgName.equals(preferred)) {
                intent.setPackage(preferred);
                break;
            }
        }
    }


    /** Determine if the device has a menu key.
     *
     * @param activity Activity context to test
     * @return boolean to represent whether a menu button is present or not
     */
    @SuppressLint("NewApi")
    public static boolean hasMenuKey(Activity activity) {
        // On API 16+ the device is asked; on 11 to 15 it is assumed absent; before 11 it is
        // assumed present.
        if (RR_UIUtils.isJellyBeanOrLater()) {
            return ViewConfiguration.get(activity).hasPermanentMenuKey();
        } else if (RR_UIUtils.isHoneycombOrLater() || RR_UIUtils.isHoneycombMr1OrLater()) {
            return false;
        }
        return true;
    }

    /** Show menu */
    @SuppressLint("NewApi")
    public static void openMenu(Activity activity) {
        if (RR_UIUtils.isHoneycombOrLater()) {
            // From API 11 the options menu is rebuilt before it is opened.
            activity.invalidateOptionsMenu();
            activity.openOptionsMenu();
        } else {
            activity.openOptionsMenu();
        }
    }

    public static boolean isDarkColor(int color) {
        // Weighted brightness of 0 to 255 in percent; white gives 255 and counts as light, 130 or
        // below counts as dark.
        return (30 * Color.red(color) + 59 * Color.green(color) + 11 * Color
                .blue(color)) /
                100 <= LUMINANCE_THRESHOLD;
    }

    /** Marks given notification as "fired" to signal that the user has
     * received a notification about it
     *
     * @param context Context to use when getting default preferences
     * @param notificationId String identifying notification to be marked as
     *                       fired.
     *  @return true, if the notification was already marked as fired
     * */
    public static boolean markNotificationFired(Context context, String notificationId) {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // One preference key per id, e.g. "notification_fired_42".
        final String notificationKey = String.format("notification_fired_%s", notificationId);
        boolean valueBefore = prefs.getBoolean(notificationKey, false);
        // commit writes synchronously, so a repeat call right after always sees true.
        prefs.edit().putBoolean(notificationKey, true).commit();
        return valueBefore;
    }
    /**
     * @return the current epoch time
     */
    public static long getCurrentTime(Context context) {
        // The context is unused; wall-clock time that moves if the user changes the clock.
        return System.currentTimeMillis();
    }

    /** Safely open a URL in a browser. */
    public static void startActivitySafely(Context activityContext, Intent intent) {
        try {
            activityContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Catches only a missing activity; other failures propagate.
            Toast.makeText(activityContext, "Couldn't open link", Toast.LENGTH_SHORT).show();
        }
    }

    /** Safely open an intent. */
    public static void startActivityOrToast(Context activityContext, Intent intent) {
        // Checks first, so no exception is raised for an unresolvable intent.
        if (intent.resolveActivity(activityContext.getPackageManager()) != null) {
            activityContext.startActivity(intent);
        } else {
            Toast.makeText(activityContext, "app not available", Toast.LENGTH_LONG).show();
        }
    }

    /** Safely open an intent. */
    public static boolean tryStartActivity(Context activityContext, Intent intent) {
        boolean ok = false;
        // Returns false when nothing resolves or starting is denied; other exceptions propagate.
        try {
            if (intent.resolveActivity(activityContext.getPackageManager()) != null) {
                activityContext.startActivity(intent);
                ok = true;
            }
        } catch (java.lang.SecurityException e) {
        }
        return ok;
    }


    /**
     * All activities that may be set to be enabled/disabled based on whether we're running on a
     * large screen device or on a smaller device.
     */
    private static final Class[] phoneActivities =
            new Class[] {
             };

    private static final Class[] tabletActivities =
            new Class[] {
             };

    /**
     * Specifies whether the activities specified in the {@link #phoneActivities} and
     * {@link #tabletActivities} lists should be enabled or disabled.
     *
     * @param activityContext A Context object
     */
    public static void setTabletActivitiesEnabled(Context activityContext) {
        // Components are enabled for one screen class and disabled for the other; DONT_KILL_APP
        // keeps the process running.
        final boolean largeScreen = isTablet(activityContext);

        final PackageManager pm = activityContext.getPackageManager();

        for (Class cls : RR_UIUtils.phoneActivities) {
            pm.setComponentEnabledSetting(new ComponentName(activityContext, cls),
                    largeScreen
                            ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        }

        for (Class cls : RR_UIUtils.tabletActivities) {
            pm.setComponentEnabledSetting(new ComponentName(activityContext, cls),
                    largeScreen
                            ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void setActivatedIfSupported(View view, boolean activated) {
        if (RR_UIUtils.isHoneycombOrLater()) {
            view.setActivated(activated);
        }
    }

    /** Check if the device running this app is Android 2.2 (API level 8) or more */
    public static boolean isFroyoOrLater() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO;
    }

    /** Check if the device running this app is Android 2.3 (API level 9) or more */
    public static boolean isGingerbreadOrLater() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD;
    }

    /** Check if the device running this app is Android 3.0 (API level 11) or more */
    public static boolean isHoneycombOrLater() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;
    }

    /** Check if the device running this app is Android 3.1 (API level 12) or more */
    public static boolean isHoneycombMr1OrLater() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    /** Check if the device running this app is Android 3.2 (API level 13) or more */
    public static boolean isHoneycombMr2OrLater() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2;
    }

    /** Check if the device running this app is Android 4.0 (API level 14) or more */
    public static boolean isIceCreamSandwichOrLater() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /** Check if the device running this app is Android 4.0.3 (API level 15) or more */
    public static boolean isIceCreamSandwichMr1OrLater() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

    /** Check if the device running this app is Android 4.1 (API level 16) or more */
    public static boolean isJellyBeanOrLater() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isJellyBeanMr1OrLater() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static boolean isJellyBeanMr2OrLater() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2;
    }
    /* Methods to determine if we run on a large screen */
    public static boolean isLargeScreen(final Context context) {
        // Masks the size bits; large and xlarge both pass.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isTablet(final Context context) {
        // Large screens before API 11 are not counted as tablets.
        return RR_UIUtils.isHoneycombOrLater() && isLargeScreen(context);
    }

    /** Returns the byte size of given bitmap, using getByteCount() on Android API 12 and later
     *
     * @param bitmap
     * @return the byte size of given bitmap
     */
    @SuppressLint("NewApi")
    public static long getBitmapSize(Bitmap bitmap) {
        if (RR_UIUtils.isHoneycombMr1OrLater()) {
            return bitmap.getByteCount();
        } else {
            // Row bytes times height approximates getByteCount on older releases.
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
    }

    /** Returns true if given ComponentName is among the preferred activities. */
    public static boolean isPreferredActivity(Context context, ComponentName componentName) {
        ArrayList<ComponentName> prefActList = new ArrayList<ComponentName>();
        ArrayList<IntentFilter> intentList = new ArrayList<IntentFilter>();

        // Fills the lists with this app's preferred activities.
        context.getPackageManager().getPreferredActivities(
                intentList, prefActList, null);

        return prefActList.contains(componentName);
    }


    /**
     * Utility method to handle the cross-fade effect when switching between two views within an
     * activity or fragment's layout.
     *
     * @param activityContext
     * @param show boolean representing whether to show the first view or the second
     * @param viewFade reference to the first view (to fade in or out)
     * @param viewShow reference to the second view (to fade in or out)
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static void crossFade(Context activityContext, final boolean show,
                                 final View viewFade, final View viewShow) {
        // Without animation support, visibility is set directly.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            // On Android 3.2+ (honeycomb MR2) cross fade!
            int shortAnimTime = activityContext.getResources()
                    .getInteger(android.R.integer.config_shortAnimTime);

            // Both views are made visible before fading so the animation shows; the end listener
            // hides the faded one.
            viewShow.setVisibility(View.VISIBLE);
            viewShow.animate()
                    .setDuration(shortAnimTime)
                    .alpha(show ? 1f : 0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            viewShow.setVisibility(show ? View.VISIBLE : View.GONE);
                        }
                    });

            viewFade.setVisibility(View.VISIBLE);
            viewFade.animate()
                    .setDuration(shortAnimTime)
                    .alpha(show ? 0f : 1f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            viewFade.setVisibility(show ? View.GONE : View.VISIBLE);
                        }
                    });
        } else {
            // On older devices, just show/hide
            viewShow.setVisibility(show ? View.VISIBLE : View.GONE);
            viewFade.setVisibility(!show ? View.VISIBLE : View.GONE);
        }
    }


}
