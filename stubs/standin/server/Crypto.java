/*
 * The stand-in ticket server's side of the app's crypto (no.dalletro.util.RRCryptoUtil): the PIN
 * hash it stores, the device public key in its three encodings, and the ticket payload and signature
 * the app opens and checks.
 */
package standin.server;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Crypto {
    private static final SecureRandom RANDOM = new SecureRandom();

    private Crypto() {
    }

    static byte[] digest(String algorithm, String text) {
        try {
            return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** The password the app keeps for a PIN: SHA-256 hex. */
    static String pinHash(String pin) {
        return hex(digest("SHA-256", pin));
    }

    static String randomHex(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return hex(random);
    }

    /** A device public key sent as PEM, hex or Base64 (X.509). */
    static PublicKey publicKey(String text) throws GeneralSecurityException {
        String key = text.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        byte[] bytes;
        if (key.matches("([0-9a-fA-F]{2})+")) {
            bytes = new byte[key.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(key.substring(2 * i, 2 * i + 2), 16);
            }
        } else {
            try {
                bytes = Base64.getDecoder().decode(key);
            } catch (IllegalArgumentException e) {
                throw new GeneralSecurityException(e);
            }
        }
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(bytes));
    }

    /**
     * {"c1": a random secret wrapped with the device's key, "c2": the text in AES/CBC under
     * MD5(secret + device hash), IV first}, both Base64.
     */
    static String payload(String text, PublicKey deviceKey, String deviceHash) throws GeneralSecurityException {
        String secret = randomHex(16);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, deviceKey);
        byte[] c1 = rsa.doFinal(secret.getBytes(StandardCharsets.UTF_8));
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(digest("MD5", secret + deviceHash), "AES"), new IvParameterSpec(iv));
        byte[] body = aes.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] c2 = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, c2, 0, iv.length);
        System.arraycopy(body, 0, c2, iv.length, body.length);
        Base64.Encoder base64 = Base64.getEncoder();
        return "{\"c1\":\"" + base64.encodeToString(c1) + "\",\"c2\":\"" + base64.encodeToString(c2) + "\"}";
    }

    static String sign(String text, PrivateKey key) throws GeneralSecurityException {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signer.sign());
    }
}
