/*
 * Checks RRCryptoUtil through code that uses it: the app's PIN dialog accepts a PIN only when its
 * hash matches the kept one, and encrypted text decrypts back while plain text is refused. PinHost
 * is a bare FragmentActivity that records which InputDialog callback fired. confirmPin shows the
 * dialog in it, types, presses OK and idles the looper, so the callback has run before the flags
 * are read.
 */
package no.dalletro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;

import no.dalletro.dialogs.InputDialog;
import no.dalletro.togital.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RRCryptoUtilTest {

    /**
     * Static, so that Robolectric can create it through a no-argument constructor.
     */
    public static class PinHost extends FragmentActivity implements InputDialog.OnInputDialogOkListener, InputDialog.OnInputDialogFailedListener {
        boolean confirmed;
        boolean failed;

        @Override
        public void onInputConfirmed(int dialogType, String newValue) {
            confirmed = true;
        }

        @Override
        public void onInputFailed() {
            failed = true;
        }
    }

    @Test
    public void pinConfirmationTakesThePinWhoseHashIsKeptAndNoOther() throws Exception {
        // The kept value is hashed with the same second argument, 0, that ServerRequests.register
        // uses for the password it keeps.
        String kept = RRCryptoUtil.hash("4711", 0);
        assertTrue(confirmPin("4711", kept).confirmed);
        // One digit off: the dialog must call onInputFailed and must not call onInputConfirmed.
        PinHost wrong = confirmPin("4712", kept);
        assertFalse(wrong.confirmed);
        assertTrue(wrong.failed);
    }

    @Test
    public void encryptedTextIsReadBackAndOtherTextIsRefused() throws Exception {
        String sealed = RRCryptoUtil.encrypt("17,1001", 0);
        // Encrypting the same text twice must give different results, yet each must still decrypt
        // to the text.
        assertNotEquals(sealed, RRCryptoUtil.encrypt("17,1001", 0));
        assertEquals("17,1001", RRCryptoUtil.decrypt(sealed, 0));
        try {
            // Text that encrypt never produced must throw exactly UnsupportedEncodingException;
            // any other exception fails the test.
            RRCryptoUtil.decrypt("1234", 0);
            fail("plain text read as encrypted");
        } catch (UnsupportedEncodingException expected) {
        }
    }

    /** Types the PIN into the app's PIN dialog, which holds the kept password, and presses OK. */
    private static PinHost confirmPin(String typed, String kept) {
        PinHost host = Robolectric.setupActivity(PinHost.class);
        InputDialog dialog = InputDialog.create(InputDialog.enumDialogType.PINCODE, "", kept);
        dialog.show(host.getSupportFragmentManager(), "pin");
        // Runs the show transaction now; until then the dialog and its views do not exist.
        host.getSupportFragmentManager().executePendingTransactions();
        EditText field = (EditText) dialog.getDialog().findViewById(R.id.editText_NewValue);
        field.setText(typed);
        field.requestFocus();
        dialog.getDialog().findViewById(R.id.button_positive).performClick();
        // Lets any work the click posted to the main looper run before the test reads the flags.
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }
}
