/*
 * Keeps the app's account details, payment state, session flags, map and location settings and
 * cached-data markers as key/value pairs in one Android SharedPreferences file. Instance methods
 * read through the handle opened in the constructor and write through one long-lived Editor,
 * committing synchronously after each change. Static helpers reopen the same file by name from any
 * Context and write with apply. Compound values are either spread over several keys (the user) or
 * stored as Gson JSON (the information list, the favorite ticket). Getters supply defaults for
 * absent keys, so a new or cleared file reads as logged out, "sms" payment and all data flags off.
 */
package no.dalletro.mobileticket.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;

import no.dalletro.android.contract.Contract;
import no.dalletro.location.LocationConstants;
import no.dalletro.mobileticket.data.model.InformationList;
import no.dalletro.mobileticket.data.model.Ticket;
import no.dalletro.mobileticket.data.model.User;
import no.dalletro.util.RRAppData;

/**
 * Typed accessors over a single preferences file: the fields below are key strings, and each
 * getter pairs a key with the default it returns when that key is absent.
 */
public class SharedPrefsConfig extends AppConfig {

    /**
     * Recognised payment type values; getPaymentType and getUser fall back to "sms", the first
     * entry, when no type is stored.
     */
    public static final String[] PAYMENT_TYPES = new String[] {"sms", "payex"};
    public static final String KEY_USER_ID = "no.dalletro.mobileticket.AKTsp.userId";
    public static final String KEY_USER_WS_ID = "no.dalletro.mobileticket.AKTsp.user_ws_id";
    public static final String KEY_USER_SPECIAL = "no.dalletro.mobileticket.AKTsp.user_special";
    public static final String KEY_LOGGED_OUT = "no.dalletro.mobileticket.AKTsp.logged_out";
    public static final String KEY_REMEMBER = "no.dalletro.mobileticket.AKTsp.remember";
    public static final String KEY_USER_IS_NEW = "no.dalletro.mobileticket.AKTsp.user_is_new";
    public static final String KEY_USER_PAYMENT_TYPE = "no.dalletro.mobileticket.AKTsp.user_payment_type";
    public static final String KEY_USER_CARD_STATUS = "no.dalletro.mobileticket.AKTsp.user_card_status";
    public static final String KEY_USER_SMS_STATUS = "no.dalletro.mobileticket.AKTsp.user_sms_status";
    public static final String KEY_USER_PAYMENT_CARD = "no.dalletro.mobileticket.AKTsp.user_payment_card";
    public static final String KEY_USER_PAYMENT_SMS = "no.dalletro.mobileticket.AKTuser_payment_sms";
    public static final String KEY_DEVICE_ID_HASHED = "no.dalletro.mobileticket.AKTsp.device_id_hashed";
    public static final String KEY_USER_ID_HASHED = "no.dalletro.mobileticket.AKTsp.user_id_hashed";
    public static final String KEY_FAVORITE_TICKET = "no.dalletro.mobileticket.AKTsp.favorite_ticket";
    public static final String KEY_PURCHASE_TICKET = "no.dalletro.mobileticket.AKTsp.purchase_ticket";

