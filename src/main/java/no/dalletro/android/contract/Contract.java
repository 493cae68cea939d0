package no.dalletro.android.contract;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.Toast;

import no.dalletro.togital.module.BuildConfigHelper;

@SuppressWarnings("UnusedDeclaration")
public class Contract {

    protected static final String packagePrefix = BuildConfigHelper.APPLICATION_ID;

    protected static final String sharedPrefsName = packagePrefix + "app.SHARED_PREF";

    protected static final String preferenceKeyPrefix = packagePrefix + "preference.key.";

    protected static final String permissionPrefix = packagePrefix + "permission.";

    protected static final String actionPrefix = packagePrefix + "intent.action.";

    protected static final String extraPrefix = packagePrefix + "intent.extra.";

    protected static final String extrasKey = "ExtrasData";

    protected static final String parcelableExtrasKey = "ExtrasParcelableData";

    /**
     * Creates a new preference key by adding the preference key prefix to the key name.
     *
     * @param key the key name to create a preference key for
     * @return a new key string
     */
    public static String preferenceKey(String key) {
        return preferenceKeyPrefix + key;
    }

    /**
     * Creates an intent action name by adding the intent action prefix to the action string.
     *
     * @param name the action string
     * @return the combined action string
     */
    public static String actionName(String name) {
        return actionPrefix + name;
    }

    /**
     * Creates a full extras string key by adding the preamble to it.
     *
     * @param extraName the extras key
     * @return the combined extras key string
     */
    public static String extraName(String extraName) {
        return extraPrefix + extraName;
    }

    /**
     * @return the full extras key string
     */
    public static String extrasDataExtra() {
        return extraPrefix + extrasKey;
    }

    /**
     * @return the full parcelable extras key string
     */
    public static String parcelableExtraName() {
        return extraPrefix + parcelableExtrasKey;
    }

    /**
     * Creates a permission name by adding the package prefix the the permission string
     *
     * @param name the permission string
     * @return the combined permission string
     */
    public static String permissionName(String name) {
        return permissionPrefix + name;
    }

    /**
     * Creates a new Intent with the given action, and adds the given parameter to the intent if it
     * is either a String or Parcelable.
     *
     * @param action the intent action string
     * @param parameter the intent parameter
     * @return an intent with the given action and parameter added as extras
     */
    public static Intent createIntent(String action, Object parameter) {
        Intent intent = intentForAction(action);

        if (parameter instanceof String)
            intent.putExtra(extrasDataExtra(), (String) parameter);

        if (parameter instanceof Parcelable)
            intent.putExtra(parcelableExtraName(), (Parcelable) parameter);

        return intent;
    }

    /**
     * Creates an Intent with the given action
     *
     * @param action the intent action
     * @return an intent containing the given action string
     */
    public static Intent intentForAction(String action) {
        return new Intent(action);
    }

    /**
     * Starts the given intent if there exists a component capable of handling it.
     *
     * @param context a context to start the intent in
     * @param intent the intent to start
     */
    public static void startIfAvailable(Context context, Intent intent) {
        if (canResolve(context, intent))
            context.startActivity(intent);
        else {
            String appNotAvailable = "app not available";
            Toast.makeText(context, appNotAvailable, 1).show();
        }
    }

    /**
     * Sets the given startActivity to be started from the given intent, if there exists a component
     * capable of handling the given intent.
     *
     * @param fragment {@link android.app.Fragment} to set the activity to
     * @param intent the intent to start
     * @param requestCode request code for the activity
     */
    public static void startFragmentIfAvailable(Fragment fragment, Intent intent, int requestCode) {
        if (canResolve(fragment.getActivity(), intent))
            fragment.startActivityForResult(intent, requestCode);
        else {
            String appNotAvailable = "app not available";
            Toast.makeText(fragment.getActivity(), appNotAvailable, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts the given activity for the given intent if there exists a component which can handle
     * the intent.
     *
     * @param activity activity to start the given intent in
     * @param intent the intent to resolve and start
     * @param requestCode the request Code for the startActivityForResult method
     */
    public static void startActivityIfAvailable(Activity activity, Intent intent, int requestCode) {
        if (canResolve(activity, intent))
            activity.startActivityForResult(intent, requestCode);
        else {
            String appNotAvailable = "app not available";
            Toast.makeText(activity, appNotAvailable, 1).show();
        }
    }

    /**
     * Returns if the given context has a component which can handle the given intent.
     *
     * @param context the context to use to resolve
     * @param intent the intent to check if can be resolved
     * @return true if the intent can be resolved
     */
    public static boolean canResolve(Context context, Intent intent) {
        try {
            return intent.resolveActivity(context.getPackageManager()) != null;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }
}
