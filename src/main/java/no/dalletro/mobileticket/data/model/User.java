/*
 * The app's user as the server knows it: read from the server's JSON, sent back as form fields
 * (both under the snake_case names of the fields), kept in the shared preferences and parcelled
 * between screens. canCard and canSms are 0/1 flags.
 */
package no.dalletro.mobileticket.data.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.HashMap;

import no.dalletro.mobileticket.config.SharedPrefsConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Parcelable {

    public String id, userId, phone, contactPhone, email, payment, cardStatus, smsStatus,
            cardNumber, receiptEmail, special, specialFeeCode, feeSpecialName, feeSpecialId,
            sasCard, sasBonusSum, password;

    public int canCard, canSms;

    public User() {
    }

    /** Field names in the order of fieldValues(), as the server names them. */
    private static final String[] KEYS = {"id", "user_id", "phone", "contact_phone", "email",
            "payment", "card_status", "sms_status", "card_number", "receipt_email", "special",
            "special_fee_code", "fee_special_name", "fee_special_id", "sas_card", "sas_bonus_sum",
            "password", "can_card", "can_sms"};

    private String[] fieldValues() {
        return new String[]{id, userId, phone, contactPhone, email, payment, cardStatus, smsStatus,
                cardNumber, receiptEmail, special, specialFeeCode, feeSpecialName, feeSpecialId,
                sasCard, sasBonusSum, password,
                canCard == 0 ? null : String.valueOf(canCard), canSms == 0 ? null : String.valueOf(canSms)};
    }

    private void setFieldValues(String[] v) {
        id = v[0]; userId = v[1]; phone = v[2]; contactPhone = v[3]; email = v[4]; payment = v[5];
        cardStatus = v[6]; smsStatus = v[7]; cardNumber = v[8]; receiptEmail = v[9]; special = v[10];
        specialFeeCode = v[11]; feeSpecialName = v[12]; feeSpecialId = v[13]; sasCard = v[14];
        sasBonusSum = v[15]; password = v[16];
        canCard = TextUtils.isEmpty(v[17]) ? 0 : Integer.parseInt(v[17]);
        canSms = TextUtils.isEmpty(v[18]) ? 0 : Integer.parseInt(v[18]);
    }

    /** Missing keys read as empty text or 0. */
    public void readFromJson(JSONObject json) throws JSONException {
        String[] values = new String[KEYS.length];
        for (int i = 0; i < KEYS.length; i++) {
            values[i] = json.isNull(KEYS[i]) ? "" : json.getString(KEYS[i]);
        }
        setFieldValues(values);
    }

    /** Adds each field that is set (not empty, not 0) to the form fields, and returns them. */
    public HashMap<String, String> addNonEmptyFields(HashMap<String, String> fields) {
        String[] values = fieldValues();
        for (int i = 0; i < KEYS.length; i++) {
            if (!TextUtils.isEmpty(values[i])) {
                fields.put(KEYS[i], values[i]);
            }
        }
        return fields;
    }

    /** Keeps the user in the shared preferences; the user data counts as loaded from then on. */
    public static void saveUser(Context context, User user) {
        SharedPrefsConfig prefs = new SharedPrefsConfig(context);
        prefs.saveUser(user);
        prefs.setUserFlag(true);
    }

    /** Forgets the saved password (the server has reset it) and the loaded user data. */
    public static void clearSaved(Context context) {
        SharedPrefsConfig prefs = new SharedPrefsConfig(context);
        prefs.setPassword("");
        prefs.setUserFlag(false);
    }

    protected User(Parcel in) {
        setFieldValues(in.createStringArray());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(fieldValues());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