    /**
     * Compared case-insensitively by isCardStatusOk and isSmsStatusOk.
     */
    private static final String STATUS_OK = "ok";
    /**
     * Bare key used by the static favorite-ticket helpers; it differs from KEY_FAVORITE_TICKET, so
     * the two never share a value.
     */
    private static final String FAVORITE_TICKET_KEY = "favorite_ticket";
    private static final String NB_TIMETABLE_LAST_MODIFIED_KEY = "nb_timetable_last_modified";
    /**
     * Built by Contract.preferenceKey when the class loads; saveInformation and getInformation
     * store the raw JSON text under it.
     */
    private static final String INFORMATION_KEY = Contract.preferenceKey("INFORMATION_POJO");
    /**
     * These public keys are read both by instance accessors here and, through the static helpers,
     * by code holding only a Context; both paths reach the same file.
     */
    public static String FOLLOW_LOCATION_CHANGES_KEY = "SP_KEY_FOLLOW_LOCATION_CHANGES";
    public static String LAST_LOCATION_UPDATE_ADDRESS_KEY = "SP_KEY_LAST_LOCATION_UPDATE_ADDRESS";
    public static String RUN_ONCE_KEY = "SP_KEY_RUN_ONCE";
    public static String TICKETS_OFFLINE_KEY = "SP_KEY_TICKETS_OFFLINE";
    public static String IS_CONNECTED_KEY = "SP_KEY_IS_CONNECTED";
    public static String OLD_IMAGES_DIRECTORY_CHECKED_KEY =
            "sp_key_checked_old_images_directory";
    public static String IN_BACKGROUND_KEY = "EXTRA_KEY_IN_BACKGROUND";
    private static final String KEY_DATA = "no.dalletro.mobileticket.AKTsp.data";
    private static final String KEY_ZONES = "no.dalletro.mobileticket.AKTsp.zones";
    private static final String KEY_BUS_STOPS = "no.dalletro.mobileticket.AKTsp.bus_stops";
    private static final String KEY_PRODUCTS = "no.dalletro.mobileticket.AKTsp.products";
    private static final String KEY_LINES = "no.dalletro.mobileticket.AKTsp.lines";
    private static final String KEY_USER_FLAG = "no.dalletro.mobileticket.AKTsp.user";
    private static final String KEY_TICKETS = "no.dalletro.mobileticket.AKTsp.tickets";
    private static final String KEY_LOCATION = "no.dalletro.mobileticket.AKTsp.location";
    private static final String KEY_TIME = "no.dalletro.mobileticket.AKTsp.time";
    private static final String KEY_JAVASCRIPT_MAP = "no.dalletro.mobileticket.AKTsp.javascript_map";
    private static final String KEY_LATITUDE = "no.dalletro.mobileticket.AKTsp.latitude";
    private static final String KEY_LONGITUDE = "no.dalletro.mobileticket.AKTsp.longitude";
    private static final String KEY_MILLISECONDS = "no.dalletro.mobileticket.AKTsp.milliseconds";
    private static final String KEY_REQUEST_LOCATION_UPDATES = "no.dalletro.mobileticket.AKTsp.requestLocationUpdates";
    private static final String KEY_SHOW_HISTORY_LIST = "no.dalletro.mobileticket.AKTsp.showHistoryList";
    private static final String KEY_TICKET_FROM_HISTORY = "no.dalletro.mobileticket.AKTticketFromHistory";
    private static final String KEY_TIME_CHANGED = "no.dalletro.mobileticket.AKTsp.timeChanged";
    private static final String KEY_DEFAULT_USER_AGENT = "no.dalletro.mobileticket.AKTsp.defaultUserAgent";
    private static final String KEY_START_BUS_STOP = "no.dalletro.mobileticket.AKTsp.startBusStop";
    private static final String KEY_END_BUS_STOP = "no.dalletro.mobileticket.AKTsp.endBusStop";
    private static final String KEY_FROM_ROUTE_ID = "no.dalletro.mobileticket.AKTsp.fromRouteId";
    private static final String KEY_TO_ROUTE_ID = "no.dalletro.mobileticket.AKTsp.toRouteId";
    private static final String KEY_ACTIVE_LINE_ID = "no.dalletro.mobileticket.AKTsp.activeLineId";
    private static final String KEY_LAST_APP_VERSION = "no.dalletro.mobileticket.AKTsp.last_app_version";
    private static final String KEY_TEMP_PAYMENT_TYPE = "no.dalletro.mobileticket.AKTsp.temp_payment_type";
    private static final String KEY_TEMP_PASSWORD = "no.dalletro.mobileticket.AKTsp.temp_password";
    private static final String KEY_USER_PHONE_NUMBER = "no.dalletro.mobileticket.AKTsp.user_phone_number";
    private static final String KEY_USER_AUTH_NAME = "no.dalletro.mobileticket.AKTsp.user_auth_name";
    private static final String KEY_USER_USERNAME = "no.dalletro.mobileticket.AKTsp.user_username";
    private static final String KEY_USER_PAYMENT_CARD_NR = "no.dalletro.mobileticket.AKTsp.shared_prefs_user_payment_card_nr";
    private static final String KEY_PASSWORD = "no.dalletro.mobileticket.AKTsp.password";
    private static final String KEY_EMAIL = "no.dalletro.mobileticket.AKTsp.email";
    private static final String KEY_EMAIL_RECEIPT = "no.dalletro.mobileticket.AKTsp.email_receipt";
    private static final String KEY_DISCOUNT_CODE = "no.dalletro.mobileticket.AKTsp.discount_code";
    private static final String KEY_DISCOUNT_CODE_NAME = "no.dalletro.mobileticket.AKTsp.discount_code_name";
    private static final String KEY_DISCOUNT_CODE_ID = "no.dalletro.mobileticket.AKTsp.discount_code_id";
    private static final String KEY_EUROBONUS_CODE = "no.dalletro.mobileticket.AKTsp.eurobonus_code";
    private static final String KEY_EUROBONUS_TOTAL_POINTS = "no.dalletro.mobileticket.AKTsp.eurobonus_total_points";
    private static final String KEY_TEMP_EMAIL = "no.dalletro.mobileticket.AKTsp.temp_email";


