/*
 * The app's crypto: the device's RSA key pair ("clavis", made by GenerateClavisTask and kept in the
 * app's own preferences, apart from the settings that a logout clears) and its public key in three
 * encodings; the PIN hash the app keeps and sends as the password; the app-wide text cipher of the QR
 * code and the login extras; and the ticket checks: the ticket server's SHA256withRSA signature over
 * a ticket, and the payload's two layers (c1: a secret wrapped with this device's public key, c2:
 * AES/CBC text, IV first, Base64).
 */
package no.dalletro.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class RRCryptoUtil {

    private static final String PREFS = "no.dalletro.util.RRCryptoUtil";
    private static final String KEY_PRIVATE = "clavis";
    private static final String KEY_PUBLIC = "clavis_public";
    private static final String AES = "AES/CBC/PKCS5Padding";
    private static final String RSA = "RSA/ECB/PKCS1Padding";
    private static final String SIGNATURE = "SHA256withRSA";

    /** Makes a new device key pair in the background and stores it; a pair made earlier is replaced. */
    public static class GenerateClavisTask extends AsyncTask<Void, Void, Boolean> {
        private final Context context;

        public GenerateClavisTask(Context context) {
            this.context = context.getApplicationContext();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                return prefs(context).edit()
                        .putString(KEY_PRIVATE, toBase64(pair.getPrivate().getEncoded()))
                        .putString(KEY_PUBLIC, toBase64(pair.getPublic().getEncoded()))
                        .commit();
            } catch (NoSuchAlgorithmException e) {
                return false;
            }
        }
    }

    /** The device's private key (PKCS#8, Base64), or null while no key pair has been made. */
    public static String getClavis(Context context) throws NoSuchAlgorithmException, InvalidKeySpecException, IOException {
        PrivateKey key = privateKey(context);
        return key == null ? null : toBase64(key.getEncoded());
    }

    /** The device's public key (X.509, Base64), or null while no key pair has been made. */
    public static String getPublicKey(Context context) throws NoSuchAlgorithmException, InvalidKeySpecException, IOException {
        byte[] key = publicKeyBytes(context);
        return key == null ? null : toBase64(key);
    }

    /** The device's public key as a PEM block, or null while no key pair has been made. */
    public static String getPublicKeyPem(Context context) throws NoSuchAlgorithmException, InvalidKeySpecException, IOException {
        byte[] key = publicKeyBytes(context);
        if (key == null) return null;
        String body = Base64.encodeToString(key, Base64.DEFAULT);
        return "-----BEGIN PUBLIC KEY-----\n" + body + "-----END PUBLIC KEY-----\n";
    }

    /** The device's public key (X.509) in hex, or null while no key pair has been made. */
    public static String getPublicKeyHex(Context context) throws NoSuchAlgorithmException, InvalidKeySpecException, IOException {
        byte[] key = publicKeyBytes(context);
        return key == null ? null : toHex(key);
    }

    /** SHA-256 of the text in hex, hashed again `rounds` more times; hash(pin, 0) is the stored password. */
    public static String hash(String text, int rounds) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        String result = digestHex("SHA-256", text);
        for (int i = 0; i < rounds; i++) {
            result = digestHex("SHA-256", result);
        }
        return result;
    }

    /** hash(text, 0) for callers that have no algorithm to fail on. */
    public static String hashString(String text) {
        try {
            return hash(text, 0);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String md5Hex(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        return digestHex("MD5", text);
    }

    /** AES with the app-wide key of that index (a QR reader holds the same key); Base64 of IV and text. */
    public static String encrypt(String text, int keyIndex) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(AES);
            cipher.init(Cipher.ENCRYPT_MODE, appKey(keyIndex), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(text.getBytes("UTF-8"));
            byte[] out = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return toBase64(out);
        } catch (NoSuchAlgorithmException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reverses encrypt; text that encrypt did not make fails as UnsupportedEncodingException. */
    public static String decrypt(String text, int keyIndex) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        try {
            return new String(aesDecrypt(appKey(keyIndex), fromBase64(text)), "UTF-8");
        } catch (NoSuchAlgorithmException e) {
            throw e;
        } catch (GeneralSecurityException | IOException e) {
            throw (UnsupportedEncodingException) new UnsupportedEncodingException("not an encrypted text").initCause(e);
        }
    }

    /** Opens c2 of a ticket payload: the key is the 32 hex digits of an MD5 (AES-128). */
    public static String decryptAes(String cipherText, String key) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, IOException {
        return new String(aesDecrypt(new SecretKeySpec(fromHex(key), "AES"), fromBase64(cipherText)), "UTF-8");
    }

    /** Opens c1 of a ticket payload with the device's private key; a missing or unreadable key is an InvalidKeyException. */
    public static String decryptWithPrivateKey(Context context, String cipherText) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, IOException {
        PrivateKey key;
        try {
            key = privateKey(context);
        } catch (InvalidKeySpecException e) {
            throw new InvalidKeyException("bad device key", e);
        }
        if (key == null) throw new InvalidKeyException("no device key");
        Cipher cipher = Cipher.getInstance(RSA);
        cipher.init(Cipher.DECRYPT_MODE, key);
        return new String(cipher.doFinal(fromBase64(cipherText)), "UTF-8");
    }

    /** Checks a Base64 SHA256withRSA signature of data with a public key given in any of the three encodings. */
    public static boolean verifySignature(String data, String publicKey, String signature) throws InvalidKeyException,
            SignatureException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException,
            IllegalBlockSizeException, BadPaddingException, NoSuchProviderException, IOException {
        Signature verifier = Signature.getInstance(SIGNATURE);
        verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodeKey(publicKey))));
        verifier.update(data.getBytes("UTF-8"));
        return verifier.verify(fromBase64(signature));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static PrivateKey privateKey(Context context) throws NoSuchAlgorithmException, InvalidKeySpecException, IOException {
        String stored = prefs(context).getString(KEY_PRIVATE, null);
        return stored == null ? null : KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(fromBase64(stored)));
    }

    private static byte[] publicKeyBytes(Context context) throws NoSuchAlgorithmException, InvalidKeySpecException, IOException {
        String stored = prefs(context).getString(KEY_PUBLIC, null);
        if (stored == null) return null;
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(fromBase64(stored)));
        return key.getEncoded();
    }

    /** PEM (armour and line breaks dropped), hex or plain Base64 to the key's bytes. */
    private static byte[] decodeKey(String key) throws IOException {
        String text = key.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return text.matches("([0-9a-fA-F]{2})+") ? fromHex(text) : fromBase64(text);
    }

    private static SecretKeySpec appKey(int keyIndex) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(("no.dalletro.mobileticket.key." + keyIndex).getBytes("UTF-8"));
        return new SecretKeySpec(digest, 0, 16, "AES");
    }

    private static byte[] aesDecrypt(SecretKeySpec key, byte[] ivAndText) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, IOException {
        if (ivAndText.length < 32) throw new IOException("cipher text too short");
        Cipher cipher = Cipher.getInstance(AES);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivAndText, 0, 16));
        return cipher.doFinal(ivAndText, 16, ivAndText.length - 16);
    }

    private static String digestHex(String algorithm, String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        return toHex(MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8")));
    }

    private static String toBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static byte[] fromBase64(String text) throws IOException {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException("bad Base64", e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static byte[] fromHex(String hex) throws IOException {
        if (hex.length() % 2 != 0) throw new IOException("bad hex");
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16), low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) throw new IOException("bad hex");
            bytes[i] = (byte) (high * 16 + low);
        }
        return bytes;
    }
}
