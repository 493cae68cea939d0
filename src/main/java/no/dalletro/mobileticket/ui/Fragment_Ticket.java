/*
 * Shows one purchased ticket. It reads the ticket and an optional live payload from the fragment
 * arguments, then fills in receipt rows, total, VAT, zones, purchase time and expiry time. A
 * background task renders the QR code, and a countdown runs until the ticket expires. The
 * lifecycle order matters: onCreate reads the arguments, onCreateView binds the views,
 * onActivityCreated fills them and computes purchaseCalendar and expiryCalendar, and onResume
 * starts the countdown from those calendars and starts the QR task if no bitmap exists yet. When
 * the countdown ends, the host activity is notified through OnTicketExpireListener and the view
 * switches to its expired state. The options menu hands the ticket to TicketManager, either to
 * save it as a favorite or to buy it again.
 */
package no.dalletro.mobileticket.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.android.encode.QRCodeEncoder;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import no.dalletro.android.toolbox.RR_UIUtils;
import no.dalletro.application.RRLog;
import no.dalletro.dialogs.ErrorDialogFragment;
import no.dalletro.mobileticket.BaseFragment;
import no.dalletro.mobileticket.config.AppConfig;
import no.dalletro.mobileticket.data.factory.FeeListJsonFactory;
import no.dalletro.mobileticket.data.model.Fee;
import no.dalletro.mobileticket.data.model.Payload;
import no.dalletro.mobileticket.data.model.Product;
import no.dalletro.mobileticket.data.model.Ticket;
import no.dalletro.mobileticket.data.provider.MobileTicketContent;
import no.dalletro.mobileticket.data.provider.util.ProviderCriteria;
import no.dalletro.mobileticket.dialogs.QrCodeDialog;
import no.dalletro.mobileticket.toolbox.CrashlyticsManager;
import no.dalletro.mobileticket.toolbox.TicketManager;
import no.dalletro.togital.app.R;
import no.dalletro.util.RRCryptoUtil;
import no.dalletro.util.RRDbHandling;
import no.dalletro.util.RRDeviceData;
import no.dalletro.util.RRMessage;
import no.dalletro.util.RRTimeUtil;

import org.json.JSONException;

/**
 * Simple class for showing ticket fragments
 */
@SuppressLint("ValidFragment")
public class Fragment_Ticket extends BaseFragment {

