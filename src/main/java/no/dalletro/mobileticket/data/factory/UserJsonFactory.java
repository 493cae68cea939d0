/*
 * Parses a JSON object string into a new User, leaving field reading to User.readFromJson;
 * malformed text throws JSONException.
 */
package no.dalletro.mobileticket.data.factory;

import no.dalletro.mobileticket.data.model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class UserJsonFactory {
    public static User parseUser(String response) throws JSONException {
        JSONObject jsonUser = new JSONObject(response);

        User user = new User();
        user.readFromJson(jsonUser);

        return user;
    }
}