    /**
     * Opened once in the constructor; every instance getter reads through it via getPrefs.
     */
    private SharedPreferences prefs;
    /**
     * One editor shared by the instance setters: each put is staged on it, and the commit that
     * follows writes everything staged on it at that moment.
     */
    private SharedPreferences.Editor editor;

    /**
     * Opens the file in MODE_PRIVATE and creates the editor up front; the static helpers open the
     * same file name, so values written either way are visible to both.
     */
    public SharedPrefsConfig(Context context) {
        this.prefs = context.getSharedPreferences("no.dalletro.mobileticket.AKT.config.sharedprefs", Context.MODE_PRIVATE);
        this.editor = this.prefs.edit();
    }

    private SharedPreferences getPrefs() {
        return prefs;
    }

    public boolean hasCredentials() {
        // True only when both the stored password and username are non-empty; absent keys read as
        // "" and so count as missing.
        return !getPassword().equals("") && !getUsername().equals("");
    }

    public boolean isNewUser() {
        return readIsNewUser();
    }

    /** Logged in: signed in since the last log out, with the credentials still stored. */
    public boolean isLoggedIn() {
        // KEY_LOGGED_OUT defaults to true, so a file that never recorded a login reads as logged
        // out even with credentials stored; both setLoggedOut(false) and saved credentials are
        // needed.
        return !getPrefs().getBoolean(KEY_LOGGED_OUT, true) && hasCredentials();
    }

    public void setLoggedOut(boolean loggedOut) {
        this.editor.putBoolean(KEY_LOGGED_OUT, loggedOut);
        this.editor.commit();
    }

    public boolean isRemembered() {
        return getRemember();
    }

    public boolean isDataSaved() {
        return getData();
    }

    public void clear() {
        // Removes every key in the file, including ones written by the static helpers and all
        // cached-data flags, then commits synchronously.
        this.editor.clear();
        this.editor.commit();
    }

    public String getPhoneNumber() {
        return getPrefs().getString(KEY_USER_PHONE_NUMBER, "");
    }

    public String getUsername() {
        return getPrefs().getString(KEY_USER_USERNAME, "");
    }

    public void setAuthName(String authName) {
        this.editor.putString(KEY_USER_AUTH_NAME, authName);
        this.editor.commit();
    }

    public String getAuthName() {
        return getPrefs().getString(KEY_USER_AUTH_NAME, "");
    }

    public String getPaymentType() {
        return getPrefs().getString(KEY_USER_PAYMENT_TYPE, "sms");
    }

    public boolean isCardStatusOk() {
        // An absent status yields the placeholder "'null'", which matches neither accepted value,
        // so a missing card status reads as not ok; "pending" and "ok" in any case pass, e.g. "OK"
        // gives true and "failed" gives false.
        String status = getPrefs().getString(KEY_USER_CARD_STATUS, "'null'");
        return status.equalsIgnoreCase("pending") || status.equalsIgnoreCase(STATUS_OK);
    }

    public boolean isSmsStatusOk() {
        // Unlike the card check, a missing SMS status defaults to "ok" and reads as ok; only "ok"
        // in any case is accepted, so "pending" gives false.
        return getPrefs().getString(KEY_USER_SMS_STATUS, STATUS_OK).equalsIgnoreCase(STATUS_OK);
    }

    public boolean hasPaymentCard() {
        return getPrefs().getBoolean(KEY_USER_PAYMENT_CARD, false);
    }

    public CharSequence getPaymentCardNumber() {
        // Stored as a String and returned as a CharSequence; empty when no card number has been
        // saved.
        return getPrefs().getString(KEY_USER_PAYMENT_CARD_NR, "");
    }

    public boolean isPaymentSms() {
        // Defaults to true, so with nothing stored SMS payment reads as available.
        return getPrefs().getBoolean(KEY_USER_PAYMENT_SMS, true);
    }

    public String getPassword() {
        return getPrefs().getString(KEY_PASSWORD, "");
    }

    public String getEmail() {
        return getPrefs().getString(KEY_EMAIL, "");
    }

    public boolean isRequestLocationUpdates() {
        return getPrefs().getBoolean(KEY_REQUEST_LOCATION_UPDATES, false);
    }

    private boolean readIsNewUser() {
        return getPrefs().getBoolean(KEY_USER_IS_NEW, false);
    }