	/**
	 * Log tag for the QR task; the lifecycle methods log with logTag instead.
	 */
	private static final String TAG = "TicketsFragment";
	private static final int ERROR_CODE = 118;
	/**
	 * The typefaces are static, so every instance shares them, and each onActivityCreated loads
	 * them again from the assets.
	 */
	private static Typeface boldTypeface;
	private static Typeface regularTypeface;
	private static Typeface thinTypeface;
	/**
	 * Static and rebuilt on every run of the QR task, so concurrent tasks in different instances
	 * overwrite each other's intent.
	 */
	private static Intent encodeIntent;
	/**
	 * Set in onAttach and called only from the countdown's onFinish.
	 */
	private OnTicketExpireListener expireListener;

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		try {
			expireListener = (OnTicketExpireListener) activity;
		} catch (ClassCastException e) {
			RRLog.logErrorWithException(logTag, "Bad class", e);
			throw new ClassCastException(activity.toString() + " must implement OnTicketExpireListener");
		}
	}

	TextView receiptText;
	FrameLayout animationContainer;
	TableLayout ticketDataTable;
	TextView totalLabel;
	TextView totalValue;
	TextView mvaLabel;
	TextView mvaValue;
	RelativeLayout ticketDataInfo;
	TextView fromZonesLabel;
	TextView fromZonesValue;
	TextView toZonesLabel;
	TextView toZonesValue;
	TextView validToLabel;
	TextView validToValue;
	ViewGroup rootView;
	QrCodeDialog qrCodeDialog;
	LoadQrCodeImage qrCodeTask;

	private QRCodeEncoder qrCodeEncoder;
	public static final String logTag = "TicketFragment";
	private Ticket ticket;
	private Payload payload;
	private Calendar purchaseCalendar;
	private View countdownContainer;
	private MenuItem menuItem;
	ImageView animationView;
	AnimationDrawable animationDrawable;
	CountDownTimer countDownTimer;
	Calendar expiryCalendar;
	Bitmap qrCodeBitmap;

	FrameLayout ticketView;
	TextView expiredText;
	TextView ticketDescriptionText;
	TextView dayValue;
	TextView hourValue;
	TextView minuteValue;
	TextView secondsValue;
	TextView dayLabel;
	TextView hourLabel;
	TextView minuteLabel;
	TextView secondsLabel;
	ProgressBar qrProgressBar;
	ImageButton qrCodeImageButton;
	TextView purchaseDateText;
	TextView purchaseTimeText;
	/**
	 * Only index 2 is used, as the background of animationView. That resource must be an
	 * AnimationDrawable, because onActivityCreated casts the background to that type.
	 */
	int animationFrames [] =
		{R.drawable.x_1, R.drawable.x_2, R.drawable.ic_reflector};
	/**
	 * Fees parsed from the ticket's order lines. The field stays null when parsing throws.
	 */
	ArrayList<Fee> fees = null;

	/**
	 * Empty public constructor so the framework can recreate the fragment. All data arrives
	 * through the arguments set in newInstance.
	 */
	public Fragment_Ticket() {
	}

	/**
	 * Static factory method to instantiate a fragment
	 */
	public static Fragment_Ticket newInstance(final Bundle arguments) {
		Fragment_Ticket fragment = new Fragment_Ticket();
		fragment.setArguments(arguments);

		return fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The payload may be absent. A missing ticket shows error dialog 102, and
		// onActivityCreated later removes the fragment.
		ticket = getArguments().getParcelable("intent_ticket_object");
		payload = getArguments().getParcelable("intent_payload_object");

		if (ticket == null) {
			CrashlyticsManager.logMessage("Opening ticket: Ticket data is missing: 102");
			ErrorDialogFragment.showErrorDialog(getActivity(),
					getString(R.string.dialog_error_title_error_code, 102),
					getString(R.string.error_could_not_open_ticket), true);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Inflated without a parent, so the layout params are set explicitly on the next line to
		// make the root fill its container.
		rootView = (ViewGroup) inflater.inflate(R.layout.layout_fragment_ticket, null);

		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		countdownContainer = rootView.findViewById(R.id.LinearLayout_countdowntimer_container);
		animationView = (ImageView) rootView.findViewById(R.id.animation);
		ticketView = (FrameLayout) rootView.findViewById(R.id.ticketview);
		qrCodeImageButton = (ImageButton) rootView.findViewById(R.id.image_qr_code);
		animationContainer = (FrameLayout) rootView.findViewById(R.id.animation_container);

		ticketDataTable = (TableLayout) rootView.findViewById(R.id.table_ticket_data);
		ticketDataInfo = (RelativeLayout) rootView.findViewById(R.id.table_ticket_data_info);
		expiredText = (TextView) rootView.findViewById(R.id.textview_expired);

		//Countdown stuff
		dayLabel = (TextView) rootView.findViewById(R.id.text_countdown_valid_day);
		hourLabel = (TextView) rootView.findViewById(R.id.text_countdown_valid_hour);
		minuteLabel = (TextView) rootView.findViewById(R.id.text_countdown_valid_minute);
		secondsLabel = (TextView) rootView.findViewById(R.id.text_countdown_valid_seconds);
		dayValue = (TextView) rootView.findViewById(R.id.text_countdown_valid_value_day);
		hourValue = (TextView) rootView.findViewById(R.id.text_countdown_valid_value_hour);
		minuteValue = (TextView) rootView.findViewById(R.id.text_countdown_valid_value_minute);
		secondsValue = (TextView) rootView.findViewById(R.id.text_countdown_valid_value_seconds);
		purchaseDateText = (TextView) rootView.findViewById(R.id.text_ticket_purchase_date);
		purchaseTimeText = (TextView) rootView.findViewById(R.id.text_ticket_purchase_time);

		//Text views in table
		receiptText = (TextView) rootView.findViewById(R.id.text_ticket_receipt_text);
		totalLabel = (TextView) rootView.findViewById(R.id.text_ticket_total_label);
		totalValue = (TextView) rootView.findViewById(R.id.text_ticket_total_value);
		mvaLabel = (TextView) rootView.findViewById(R.id.text_ticket_mva_label);
		mvaValue = (TextView) rootView.findViewById(R.id.text_ticket_mva_value);
		fromZonesLabel = (TextView) rootView.findViewById(R.id.text_ticket_from_zones_label);
		fromZonesValue = (TextView) rootView.findViewById(R.id.text_ticket_from_zones_value);
		toZonesLabel = (TextView) rootView.findViewById(R.id.text_ticket_to_zones_label);
		toZonesValue = (TextView) rootView.findViewById(R.id.text_ticket_to_zones_value);
		validToLabel = (TextView) rootView.findViewById(R.id.text_ticket_valid_to_label);
		validToValue = (TextView) rootView.findViewById(R.id.text_ticket_valid_to_value);

		qrProgressBar = (ProgressBar) rootView.findViewById(R.id.progressbar_qr_code);

		return rootView;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		animationContainer.setVisibility(View.INVISIBLE);
		boldTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-BoldCondensed.ttf");
		regularTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
		thinTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Thin.ttf");

		purchaseDateText.setTypeface(boldTypeface);
		purchaseTimeText.setTypeface(boldTypeface);

		//Set bold font's
		receiptText.setTypeface(boldTypeface);

		//Set reg font's
		dayValue.setTypeface(regularTypeface);
		hourValue.setTypeface(regularTypeface);
		minuteValue.setTypeface(regularTypeface);
		secondsValue.setTypeface(regularTypeface);

		dayLabel.setTypeface(regularTypeface);
		hourLabel.setTypeface(regularTypeface);
		minuteLabel.setTypeface(regularTypeface);
		secondsLabel.setTypeface(regularTypeface);
		totalLabel.setTypeface(regularTypeface);
		totalValue.setTypeface(regularTypeface);
		mvaLabel.setTypeface(regularTypeface);
		mvaValue.setTypeface(regularTypeface);
		validToLabel.setTypeface(regularTypeface);
		validToValue.setTypeface(regularTypeface);

		if(ticket != null){
			receiptText.setText(ticket.fromZoneId + "-" + ticket.toZoneId);
			// The payload is applied only when its number equals the ticket id and the ticket is
			// not marked expired. Its active, valid, expiration and creation values then overwrite
			// the ticket's, which affects the expiry calendar computed further down.
			if (payload != null && payload.number == ticket.ticketId && ticket.getTicketExpired() == 0) {
				ticket.setActive(payload.getActive());
				ticket.setValid(payload.getValid());
				ticket.setExpiration(payload.getActiveExpirationTime());
				ticket.creationTime = payload.getCreation();

				animationContainer.setVisibility(View.VISIBLE);
				// Posted to the container's queue so it runs on the UI thread after the view is
				// attached. The colour string is read with Long.decode, so "#FF00FF00" gives
				// 4278255360, whose intValue is the opaque ARGB colour 0xFF00FF00. If decoding
				// fails, the error is reported and the background stays as it was.
				animationContainer.post(new Runnable() {
					@Override
					public void run() {
						animationView.setBackgroundResource(animationFrames[2]);
						animationDrawable = (AnimationDrawable) animationView.getBackground();
						animationDrawable.start();
						try {
							animationContainer.setBackgroundColor(Long.decode(Payload.currentColor(payload)).intValue());
						} catch (Exception ex) {
							RRLog.reportException(ex);
						}
					}
				});
				expiredText.setVisibility(View.GONE);
			} else {
				// Only the value 1 counts as expired here. Any other non-zero value, or a payload
				// that doesn't match the ticket, leaves the views as inflated.
				if(1 == ticket.getTicketExpired()) {
					showExpiredState();

					dayValue.setText(Integer.toString(0));
					hourValue.setText(Integer.toString(0));
					minuteValue.setText(Integer.toString(0));
					secondsValue.setText(Integer.toString(0));
				}
			}

			//Set prices
			try {
				// The route, line and product ids are passed with the order lines. A JSONException
				// is reported and leaves fees null.
				fees = FeeListJsonFactory.parse(ticket.orderLines, false, ticket.routeId, ticket.lineId, ticket.productId);
			} catch (JSONException e) {
				RRLog.reportException(e);
			}

			// The ticket's fees are replaced only by a non-empty parsed list; otherwise the ticket
			// keeps whatever fees it already held.
			if(fees != null && fees.size() > 0){
				ticket.setFees(fees);
			}

			if (ticket.getFees() != null) {
				for (int i = 0; i < ticket.getFees().size(); i++) {
					// Adds one table row per fee with a positive count. The name reads "count
					// code" in capitals, and the price has two decimals with a comma separator, so
					// a calculated 37.5 shows as "Kr. 37,50".
					if (ticket.getFees().get(i).count > 0) {
						TableRow tableRow = new TableRow(getActivity());
						TextView nameText = new TextView(getActivity());
						nameText.setTextColor(getActivity().getResources().getColor(R.color.dark_text_color));

						nameText.setTextSize(20f);
						nameText.setText(ticket.getFees().get(i).count + " " + ticket.getFees().get(i).code);
						nameText.setTypeface(boldTypeface);

						// setAllCaps needs API 14. Older devices get the text upper-cased with the
						// default locale instead.
						if(RR_UIUtils.isIceCreamSandwichOrLater()){
							nameText.setAllCaps(true);
						} else {
							nameText.setText(nameText.getText().toString().toUpperCase(Locale.getDefault()));
						}

						tableRow.addView(nameText);

						TextView valueText = new TextView(getActivity());
						valueText.setTextColor(getActivity().getResources().getColor(R.color.dark_text_color));

						valueText.setGravity(Gravity.RIGHT);
						valueText.setTextSize(18f);

						String priceValue = String.format("%.2f", ticket.getFees().get(i).calculatePrice(false)).replace(".", ",");
						valueText.setText("Kr. " + priceValue);
						valueText.setTypeface(regularTypeface);

						tableRow.addView(valueText);
						ticketDataTable.addView(tableRow);
					}
				}
			}

			// Current total price in NOK
			float priceFloat = ticket.getPrice() / 100f;
			String priceString = String.format("%.2f", priceFloat).replace(".", ",");
			String totalPriceString = getString(R.string.price_prefix, priceString);
			totalValue.setText(totalPriceString);

			// Current MVA in percent
			double mvaFloat = ticket.tax;
			// A tax of zero or below falls back to 10 percent. Debug builds also show a toast.
			if (mvaFloat <= 0) {
				mvaFloat = 10;
				if (AppConfig.isDebug()) {
					Toast.makeText(getActivity(), "Server MVA tax is 0", Toast.LENGTH_SHORT).show();
				}
			}
			String mvaPercentString = String.format("%.2f", mvaFloat).replace(".", ",");
			String mvaInfoString = String.format(getString(R.string.price_mva_info), mvaPercentString, priceString);
			mvaLabel.setText(mvaInfoString);

			// Current MVA in NOK
			double actualPriceFloat = priceFloat - (priceFloat / ((mvaFloat / 100) + 1));
			String mvaValueString = String.format("%.2f", actualPriceFloat).replace(".", ",");
			String mvaValueStringNok = getString(R.string.price_prefix, mvaValueString);
			mvaValue.setText(mvaValueStringNok);

			//Zones
			fromZonesValue.setText(ticket.getFromBusStopName());
			toZonesValue.setText(ticket.getToBusStopName());

			try {
				purchaseCalendar = Calendar.getInstance();
				// The activation time is preferred, and the literal text "null" counts as absent;
				// otherwise the creation time is used. If parsing throws, purchaseCalendar keeps
				// the current time and the purchase texts stay unset.
				if(ticket.activationTime != null && !ticket.activationTime.equalsIgnoreCase("null")){
					purchaseCalendar.setTime(RRTimeUtil.DATETIME_FORMATTER_SECONDS.parse(ticket.activationTime));
					purchaseDateText.setText(RRTimeUtil.formatCalendar(purchaseCalendar, "dd.MM.yyyy"));
					purchaseTimeText.setText(RRTimeUtil.formatDateString(ticket.activationTime, true));
				} else {
					purchaseCalendar.setTime(RRTimeUtil.DATETIME_FORMATTER_SECONDS.parse(ticket.creationTime));
					purchaseDateText.setText(RRTimeUtil.formatCalendar(purchaseCalendar, "dd.MM.yyyy"));
					purchaseTimeText.setText(RRTimeUtil.formatDateString(ticket.creationTime, true));
				}
			} catch (Exception e) {
			}
			
			// Expiry date
			expiryCalendar = Ticket.getValidityCalendar(getActivity(), this.ticket, true, true, false);
			if (expiryCalendar != null) {
				String validToString = getString(R.string.time_and_date,
						RRTimeUtil.formatCalendar(expiryCalendar, "kk:mm"),
						RRTimeUtil.formatCalendar(expiryCalendar, "dd.MM.yyyy"));
				validToValue.setText(validToString);
			}
		} else {
			//No ticket
			getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
		}
	}

	/**
	 * Stops the frame animation if one was started, hides the animation area, and shows the
	 * expired label. Below Honeycomb the label also gets a rotate animation loaded from resources.
	 */
	private void showExpiredState() {
		if (animationDrawable != null)
			animationDrawable.stop();

		animationContainer.setBackgroundColor(Color.WHITE);
		animationContainer.setForeground(null);
		animationContainer.setVisibility(View.INVISIBLE);
		animationView.setVisibility(View.INVISIBLE);
		expiredText.setVisibility(View.VISIBLE);
		if(!RR_UIUtils.isHoneycombOrLater()){
			RotateAnimation animation = (RotateAnimation) AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_animation);
			expiredText.setAnimation(animation);
		}
	}

	/**
	 * Time to stopTime is computed first as a fallback. The value between the two calendars then
	 * replaces it, unless a ParseException occurs, in which case the fallback is kept. The timer
	 * ticks every 1000 ms.
	 */
	private void startCountdown(final Calendar stopTime, final Calendar startTime) {
		long millis = RRTimeUtil.millisUntil(stopTime);
		try {
			millis = RRTimeUtil.millisUntilBetween(stopTime, startTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		countDownTimer = new CountDownTimer(millis, 1000) {
			@Override
			public void onTick(final long millisUntilFinished) {
				// Splits the remaining time into fields. For example, 90061000 ms gives 1 day, 1
				// hour, 1 minute and 1 second; hours and minutes wrap at 24 and 60.
				int days = (int) (millisUntilFinished / (1000 * 60 * 60 * 24));
				int seconds = (int) (millisUntilFinished / 1000) % 60;
				int minutes = (int) ((millisUntilFinished / (1000 * 60)) % 60);
				int hours = (int) ((millisUntilFinished / (1000 * 60 * 60)) % 24);

				dayValue.setText(Integer.toString(days));
				hourValue.setText(Integer.toString(hours));
				minuteValue.setText(Integer.toString(minutes));
				secondsValue.setText(Integer.toString(seconds));

				// The hour and day fields are hidden while zero; minutes and seconds are always
				// shown.
				if (hours == 0) {
					hourValue.setVisibility(View.GONE);
					hourLabel.setVisibility(View.GONE);
				} else {
					hourValue.setVisibility(View.VISIBLE);
					hourLabel.setVisibility(View.VISIBLE);
				}

				if (days == 0) {
					dayValue.setVisibility(View.GONE);
					dayLabel.setVisibility(View.GONE);
				} else {
					dayValue.setVisibility(View.VISIBLE);
					dayLabel.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onFinish() {
				// The listener receives the ticket before the field is cleared. With ticket null,
				// onResume no longer restarts the countdown and the menu actions fall through to
				// super.
				expireListener.onTicketExpired(ticket, true);
				ticket = null;
				showExpiredState();
				payload = null;
				dayValue.setText(Integer.toString(0));
				hourValue.setText(Integer.toString(0));
				minuteValue.setText(Integer.toString(0));
				secondsValue.setText(Integer.toString(0));
			}
		}.start();
	}

	@Override
	public void onPause() {
		RRLog.logDebug(logTag, "onPause");
		super.onPause();
		if(countDownTimer != null) {
			countDownTimer.cancel();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The QR code is generated only while no bitmap exists. onDestroy recycles it and sets the
		// field to null.
		if (qrCodeBitmap == null) {
			qrCodeTask = new LoadQrCodeImage(getActivity());
			qrCodeTask.execute();
		}

		// Only a ticket that is not marked expired counts down; otherwise the countdown area is
		// hidden.
		if (ticket != null && ticket.getTicketExpired() == 0) {
			startCountdown(expiryCalendar, purchaseCalendar);
		} else {
			if(countdownContainer != null) {
				countdownContainer.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {

	}

	@Override
	public void onDestroy() {
		RRLog.logDebug(logTag, "onDestroy");
		if (qrCodeBitmap != null) {
			qrCodeBitmap.recycle();
			qrCodeBitmap = null;
		}
		if (qrCodeTask != null) {
			qrCodeTask.cancel(true);
		}

		if (qrCodeDialog != null && qrCodeDialog.isVisible()) {
			qrCodeDialog.dismissAllowingStateLoss();
		}

		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.ticket_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_menu_favorite_ticket:
			case R.id.action_menu_purchase_ticket:
				if (ticket != null && getActivity() != null) {
					try {
						final TicketManager manager = TicketManager.getInstance(getActivity());
						ProviderCriteria providerCriteria = new ProviderCriteria(MobileTicketContent.DBproduct.CONTENT_URI, MobileTicketContent.DBproduct.DEFAULT_PROJECTION);
						providerCriteria.whereEquals(MobileTicketContent.DBproduct.Columns.WS_ID, ticket.productId);

						Product product = RRDbHandling.ProductHandling.cursorToProduct(RRDbHandling.queryWithCriteria(getActivity(), providerCriteria));
						if (product == null) {
							product = TicketManager.loadSingleTicketProduct(getActivity());
						}

						manager.setProduct(product);
						manager.setTicket(ticket);
						manager.setFees(ticket.getFees());
						final String requestedFunction = item.getItemId() == R.id.action_menu_favorite_ticket ? "no.dalletro.mobileticket.AKTsp.favorite_ticket" : "no.dalletro.mobileticket.AKTsp.purchase_ticket";
						manager.save(requestedFunction);
						manager.reset();

						if (item.getItemId() == R.id.action_menu_favorite_ticket) {
							RRMessage.show(getActivity(), null, getActivity().getString(R.string.favorite_ticket_added), null, RRMessage.STYLE_INFO);
						}

						if(item.getItemId() == R.id.action_menu_purchase_ticket) {
							Intent intent = new Intent(getActivity(), Activity_Purchase_Ticket_Searchable_Data.class);
							intent.putExtra("no.dalletro.mobileticket.AKTextra.purchase_ticket", true);
							intent.putExtra("chosen_product_object", product);
							intent.putExtra("product_purchase_activity_title", getString(R.string.ticket_product_single_ticket_trip_title));
							RR_UIUtils.startActivityOrToast(getActivity(), intent);
						}
					} catch (Exception ex) {
						CrashlyticsManager.reportException(ex);
						if (getActivity() != null) {
							showCrouton(getActivity(), getActivity().getString(R.string.header_title_error), Style.ALERT);
						}
					}
					return true;
				}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Implemented by the host activity; it is told when the countdown reaches zero, with expired
	 * set to true.
	 */
	public interface OnTicketExpireListener {
		public void onTicketExpired(Ticket ticket, Boolean expired);
	}

	/**
	 * Builds the QR bitmap off the UI thread and holds the activity only weakly. It writes the
	 * outer fields qrCodeBitmap, qrCodeEncoder and encodeIntent, which the UI thread later reads
	 * in onPostExecute and onDestroy.
	 */
	private class LoadQrCodeImage extends AsyncTask<Void, Void, Void> {
			private WeakReference<Activity> activityRef;

			//required constructor
			public LoadQrCodeImage(final Activity activity) {
				super();
				activityRef = new WeakReference<Activity>(activity);
			}

			/**
			 * @see android.os.AsyncTask#doInBackground(Params[])
			 */
			@Override
			protected Void doInBackground(final Void... args) {
				if (activityRef != null && ticket != null) {
					try {
						final Display display = activityRef.get().getWindowManager().getDefaultDisplay();
						Point size = RRDeviceData.getDisplaySize(display);
						int width = size.x;
						int height = size.y;

						// Find screen size
						int smallerDimension = width < height ? width : height;

						// Setup the qr code generation
						encodeIntent = new Intent();
						encodeIntent.setAction("com.google.zxing.client.android.ENCODE");
						encodeIntent.putExtra("ENCODE_FORMAT", BarcodeFormat.QR_CODE.toString());
						encodeIntent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
						// The encoded text is "ticketId,userId" passed through
						// RRCryptoUtil.encrypt; ticket 12 of user 7 gives "12,7" before
						// encryption.
						String qrData = ticket.ticketId + "," + ticket.userId;
						qrData = RRCryptoUtil.encrypt(qrData, 0);
						encodeIntent.putExtra("ENCODE_DATA", qrData);
						encodeIntent.putExtra("ENCODE_BACKGROUND_COLOR", 0);
						qrCodeEncoder = new QRCodeEncoder(encodeIntent, smallerDimension);

						// Generate the qr code
						qrCodeBitmap = qrCodeEncoder.encodeAsBitmap();

						// Could not encode the barcode
						if (qrCodeBitmap == null) {
							RRLog.logDebug(TAG, "Could not encode barcode");
							qrCodeEncoder = null;
						}
					} catch (WriterException e) {
						RRLog.logErrorWithException(TAG, "Could not encode barcode", e);
						RRLog.reportException(e);
						qrCodeEncoder = null;
					} catch (NoSuchAlgorithmException e) {
						CrashlyticsManager.recordException(e, true);
					} catch (UnsupportedEncodingException e) {
						CrashlyticsManager.recordException(e, true);
					}
				}

				return null;
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				if (qrCodeBitmap != null) {
					qrCodeBitmap.recycle();
				}
			}

			@Override
			protected void onPostExecute(final Void result) {
				super.onPostExecute(result);
				// Check to see that we got the qr code
				if (qrCodeBitmap != null) {
					// Set the generated image
					qrCodeImageButton.setImageBitmap(qrCodeBitmap);

					// ProgressBar no longer needed
					qrProgressBar.setVisibility(View.GONE);
					qrCodeImageButton.setVisibility(View.VISIBLE);

					// We need a listener for showing a larger image in a dialog fragment
					qrCodeImageButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(final View v) {
								if (qrCodeBitmap != null) {
									qrCodeDialog = QrCodeDialog.newInstance(qrCodeBitmap);
									qrCodeDialog.show(getFragmentManager(), "showQRCode");
								}
							}
						});
				}
			}
		}
}
