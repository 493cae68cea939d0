package no.dalletro.mobileticket.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.HashMap;

import no.dalletro.mobileticket.data.model.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPrefsConfigTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theServersUserIsKeptWithItsIdAndSpecialFee() throws Exception {
        User user = new User();
        user.readFromJson(new JSONObject("{\"id\":7,\"user_id\":\"7\",\"phone\":\"41234567\",\"email\":\"ola@example.no\","
                + "\"payment\":\"sms\",\"can_card\":1,\"special\":\"student\",\"password\":\"hash\"}"));
        User.saveUser(context, user);

        SharedPrefsConfig prefs = new SharedPrefsConfig(context);
        User saved = prefs.getUser();
        assertEquals("7", saved.id);
        assertEquals("7", saved.userId);
        assertEquals("student", saved.special);
        assertEquals("41234567", saved.phone);
        assertEquals(1, saved.canCard);
        assertTrue(prefs.getUserFlag());

        HashMap<String, String> form = new User().addNonEmptyFields(new HashMap<String, String>());
        assertTrue(form.isEmpty());
        form = saved.addNonEmptyFields(new HashMap<String, String>());
        assertEquals("ola@example.no", form.get("email"));
        assertEquals("1", form.get("can_card"));
        assertFalse(form.containsKey("can_sms"));
    }

    @Test
    public void loggedInFromLoginUntilTheCredentialsAreCleared() {
        SharedPrefsConfig prefs = new SharedPrefsConfig(context);
        prefs.saveCredentials("hash", "41234567", "");
        assertFalse(prefs.isLoggedIn());
        prefs.setLoggedOut(false);
        assertTrue(prefs.isLoggedIn());

        User.clearSaved(context);
        assertFalse(prefs.isLoggedIn());
        assertFalse(prefs.getUserFlag());
    }
}
