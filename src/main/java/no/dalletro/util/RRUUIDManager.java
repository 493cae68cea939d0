/*
 * Supplies two identifiers kept in the app's SharedPreferences: the text of an INSTALLATION file
 * in the files directory, holding a random UUID written on first use, and a hash of either the
 * telephony device id or, failing that, the installation value. Both getters re-read preferences
 * on every call, so the static fields hold only the last value read, and both synchronize on the
 * class, so the device getter can call the user getter within the same lock.
 */
package no.dalletro.util;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import no.dalletro.mobileticket.config.AppConfig;
import no.dalletro.mobileticket.toolbox.CrashlyticsManager;

public class RRUUIDManager {
    private static String cachedUserIdHash = null;
    private static String cachedDeviceIdHash = null;

    private static final String INSTALLATION_FILE = "INSTALLATION";

    public synchronized static String getDeviceIdHash(Context context) {

        // Mode 0 is Context.MODE_PRIVATE; changing this file name or the key drops the stored
        // value, and a new one is derived on the next call.
        SharedPreferences sp = context.getSharedPreferences("no.dalletro.mobileticket.AKT.config.sharedprefs", 0);

        cachedDeviceIdHash = sp.getString("no.dalletro.mobileticket.AKTsp.device_id_hashed", null);


        if (cachedDeviceIdHash == null) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);


            try {
                // The permission check comes before getDeviceId, which needs READ_PHONE_STATE; a
                // denied permission, a missing service or a null id falls back to hashing the
                // installation value.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                        && tm != null && tm.getDeviceId() != null) {
                    cachedDeviceIdHash = hashValue(tm.getDeviceId());
                } else {
                        cachedDeviceIdHash = hashValue(getUserIdHash(context));
                }
                sp.edit().putString("no.dalletro.mobileticket.AKTsp.device_id_hashed", cachedDeviceIdHash).apply();
            } catch (NoSuchAlgorithmException e) {
                // When hashing throws, nothing is assigned or stored, so the method returns null
                // and the next call tries again.
                CrashlyticsManager.reportException(e);
                if (AppConfig.isDebug())
                    e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                CrashlyticsManager.reportException(e);
                if (AppConfig.isDebug())
                    e.printStackTrace();
            }
        }
        return cachedDeviceIdHash;
    }

    public synchronized static String getUserIdHash(Context context) {
        SharedPreferences sp = context.getSharedPreferences("no.dalletro.mobileticket.AKT.config.sharedprefs", 0);

        cachedUserIdHash = sp.getString("no.dalletro.mobileticket.AKTsp.user_id_hashed", null);
        if (cachedUserIdHash == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION_FILE);
            try {

                if (!installation.exists()) {
                    writeRandomUuid(installation);
                }

                // The file text is stored and returned as read, with no hashing.
                cachedUserIdHash = readFileText(installation);
                sp.edit().putString("no.dalletro.mobileticket.AKTsp.user_id_hashed", cachedUserIdHash).apply();
            } catch (Exception e) {
                CrashlyticsManager.reportException(e);
                // Any failure to create or read the file is reported and rethrown unchecked, so
                // this path never returns null.
                throw new RuntimeException(e);
            }
        }

        return cachedUserIdHash;
    }

    private static String hashValue(String deviceId) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        return RRCryptoUtil.hash(deviceId, 0);
    }

    private static String readFileText(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes;
        try {
            // The whole file is read at once, its length cast to int, and decoded with the
            // platform default charset.
            bytes = new byte[(int) f.length()];
            f.readFully(bytes);
        } finally {
            f.close();
        }

        return new String(bytes);
    }

    private static void writeRandomUuid(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String id = UUID.randomUUID().toString();
        try {
            out.write(id.getBytes());
        } catch (IOException e) {
            // A failed write deletes the partial file so the next call writes a fresh UUID instead
            // of reading a broken one.
            installation.delete();
            throw e;
        } finally {
            out.close();
        }
    }
}