    public Boolean getRemember() {
        return getPrefs().getBoolean(KEY_REMEMBER, false);
    }

    /**
     * Each of these Boolean flag getters defaults to false when its key is unset, so a new or
     * cleared file reports every flag as off.
     */
    public Boolean getData() {
        return getPrefs().getBoolean(KEY_DATA, false);
    }

    public Boolean getZones() {
        return getPrefs().getBoolean(KEY_ZONES, false);
    }

    public Boolean getBusStops() {
        return getPrefs().getBoolean(KEY_BUS_STOPS, false);
    }

    public Boolean getProducts() {
        return getPrefs().getBoolean(KEY_PRODUCTS, false);
    }

    public Boolean getLines() {
        return getPrefs().getBoolean(KEY_LINES, false);
    }

    public Boolean getUserFlag() {
        return getPrefs().getBoolean(KEY_USER_FLAG, false);
    }

    public Boolean getTickets() {
        return getPrefs().getBoolean(KEY_TICKETS, false);
    }

    public Boolean getLocation() {
        return getPrefs().getBoolean(KEY_LOCATION, false);
    }

    public String getTime() {
        // Returns null rather than "" when no time has been stored, so callers must handle null.
        return getPrefs().getString(KEY_TIME, null);
    }

    public String getJavascriptMap() {
        // The default command uses the same coordinates as the getLatitude and getLongitude
        // defaults; saveJavascriptMapCenter replaces it.
        return getPrefs().getString(KEY_JAVASCRIPT_MAP, "javascript:centerAt(58.144984753793,7.9904901773165,10)");
    }

    public double getLatitude() {
        // Coordinates are stored as strings and parsed on every read; a stored value that
        // Double.valueOf cannot parse throws NumberFormatException here.
        String latitudeStr = getPrefs().getString(KEY_LATITUDE, "58.144984753793");
        return Double.valueOf(latitudeStr);
    }

    public double getLongitude() {
        String longitudeStr = getPrefs().getString(KEY_LONGITUDE, "7.9904901773165");
        return Double.valueOf(longitudeStr);
    }

    public long getMilliseconds() {
        // Long.MIN_VALUE is the result when setMilliseconds was never called, which keeps it apart
        // from a stored 0.
        return getPrefs().getLong(KEY_MILLISECONDS, Long.MIN_VALUE);
    }

    private int getLastAppVersion() {
        // Defaults to 0, so the first comparison against a nonzero versionCode fails.
        return getPrefs().getInt(KEY_LAST_APP_VERSION, 0);
    }

    // Returns whether the stored app version matches the running one; stores the running one if not.
    public boolean isAppVersionCurrent() {
        boolean result;
        // Trace: with 0 stored and versionCode 7, the else branch stores 7 and returns false; the
        // next call compares 7 with 7 and returns true, so a version change is reported only once.
        if(RRAppData.versionCode == getLastAppVersion()) {
            result = true;
        } else {
            setLastAppVersion(RRAppData.versionCode);
            result = false;
        }
        return result;
    }

    public String[] getTempCredentials() {
        // Each slot falls back to its permanent counterpart when no temporary value is stored:
        // index 0 is email, 1 password, 2 payment type.
        return new String[]{
                getPrefs().getString(KEY_TEMP_EMAIL, getEmail()),
                getPrefs().getString(KEY_TEMP_PASSWORD, getPassword()),
                getPrefs().getString(KEY_TEMP_PAYMENT_TYPE, getPaymentType())};
    }

    public void saveTempCredentials(String email, String password, String paymentType) {
        // All three keys are staged first and then written by the single commit below.
        this.editor.putString(KEY_TEMP_EMAIL, email);
        this.editor.putString(KEY_TEMP_PASSWORD, password);
        this.editor.putString(KEY_TEMP_PAYMENT_TYPE, paymentType);
        this.editor.commit();
    }

    // The username is stored as the phone number as well; the third argument is not stored.
    public void saveCredentials(String password, String username, String email) {
        // Writes unconditionally, so an empty argument overwrites the stored value, unlike
        // saveUser, which skips empty strings.
        this.editor.putString(KEY_USER_USERNAME, username);
        this.editor.putString(KEY_USER_PHONE_NUMBER, username);
        this.editor.putString(KEY_PASSWORD, password);
        this.editor.commit();
    }

    public void setPassword(String password){
        this.editor.putString(KEY_PASSWORD, password);
        this.editor.commit();
    }

    public void setLastAppVersion(int appVersion) {
        this.editor.putInt(KEY_LAST_APP_VERSION, appVersion);
        this.editor.commit();
    }

