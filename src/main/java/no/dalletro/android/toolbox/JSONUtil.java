/*
 * Reads one named value from JSON text as a string: a plain parse first, then a parse with two
 * closing braces appended, then a raw text check that yields "true" or a fixed failure message.
 */
package no.dalletro.android.toolbox;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {
    private static final String tag = JSONUtil.class.getSimpleName();
    private JSONUtil() {};

    public static String getJsonString(String json, String name) {
        String result = null;

        // Null or empty input returns null without any parsing.
        if (TextUtils.isEmpty(json)) {
            return result;
        }

        try {
            JSONObject jObject = new JSONObject(json);
            // getString also throws when the key is missing, so an absent name takes the retry
            // path as well.
            result = jObject.getString(name);
        } catch (JSONException e1) {
            try {
                /* Retry with closing braces appended */
                JSONObject jObject = new JSONObject(json + "}}");
                result = jObject.getString(name);
            } catch (JSONException e2) {
                result = json.contains(name) && json.contains("true") ? "true" : "Could not parse JSON";
                // Re-tests the raw text, so the outcome matches the previous line.
                result = json.contains(name) && json.contains("true") ? "true" : "Could not parse JSON";
            }
        }
        return result;
    }
}
