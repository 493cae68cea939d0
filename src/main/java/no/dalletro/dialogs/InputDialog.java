/*
 * Shows a dialog that either checks a typed PIN against a stored hash or collects free text, and
 * reports the outcome to a listener. create packs the title, message, expected hash and mode into
 * the fragment arguments. onCreate reads them back and resolves the listeners, preferring the
 * target fragment and falling back to the host activity. onCreateDialog builds the views and wires
 * the two buttons. In PIN mode the positive button hashes the input and compares it with the
 * stored value, calling onInputConfirmed on a match and onInputFailed otherwise; in input mode it
 * passes the raw text on.
 */
package no.dalletro.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import no.dalletro.application.RRLog;
import no.dalletro.togital.app.R;
import no.dalletro.util.RRCryptoUtil;
import no.dalletro.util.RRMessage;
import no.dalletro.util.RRStringUtil;

/**
 * By use of InputDialog you will get a customizable PIN-input dialog.
 * The result is delivered to the target fragment, or else the activity, which must implement
 * {@link OnInputDialogOkListener} and {@link OnInputDialogFailedListener}.
 * Use the factory method {@link #create(no.dalletro.dialogs.InputDialog.enumDialogType, String, String)}
 * with preconfigured parameters and show the dialog.
 * <p/>
 * Example:
 * InputDialog dialog = InputDialog.create(InputDialog.enumDialogType.PINCODE, "", myPinNumber);
 * dialog.show(getFragmentManager(), InputDialog.class.getSimpleName());
 */
public class InputDialog extends DialogFragment {

	/**
	 * The mode is stored in the arguments as its ordinal, so PINCODE is 0 and INPUT is 1;
	 * reordering the constants changes how the stored int is read back.
	 */
	public static enum enumDialogType {PINCODE, INPUT}

	/**
	 * Argument keys are the package name directly followed by a suffix; create writes them and
	 * onCreate reads them.
	 */
	private static final String KEY_ORIGINAL_PIN = InputDialog.class.getPackage().getName() + "original_pin_number";
	private static final String KEY_TITLE = InputDialog.class.getPackage().getName() + "dialog_title";
	private static final String KEY_MESSAGE = InputDialog.class.getPackage().getName() + "dialog_message";
	private static final String KEY_TYPE = InputDialog.class.getPackage().getName() + "dialog_type";

	EditText inputField;
	TextView messageView;
	Button positiveButton;
	Button negativeButton;

	/**
	 * Both listeners are cast from the same object in onCreate, so they are either both the target
	 * fragment or both the activity.
	 */
	private OnInputDialogOkListener okListener;
	private OnInputDialogFailedListener failedListener;
	/**
	 * Ordinal of enumDialogType; it stays 0, the PINCODE mode, when no arguments were set.
	 */
	private int dialogType;
	/**
	 * Expected hash of the PIN, compared with RRCryptoUtil.hash of the typed text; in PIN mode it
	 * must not be null once the user enters something, or the equals call throws.
	 */
	private String originalPin;
	private String title;
	private String message;
	private Activity activity;
	private String tag = InputDialog.class.getSimpleName();
	private CheckBox checkBox;

