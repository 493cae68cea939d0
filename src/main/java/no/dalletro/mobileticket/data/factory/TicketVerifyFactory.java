/*
 * Checks a ticket's signature and opens its encrypted payload. buildTicketString flattens the
 * ticket fields and order lines into one string. verifySignature passes that string, payload
 * included, to RRCryptoUtil with the ticket's public key and hash. decodePayload is a separate
 * path that needs a Context: it unwraps the key stored in the payload JSON and hands the decrypted
 * text to Payload.fromJson.
 */
package no.dalletro.mobileticket.data.factory;

import android.content.Context;
import android.util.SparseArray;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import no.dalletro.mobileticket.data.model.Payload;
import no.dalletro.mobileticket.data.model.Ticket;
import no.dalletro.util.RRCryptoUtil;
import no.dalletro.util.RRUUIDManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketVerifyFactory {

    private static SparseArray<String> createStatusNames() {
        SparseArray<String> map = new SparseArray<String>();
        map.append(0, "BAD");
        return map;
    }

    public static boolean verifySignature(Ticket ticket) {
        // Every checked failure, whether from malformed order-line JSON or from the crypto call,
        // returns false, so a caller cannot tell a bad signature from a parse or provider error.
        try {
            return RRCryptoUtil.verifySignature(buildTicketString(ticket, true), ticket.publicKey, ticket.hash);
        } catch (InvalidKeyException ex) {
            return false;
        } catch (SignatureException ex) {
            return false;
        } catch (NoSuchAlgorithmException ex) {
            return false;
        } catch (InvalidKeySpecException ex) {
            return false;
        } catch (JSONException ex) {
            return false;
        } catch (NoSuchPaddingException ex) {
            return false;
        } catch (IllegalBlockSizeException ex) {
            return false;
        } catch (BadPaddingException ex) {
            return false;
        } catch (NoSuchProviderException ex) {
            return false;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Field order and the absence of separators must match the text that was signed; reordering
     * fields or adding a delimiter makes every existing signature fail. If ticketId is 12 and
     * creationTime renders as x, the string starts "12x".
     */
    public static String buildTicketString(Ticket ticket, boolean includePayload) throws JSONException {
        StringBuilder builder = new StringBuilder();
        builder.append(ticket.ticketId);
        builder.append(ticket.creationTime);
        builder.append(ticket.userId);
        builder.append(ticket.price);
        builder.append(ticket.toZoneId);
        builder.append(ticket.fromZoneId);
        builder.append(ticket.toBusStopWsId);
        builder.append(ticket.fromBusStopWsId);

        JSONArray orderLineArray = new JSONArray(ticket.orderLines);
        // Each order line adds id, fee_id, count and price in array order, and a missing key
        // throws JSONException.
        for (int i = 0, c = orderLineArray.length(); i < c; i++) {
            JSONObject orderline = orderLineArray.getJSONObject(i);
            builder.append(orderline.getString("id"));
            builder.append(orderline.getString("fee_id"));
            builder.append(orderline.getString("count"));
            builder.append(orderline.getString("price"));

        }
        if (includePayload) {
            builder.append(ticket.payload);
        }

        // Only leading and trailing whitespace is dropped, so the signed text must have been
        // trimmed the same way.
        return builder.toString().trim();
    }

    public static Payload decodePayload(Context context, Ticket ticket) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        JSONObject payloadObject = new JSONObject(ticket.payload);
        String encryptedKey = payloadObject.getString("c1");
        // The AES key for c2 is the MD5 hex of c1 after private-key decryption, with the device id
        // hash appended, so decryption depends on both the stored private key and this device's
        // id.
        String data = RRCryptoUtil.decryptAes(payloadObject.getString("c2"), RRCryptoUtil.md5Hex(RRCryptoUtil.decryptWithPrivateKey(context, encryptedKey) + RRUUIDManager.getDeviceIdHash(context)));
        Payload payload = Payload.fromJson(data);
        // The decrypted JSON does not supply the number; it is copied from ticketId here.
        payload.setNumber(ticket.ticketId);
        return payload;
    }
}