    public User getUser() {
        // Builds a fresh User from stored keys; contactPhone comes from the username key and phone
        // from the phone-number key, which saveCredentials fills with the same value.
        User user = new User();
        // id and userId stay null when never saved, while most other string fields get "" or "0"
        // defaults.
        user.id = prefs.getString(KEY_USER_WS_ID, null);
        user.userId = prefs.getString(KEY_USER_ID, null);
        user.special = prefs.getString(KEY_USER_SPECIAL, "");
        user.contactPhone = prefs.getString(KEY_USER_USERNAME, "");
        user.phone = prefs.getString(KEY_USER_PHONE_NUMBER, "");
        user.email = prefs.getString(KEY_EMAIL, "");
        user.payment = prefs.getString(KEY_USER_PAYMENT_TYPE, "sms");
        user.cardStatus = prefs.getString(KEY_USER_CARD_STATUS, "0");
        user.smsStatus = prefs.getString(KEY_USER_SMS_STATUS, "0");
        // Stored booleans are mapped to the int flags User uses: true becomes 1, false becomes 0.
        user.canCard = prefs.getBoolean(KEY_USER_PAYMENT_CARD, false) ? 1 : 0;
        user.canSms = prefs.getBoolean(KEY_USER_PAYMENT_SMS, false) ? 1 : 0;
        user.cardNumber = prefs.getString(KEY_USER_PAYMENT_CARD_NR, "");
        // Falls back to the account email read above, so a user without a separate receipt address
        // reads back its main email.
        user.receiptEmail = prefs.getString(KEY_EMAIL_RECEIPT, user.email);
        user.specialFeeCode = prefs.getString(KEY_DISCOUNT_CODE, "0");
        user.feeSpecialName = prefs.getString(KEY_DISCOUNT_CODE_NAME, "");
        user.feeSpecialId = prefs.getString(KEY_DISCOUNT_CODE_ID, "0");
        user.sasCard = prefs.getString(KEY_EUROBONUS_CODE, "0");
        user.sasBonusSum = prefs.getString(KEY_EUROBONUS_TOTAL_POINTS, "0");
        user.password = prefs.getString(KEY_PASSWORD, "");
        return user;
    }

    public void saveUser(User user) {
        // Merges rather than replaces: each null or empty string field is skipped, so the stored
        // value survives; e.g. a User with password "" leaves the saved password unchanged.
        if (!TextUtils.isEmpty(user.id)) {
            this.editor.putString(KEY_USER_WS_ID, user.id);
        }
        if (!TextUtils.isEmpty(user.userId)) {
            this.editor.putString(KEY_USER_ID, user.userId);
        }
        if (!TextUtils.isEmpty(user.special)) {
            this.editor.putString(KEY_USER_SPECIAL, user.special);
        }
        if (!TextUtils.isEmpty(user.contactPhone)) {
            this.editor.putString(KEY_USER_USERNAME, user.contactPhone);
        }
        if (!TextUtils.isEmpty(user.phone)) {
            this.editor.putString(KEY_USER_PHONE_NUMBER, user.phone);
        }
        if (!TextUtils.isEmpty(user.email)) {
            this.editor.putString(KEY_EMAIL, user.email);
        }
        if (!TextUtils.isEmpty(user.payment)) {
            this.editor.putString(KEY_USER_PAYMENT_TYPE, user.payment);
        }
        if (!TextUtils.isEmpty(user.cardStatus)) {
            this.editor.putString(KEY_USER_CARD_STATUS, user.cardStatus);
        }
        if (!TextUtils.isEmpty(user.smsStatus)) {
            this.editor.putString(KEY_USER_SMS_STATUS, user.smsStatus);
        }
        // The two payment flags are always written because the ints have no empty state; any value
        // other than 1 stores false.
        this.editor.putBoolean(KEY_USER_PAYMENT_CARD, user.canCard == 1);
        this.editor.putBoolean(KEY_USER_PAYMENT_SMS, user.canSms == 1);
        if (!TextUtils.isEmpty(user.cardNumber)) {
            this.editor.putString(KEY_USER_PAYMENT_CARD_NR, user.cardNumber);
        }
        if (!TextUtils.isEmpty(user.receiptEmail)) {
            this.editor.putString(KEY_EMAIL_RECEIPT, user.receiptEmail);
        }
        if (!TextUtils.isEmpty(user.specialFeeCode)) {
            this.editor.putString(KEY_DISCOUNT_CODE, user.specialFeeCode);
        }
        if (!TextUtils.isEmpty(user.feeSpecialName)) {
            this.editor.putString(KEY_DISCOUNT_CODE_NAME, user.feeSpecialName);
        }
        if (!TextUtils.isEmpty(user.feeSpecialId)) {
            this.editor.putString(KEY_DISCOUNT_CODE_ID, user.feeSpecialId);
        }
        if (!TextUtils.isEmpty(user.password)) {
            this.editor.putString(KEY_PASSWORD, user.password);
        }
        if (!TextUtils.isEmpty(user.sasCard)) {
            this.editor.putString(KEY_EUROBONUS_CODE, user.sasCard);
        }
        if (!TextUtils.isEmpty(user.sasBonusSum)) {
            this.editor.putString(KEY_EUROBONUS_TOTAL_POINTS, user.sasBonusSum);
        }
        // One commit writes every field staged above.
        this.editor.commit();
    }