	/**
	 * Settings go into the fragment arguments rather than plain fields so the framework can hand
	 * them back when it recreates the fragment; originalPin is compared against a hash, not the
	 * plain PIN.
	 */
	public static InputDialog create(enumDialogType what, String dialogTitle, String dialogMessage, String originalPin) {
		InputDialog fragment = new InputDialog();

		Bundle args = new Bundle();
		args.putString(KEY_ORIGINAL_PIN, originalPin);
		args.putString(KEY_TITLE, dialogTitle);
		args.putString(KEY_MESSAGE, dialogMessage);
		args.putInt(KEY_TYPE, what.ordinal());
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Shortcut with an empty message, which onCreateDialog treats as absent and hides the message
	 * view.
	 */
	public static InputDialog create(enumDialogType what, String dialogTitle, String originalPin) {
		return create(what, dialogTitle, "", originalPin);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The activity is kept because onCreateDialog and the click handlers need it for the
		// inflater, the dialog theme and the input method service.
		activity = getActivity();

		Bundle args = getArguments();
		if (args != null) {
			originalPin = args.getString(KEY_ORIGINAL_PIN);
			title = args.getString(KEY_TITLE);
			message = args.getString(KEY_MESSAGE);
			dialogType = args.getInt(KEY_TYPE);
		}

		// A null target fragment casts without error and leaves okListener null, which selects the
		// activity fallback below; a target that lacks either interface fails here.
		try {
			okListener = (OnInputDialogOkListener) getTargetFragment();
			failedListener = (OnInputDialogFailedListener) getTargetFragment();
		} catch (ClassCastException e) {
			RRLog.logErrorWithException(tag, "Bad class", e);
			throw new ClassCastException(activity.toString() + " must implement OnInputDialogOkListener AND " +
					"OnInputDialogFailedListener");
		}

		// Reached only when no target fragment is set; the activity must then implement both
		// interfaces or creation fails.
		if (okListener == null) {
			try {
				okListener = (OnInputDialogOkListener) activity;
				failedListener = (OnInputDialogFailedListener) activity;
			} catch (ClassCastException e) {
				RRLog.logErrorWithException(tag, "Bad class", e);
				throw new ClassCastException(activity.toString() + " must implement OnInputDialogOkListener AND  " +
						"OnInputDialogFailedListener");

			}
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = activity.getLayoutInflater();
		final Dialog dialog = new Dialog(activity, R.style.MobileTicketDialogTheme);

		// Inflated without a parent because the Dialog receives the layout through setContentView,
		// which is why the inflate lint warning is suppressed.
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_fragment_confirm_pin, null);

		messageView = (TextView) layout.findViewById(R.id.textView_PinConfirmationMessage);
		inputField = (EditText) layout.findViewById(R.id.editText_NewValue);
		TextView titleView = (TextView) layout.findViewById(R.id.textView_PinConfirmationTitle);

		// An empty title keeps whatever text the layout already defines.
		if (!RRStringUtil.isEmpty(title)) {
			titleView.setText(title);
		}

		if (!RRStringUtil.isEmpty(message)) {
			messageView.setVisibility(View.VISIBLE);
			messageView.setText(message);
		} else {
			messageView.setVisibility(View.GONE);
		}

		positiveButton = (Button) layout.findViewById(R.id.button_positive);
		negativeButton = (Button) layout.findViewById(R.id.button_negative);

		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Modes are compared by ordinal because dialogType was read from the arguments as
				// an int.
				if (enumDialogType.PINCODE.ordinal() == dialogType) {
					try {
						// Used to hide the keyboard
						InputMethodManager imm =
								(InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
						// The empty check comes first, so an empty field counts as a failed
						// attempt without being hashed. Example: the user types 1234; only if
						// hash("1234", 0) equals originalPin exactly is the confirm path taken,
						// any other input goes to onInputFailed.
						if (!inputField.getText().toString().isEmpty() &&
								originalPin.equals(RRCryptoUtil.hash(inputField.getText().toString(), 0))) {
							//hide keyboard and report the confirmed input
							imm.hideSoftInputFromWindow(getDialog().getWindow().getCurrentFocus().getWindowToken(), 0);

							// A confirmed PIN is reported with an empty value, so the listener
							// learns only that the check passed, not the PIN itself.
							okListener.onInputConfirmed(dialogType, "");
						} else {
							//just hide keyboard and show that input failed
							imm.hideSoftInputFromWindow(getDialog().getWindow().getCurrentFocus().getWindowToken(), 0);
							failedListener.onInputFailed();
						}
					} catch (NoSuchAlgorithmException | UnsupportedEncodingException eMessage) {

						// If hashing cannot run, neither listener is called; the user sees this
						// message and the dialog is still dismissed below.
						RRMessage.show(getActivity(),
								getString(R.string.invalid_pin_confirmation_title),
								"Error occured during password comparement",
								null);
					}
				} else if (enumDialogType.INPUT.ordinal() == dialogType) {
					// Free-text mode performs no check and hands the raw text to the listener,
					// even an empty string.
					okListener.onInputConfirmed(dialogType, inputField.getText().toString());
				}

				// Reached after every branch above, including the hashing error.
				dialog.dismiss();
			}
		});

		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//User cancelled. We don't need to check current password.
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				// No listener is called on cancel, so the caller sees neither a confirmation nor a
				// failure.
				imm.hideSoftInputFromWindow(getDialog().getWindow().getCurrentFocus().getWindowToken(), 0);
				dialog.dismiss();
			}
		});

		dialog.setContentView(layout);

		return dialog;
	}

	/**
	 * Receives the mode as its ordinal and the entered text, which is empty in PIN mode.
	 */
	public interface OnInputDialogOkListener {
		public void onInputConfirmed(int dialogType, String newValue);
	}

	/**
	 * Called only in PIN mode, when the field is empty or its hash does not match.
	 */
	public interface OnInputDialogFailedListener {
		public void onInputFailed();
	}
}
