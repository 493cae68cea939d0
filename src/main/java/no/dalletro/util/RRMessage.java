/*
 * Shows a toast centred on screen whose view is inflated from a layout, tinted by a style code and
 * filled with a title and an optional second line. The shorter show overloads supply defaults
 * (empty secondary text, a null drawable, the info style and Toast.LENGTH_SHORT) and all end in
 * the six-argument overload, which inflates, colours and displays the view.
 */
package no.dalletro.util;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import no.dalletro.togital.app.R;

public class RRMessage {

    /**
     * Opaque ARGB background colours, each picked by the matching STYLE_ constant in the switch
     * below.
     */
    public static final int ERROR_COLOR = 0xFFFF4444;
    public static final int WARNING_COLOR = 0xFF99CC00;
    public static final int INFO_COLOR = 0xFF33B5E5;
    public static final int STYLE_ERROR = 0;
    public static final int STYLE_WARNING = 1;
    public static final int STYLE_INFO = 2;

    public static final int TOAST_DURATION_MS = 15000;


    public static void show(Activity activity, String message) {
        RRMessage.show(activity, message, "", null, STYLE_INFO, Toast.LENGTH_SHORT);
    }

    public static void show(Activity activity, String primaryText, String secondaryText) {
        RRMessage.show(activity, primaryText, secondaryText, null, STYLE_INFO, Toast.LENGTH_SHORT);
    }

    public static void show(Activity activity, String primaryText, String secondaryText, Drawable drawable) {
        RRMessage.show(activity, primaryText, secondaryText, drawable, STYLE_INFO, Toast.LENGTH_SHORT);
    }

    public static void show(Activity activity, String primaryText, String secondaryText, Drawable drawable, int style) {
        RRMessage.show(activity, primaryText, secondaryText, drawable, style, Toast.LENGTH_SHORT);
    }

    public static void show(Activity activity, String primaryText, String secondaryText, Drawable drawable, int style, int duration) {
        // The instanceof test is false only for a null activity, so a null activity returns
        // without showing anything.
        if (activity instanceof Activity) {
            LayoutInflater inflater = activity.getLayoutInflater();
            // If the activity has no view with this id, the container is null and inflate returns
            // the newly inflated layout itself; with a non-null container, inflate attaches the
            // layout to it and returns the container.
            ViewGroup container = (ViewGroup) activity.findViewById(R.id.toast_layout_root);
            View layout = inflater.inflate(R.layout.toast_layout, container);

            // A style outside 0 to 2 matches no case and keeps the layout's own background.
            switch (style) {
                case RRMessage.STYLE_ERROR:
                    layout.setBackgroundColor(ERROR_COLOR);
                    break;
                case RRMessage.STYLE_INFO:
                    layout.setBackgroundColor(INFO_COLOR);
                    break;
                case RRMessage.STYLE_WARNING:
                    layout.setBackgroundColor(WARNING_COLOR);
                    break;
            }


            boolean primaryActive = false;

            TextView primary = (TextView) layout.findViewById(R.id.text_title);
            // Only null hides the title; an empty string keeps the title view shown with no text.
            if (primaryText != null) {
                primaryActive = true;
                primary.setText(primaryText);
                primary.setTextColor(Color.WHITE);
            } else {
                primary.setVisibility(View.GONE);
            }


            //Secondary text is optional, adds to the title text if present.
            if (!TextUtils.isEmpty(secondaryText)) {
                // The divider is shown only when both texts are present; show(activity, "Saved")
                // passes "" as secondary text, so neither the divider nor the secondary view is
                // made visible.
                if (primaryActive)
                    layout.findViewById(R.id.divider).setVisibility(View.VISIBLE);
                TextView secondary = (TextView) layout.findViewById(R.id.text_value);
                secondary.setVisibility(View.VISIBLE);
                secondary.setText(secondaryText);
                secondary.setTextColor(Color.WHITE);
            }

            Toast toast = new Toast(activity);
            toast.setGravity(Gravity.CENTER, 0, 0);
            // The duration goes straight to Toast.setDuration, which takes Toast.LENGTH_SHORT or
            // Toast.LENGTH_LONG.
            toast.setDuration(duration);
            toast.setView(layout);
            toast.show();

        }
    }
}