    public void setEmail(String email) {
        this.editor.putString(KEY_EMAIL, email);
        this.editor.commit();
    }

    public void setPaymentType(String paymentType) {
        this.editor.putString(KEY_USER_PAYMENT_TYPE, paymentType);
        this.editor.commit();
    }

    public void setCardStatus(String cardStatus) {
        this.editor.putString(KEY_USER_CARD_STATUS, cardStatus);
        this.editor.commit();
    }

    public void setPaymentCardNumber(String cardNumber) {
        this.editor.putString(KEY_USER_PAYMENT_CARD_NR, cardNumber);
        this.editor.commit();
    }

    public void setSmsStatus(String smsStatus) {
        this.editor.putString(KEY_USER_SMS_STATUS, smsStatus);
        this.editor.commit();
    }

    public void setPaymentCard(boolean paymentCard) {
        this.editor.putBoolean(KEY_USER_PAYMENT_CARD, paymentCard);
        this.editor.commit();
    }

    public void setPaymentSms(boolean paymentSms) {
        this.editor.putBoolean(KEY_USER_PAYMENT_SMS, paymentSms);
        this.editor.commit();
    }

    public void setNewUser(boolean newUser) {
        this.editor.putBoolean(KEY_USER_IS_NEW, newUser);
        this.editor.commit();
    }

    public void setRemember(boolean remember) {
        this.editor.putBoolean(KEY_REMEMBER, remember);
        this.editor.commit();
    }

    public void setData(boolean data) {
        this.editor.putBoolean(KEY_DATA, data);
        this.editor.commit();
    }

    public void setUserFlag(boolean user) {
        this.editor.putBoolean(KEY_USER_FLAG, user);
        this.editor.commit();
    }

    public void setTickets(boolean tickets) {
        this.editor.putBoolean(KEY_TICKETS, tickets);
        this.editor.commit();
    }

    public void setLocation(boolean location) {
        this.editor.putBoolean(KEY_LOCATION, location);
        this.editor.commit();
    }

    public void setTime(String time) {
        this.editor.putString(KEY_TIME, time);
        this.editor.commit();
    }

    public void setRequestLocationUpdates(boolean requestLocationUpdates) {
        this.editor.putBoolean(KEY_REQUEST_LOCATION_UPDATES, requestLocationUpdates);
        this.editor.commit();
    }

    public void saveJavascriptMapCenter(String latitude, String longitude) {
        // Example: ("1.5", "2.5") yields "javascript:centerAt(1.5,2.5,10)". KEY_LATITUDE and
        // KEY_LONGITUDE are not touched here, so setLatitude and setLongitude keep them in step
        // separately.
        String javascriptMap = "javascript:centerAt(" + latitude + "," + longitude + ",10)";
        this.editor.putString(KEY_JAVASCRIPT_MAP, javascriptMap);
        this.editor.commit();
    }

    public void setLatitude(String latitude) {
        this.editor.putString(KEY_LATITUDE, latitude);
        this.editor.commit();
    }

    public void setLongitude(String longitude) {
        this.editor.putString(KEY_LONGITUDE, longitude);
        this.editor.commit();
    }

    public void setMilliseconds(long milliseconds) {
        this.editor.putLong(KEY_MILLISECONDS, milliseconds);
        this.editor.commit();
    }

    public boolean isInBackground() {
        // Defaults to false when never set.
        return getPrefs().getBoolean(IN_BACKGROUND_KEY, false);
    }

    public void setInBackground(boolean inBackground) {
        this.editor.putBoolean(IN_BACKGROUND_KEY, inBackground);
        this.editor.commit();
    }

    public boolean isFollowLocationChanges() {
        // Defaults to true, so location changes are followed until this is set to false.
        return getPrefs().getBoolean(FOLLOW_LOCATION_CHANGES_KEY, true);
    }

