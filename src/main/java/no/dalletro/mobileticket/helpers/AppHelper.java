/*
 * Signs the user out by wiping stored ticket and account state and restarting the app at the
 * splash screen in a fresh task. clearUserData resets the shared TicketManager and persists that
 * empty state, then blanks the saved card number, remember flag, credentials and user in
 * preferences. logout runs it before navigating, so the splash screen starts with no stored user.
 */
package no.dalletro.mobileticket.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import no.dalletro.mobileticket.config.SharedPrefsConfig;
import no.dalletro.mobileticket.data.model.Fee;
import no.dalletro.mobileticket.data.model.Product;
import no.dalletro.mobileticket.data.model.Ticket;
import no.dalletro.mobileticket.data.model.User;
import no.dalletro.mobileticket.toolbox.TicketManager;
import no.dalletro.mobileticket.ui.Activity_Splash;

public class AppHelper {

    public static void logout(Activity activity) {
        SharedPrefsConfig preferenceConfig = new SharedPrefsConfig(activity);

        clearUserData(activity, preferenceConfig);

        Intent intent = new Intent(activity, Activity_Splash.class);
        // NEW_TASK together with CLEAR_TASK removes every activity in the task before the splash
        // screen starts, so Back cannot return to signed-in screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        // Hands result code 3004 to any activity that started this one for a result.
        activity.setResult(3004);
        activity.startActivity(intent);
        activity.finish();
    }

    public static void clearUserData(Context context, SharedPrefsConfig preferenceConfig) {
        TicketManager ticketManager = TicketManager.getInstance(context);
        ticketManager.setProduct(new Product());
        ticketManager.setTicket(new Ticket());
        ticketManager.setFees(new ArrayList<Fee>());
        // Persists the empty product, ticket and fees under this key, so the stored favourite is
        // overwritten too.
        ticketManager.save("no.dalletro.mobileticket.AKTsp.favorite_ticket");
        preferenceConfig.setPaymentCardNumber("");
        preferenceConfig.setRemember(false);
        preferenceConfig.saveCredentials("", "", "");
        preferenceConfig.saveUser(new User());
    }

}
