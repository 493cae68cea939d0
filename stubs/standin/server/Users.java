/*
 * The stand-in ticket server's users: registered by phone and e-mail with a PIN "texted" to the
 * phone (kept here for test code to read), found by phone or e-mail, updated, given a new PIN, and
 * their payment card registered through billing (which switches their payment to card) or deleted. Passwords are kept as the app keeps
 * them: the hash of the PIN. The user JSON uses the snake_case keys of the app's User.
 */
package standin.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import standin.server.TicketServer.Failure;
import standin.server.TicketServer.Reply;

final class Users {

    static final class User {
        int id;
        String phone;
        String email;
        String receiptEmail;
        String password;
        String payment = "sms";
        String cardNumber = "";
        String cardStatus = "";
        String special = "";
        String feeSpecialName = "";
        String feeSpecialId = "";
        int canCard;

        JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("id", String.valueOf(id));
            json.addProperty("user_id", String.valueOf(id));
            json.addProperty("phone", phone);
            json.addProperty("contact_phone", phone);
            json.addProperty("email", email);
            json.addProperty("receipt_email", receiptEmail);
            json.addProperty("payment", payment);
            json.addProperty("card_status", cardStatus);
            json.addProperty("sms_status", "active");
            json.addProperty("can_card", canCard);
            json.addProperty("can_sms", 1);
            json.addProperty("card_number", cardNumber);
            json.addProperty("special", special);
            json.addProperty("special_fee_code", special);
            json.addProperty("fee_special_name", feeSpecialName);
            json.addProperty("fee_special_id", feeSpecialId);
            return json;
        }
    }

    private final Catalogue catalogue;
    private final List<User> users = new ArrayList<User>();
    private final Map<String, String> texts = new HashMap<String, String>();
    private final Map<String, User> cardSessions = new HashMap<String, User>();
    private final Random random = new Random();

    Users(Catalogue catalogue) {
        this.catalogue = catalogue;
    }

    /** The user whose phone or e-mail this is. */
    User find(String login) {
        for (User user : users) {
            if (user.phone.equals(login) || user.email.equalsIgnoreCase(login)) return user;
        }
        return null;
    }

    String lastPin(String phone) {
        return texts.get(phone);
    }

    /** Registration answers its status in a "Status" header as well, which the app reads. */
    Reply register(Map<String, String> params) {
        String phone = params.get("phone"), email = params.get("email");
        if (phone == null || !phone.matches("\\+?\\d{8,}") || email == null || !email.contains("@")) {
            throw new Failure(400, "unable to update user");
        }
        if (find(phone) != null || find(email) != null) {
            throw new Failure(409, "Existing user");
        }
        User user = new User();
        user.id = 1001 + users.size();
        user.phone = phone;
        user.email = email;
        user.receiptEmail = "1".equals(params.get("email_receipts")) ? email : "";
        sendNewPin(user);
        users.add(user);
        Reply reply = Reply.json(201, user.toJson());
        reply.headers.put("Status", "201");
        return reply;
    }

    Reply resetPin(Map<String, String> params) {
        User user = find(String.valueOf(params.get("phone")));
        if (user == null) throw new Failure(404, "No user found");
        sendNewPin(user);
        return Reply.word(200, "PIN sent");
    }

    private void sendNewPin(User user) {
        String pin = String.format("%04d", random.nextInt(10000));
        user.password = Crypto.pinHash(pin);
        texts.put(user.phone, pin);
    }

    Reply get(User user) {
        return Reply.json(200, user.toJson());
    }

    /** Sets the non-empty fields the app sends; other keys of its user form are not the user's to change. */
    Reply update(User user, Map<String, String> params) {
        String payment = params.get("payment"), special = params.get("special_fee_code");
        if ("payex".equals(payment) && user.canCard == 0) throw new Failure(406, "Payment type not available");
        JsonObject fee = null;
        if (special != null && !special.isEmpty()) {
            fee = catalogue.feeByCode(special);
            if (fee == null) throw new Failure(400, "no valid special fee found");
        }
        String email = params.get("email");
        if (email != null && !email.isEmpty()) {
            User other = find(email);
            if (other != null && other != user) throw new Failure(409, "Existing user");
            user.email = email;
        }
        if (params.get("receipt_email") != null && !params.get("receipt_email").isEmpty()) user.receiptEmail = params.get("receipt_email");
        if (payment != null && !payment.isEmpty()) user.payment = payment;
        if (params.get("password") != null && !params.get("password").isEmpty()) user.password = params.get("password");
        if (fee != null) {
            user.special = special;
            user.feeSpecialName = fee.get("fee_type_description").getAsString();
            user.feeSpecialId = fee.get("fee_id").getAsString();
        }
        return Reply.json(200, user.toJson());
    }

    /** The card page to open; it ends at the callback under the base URL, which the app fetches. */
    Reply startCard(User user, String callbackBase) {
        String session = Crypto.randomHex(8);
        cardSessions.put(session, user);
        JsonObject json = new JsonObject();
        json.addProperty("redirectUrl", callbackBase + session);
        return Reply.json(200, json);
    }

    Reply finishCard(User user, String session, Billing billing) {
        if (cardSessions.get(session) != user) throw new Failure(404, "Not found");
        cardSessions.remove(session);
        if (!billing.registerCard(user.phone)) return Reply.word(202, "NOT_OK");
        user.canCard = 1;
        user.payment = "payex";
        user.cardStatus = "registered";
        user.cardNumber = String.format("XXXX XXXX XXXX %04d", random.nextInt(10000));
        return Reply.word(202, "OK");
    }

    Reply deleteCard(User user) {
        user.canCard = 0;
        user.cardStatus = "";
        user.cardNumber = "";
        if (user.payment.equals("payex")) user.payment = "sms";
        return Reply.word(200, "deleted");
    }
}