    public void setFollowLocationChanges(boolean followLocationChanges) {
        this.editor.putBoolean(FOLLOW_LOCATION_CHANGES_KEY, followLocationChanges);
        this.editor.commit();
    }

    public boolean isConnected() {
        // The default for an unset key comes from LocationConstants.ENABLED.
        return getPrefs().getBoolean(IS_CONNECTED_KEY, LocationConstants.ENABLED);
    }

    public void setConnected(boolean connected) {
        this.editor.putBoolean(IS_CONNECTED_KEY, connected);
        this.editor.commit();
    }

    public boolean isTicketsOffline() {
        return getPrefs().getBoolean(TICKETS_OFFLINE_KEY, false);
    }

    public void setTicketsOffline(boolean ticketsOffline) {
        this.editor.putBoolean(TICKETS_OFFLINE_KEY, ticketsOffline);
        this.editor.commit();
    }

    public boolean isRunOnce() {
        return getPrefs().getBoolean(RUN_ONCE_KEY, false);
    }

    public void setRunOnce(boolean runOnce) {
        this.editor.putBoolean(RUN_ONCE_KEY, runOnce);
        this.editor.commit();
    }

    public boolean isOldImagesDirectoryChecked() {
        return getPrefs().getBoolean(OLD_IMAGES_DIRECTORY_CHECKED_KEY, false);
    }

    public void markOldImagesDirectoryChecked() {
        // Only ever sets true; clear() is the only way back to the unset state.
        this.editor.putBoolean(OLD_IMAGES_DIRECTORY_CHECKED_KEY, true);
        this.editor.commit();
    }

    public boolean isShowHistoryList() {
        return getPrefs().getBoolean(KEY_SHOW_HISTORY_LIST, false);
    }

    public void setShowHistoryList(boolean showHistoryList) {
        this.editor.putBoolean(KEY_SHOW_HISTORY_LIST, showHistoryList);
        this.editor.commit();
    }

    public boolean isTicketFromHistory() {
        return getPrefs().getBoolean(KEY_TICKET_FROM_HISTORY, false);
    }

    public void setTicketFromHistory(boolean ticketFromHistory) {
        this.editor.putBoolean(KEY_TICKET_FROM_HISTORY, ticketFromHistory);
        this.editor.commit();
    }

    public boolean isTimeChanged() {
        return getPrefs().getBoolean(KEY_TIME_CHANGED, false);
    }

    public void setTimeChanged(boolean timeChanged) {
        this.editor.putBoolean(KEY_TIME_CHANGED, timeChanged);
        this.editor.commit();
    }

    public void setLastLocationUpdateAddress(String lastLocationUpdateAddress) {
        this.editor.putString(LAST_LOCATION_UPDATE_ADDRESS_KEY, lastLocationUpdateAddress);
        this.editor.commit();
    }

    public String getLastLocationUpdateAddress() {
        return getPrefs().getString(LAST_LOCATION_UPDATE_ADDRESS_KEY, "");
    }

    public void setDefaultUserAgent(String userAgentString) {
        this.editor.putString(KEY_DEFAULT_USER_AGENT, userAgentString);
        this.editor.commit();
    }

    public String getDefaultUserAgent() {
        // null when no user agent has been stored.
        return getPrefs().getString(KEY_DEFAULT_USER_AGENT, null);
    }

    public void setStartBusStop(int startBusStopNumber) {
        this.editor.putInt(KEY_START_BUS_STOP, startBusStopNumber);
        this.editor.commit();
    }

    public void setEndBusStop(int endBusStopNumber) {
        this.editor.putInt(KEY_END_BUS_STOP, endBusStopNumber);
        this.editor.commit();
    }

    public int getStartBusStop() {
        // Bus stop and route numbers read as 0 when unset.
        return getPrefs().getInt(KEY_START_BUS_STOP, 0);
    }

    public int getEndBusStop() {
        return getPrefs().getInt(KEY_END_BUS_STOP, 0);
    }

    public void setFromRouteId(int fromRouteId) {
        this.editor.putInt(KEY_FROM_ROUTE_ID, fromRouteId);
        this.editor.commit();
    }

    public void setToRouteId(int toRouteId) {
        this.editor.putInt(KEY_TO_ROUTE_ID, toRouteId);
        this.editor.commit();
    }

    public void setActiveLineId(String activeLineId) {
        this.editor.putString(KEY_ACTIVE_LINE_ID, activeLineId);
        this.editor.commit();
    }

    public String getActiveLineId() {
        // Stored as a string defaulting to "0", unlike the int route and bus-stop ids, which
        // default to 0.
        return getPrefs().getString(KEY_ACTIVE_LINE_ID, "0");
    }

    public int getFromRouteId() {
        return getPrefs().getInt(KEY_FROM_ROUTE_ID, 0);
    }

    public int getToRouteId() {
        return getPrefs().getInt(KEY_TO_ROUTE_ID, 0);
    }

    public void setZones(boolean zones) {
        // These four setters stage on a fresh editor rather than the shared field, so their commit
        // writes only their own key.
        getPrefs().edit().putBoolean(KEY_ZONES, zones).commit();
    }

    public void setProducts(boolean products) {
        getPrefs().edit().putBoolean(KEY_PRODUCTS, products).commit();
    }

    public void setBusStops(boolean busStops) {
        getPrefs().edit().putBoolean(KEY_BUS_STOPS, busStops).commit();
    }

    public void setLines(boolean lines) {
        getPrefs().edit().putBoolean(KEY_LINES, lines).commit();
    }

    public void saveInformation(String data) {
        // A null payload returns early and keeps any previously stored information.
        if (data == null) {
            return;
        }

        getPrefs().edit().putString(INFORMATION_KEY, data).commit();
    }

    public InformationList getInformation() {
        final String informationString = getPrefs().getString(INFORMATION_KEY, "");
        // The stored text is placed as the value of results, e.g. "[{..}]" becomes
        // "{results:[{..}]}", so Gson can map it onto InformationList; absent or empty text
        // returns null.
        return !TextUtils.isEmpty(informationString) ?
                new Gson().fromJson("{results:" + informationString + "}", InformationList.class) : null;
    }

    public static void saveFavoriteTicket(Context context, Ticket ticket) {
        // Serializes the ticket with Gson and stores it through putString, so the write uses
        // apply.
        putString(context, FAVORITE_TICKET_KEY, new Gson().toJson(ticket));
    }

    public static Ticket getFavoriteTicket(Context context) {
        // A null context gives null; with nothing stored getString yields null and Gson returns
        // null for null input, so absence also gives null.
        if (context == null) {
            return null;
        }

        return new Gson().fromJson(getString(context, FAVORITE_TICKET_KEY), Ticket.class);
    }

    public String getNbTimetableLastModified() {
        return getPrefs().getString(NB_TIMETABLE_LAST_MODIFIED_KEY, "");
    }

    public void setNbTimetableLastModified(String nbTimetableLastModified) {
        this.editor.putString(NB_TIMETABLE_LAST_MODIFIED_KEY, nbTimetableLastModified);
        this.editor.commit();
    }

    public static String getString(Context context, String key) {
        // The static helpers reopen the file by name from the given Context on each call, so they
        // work without an instance; this one returns null when the key is absent.
        return getSharedPrefs(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences.Editor prefs = getEditor(context);
        prefs.putString(key, value);
        // apply updates the in-memory values at once and writes to disk in the background, unlike
        // the instance setters' synchronous commit.
        prefs.apply();
    }

    public static void putLong(Context context, String key, Long value) {
        SharedPreferences.Editor prefs = getEditor(context);
        // The Long parameter is unboxed here, so passing null throws NullPointerException.
        prefs.putLong(key, value);
        prefs.apply();
    }

    public static Long getLong(Context context, String key) {
        // -1 when the key is absent.
        return getSharedPrefs(context).getLong(key, -1L);
    }

    public static boolean getBooleanOrFalse(Context context, String key) {
        return getBoolean(context, key, false);
    }
    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getSharedPrefs(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor prefs = getEditor(context);
        prefs.putBoolean(key, value);
        prefs.apply();
    }

    public static int getInt(Context context, String key) {
        // 0 when absent; the three-argument overload below lets the caller choose the default.
        return getSharedPrefs(context).getInt(key, 0);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return getSharedPrefs(context).getInt(key, defaultValue);
    }

    public static void putInt(Context context, String key, int value) {
        SharedPreferences.Editor prefs = getEditor(context);
        prefs.putInt(key, value);
        prefs.apply();
    }

    private static SharedPreferences getSharedPrefs(Context context) {
        // Same file name as the constructor, opened with MODE_MULTI_PROCESS instead of
        // MODE_PRIVATE.
        return context.getSharedPreferences("no.dalletro.mobileticket.AKT.config.sharedprefs",
                Context.MODE_MULTI_PROCESS);
    }

    private static SharedPreferences.Editor getEditor(Context context) {
        // A new editor on each call, so each static write is independent of the instance's shared
        // editor.
        return getSharedPrefs(context).edit();
    }
}
