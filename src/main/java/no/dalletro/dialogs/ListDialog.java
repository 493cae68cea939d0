/*
 * Shows a list of strings, normally departure times, in a dialog, scrolls to a preselected entry
 * and reports the tapped entry to a listener. create stores the list, header, preselected entry
 * and airport flag in the fragment arguments. onCreate reads them back and resolves the listener
 * from the target fragment, falling back to the host activity. onCreateDialog builds the list and
 * passes the airport flag back unchanged with each selection.
 */
package no.dalletro.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import no.dalletro.application.RRLog;
import no.dalletro.togital.app.R;

/**
 * Class that shows a list of times. This should be used when showing list of departure times
 */
public class ListDialog extends DialogFragment {
	ListView listView;
	ArrayAdapter<String> adapter;
	ArrayList<String> items;
	String header;
	String chosenTime;
	OnTimeTableItemTimeClickListener timeClickListener;
	/**
	 * Keys into the fragment arguments, written by create and read by onCreate.
	 */
	private static final String KEY_ITEMS = "args_arraylist";
	private static final String KEY_HEADER = "args_header";
	private static final String KEY_CHOSEN_TIME = "args_chosen_time";
	private static final String KEY_IS_AIRPORT = "args_is_airport";

	private Activity activity;
	private String tag = ListDialog.class.getSimpleName();


	/**
	 * Not used for display; it is only echoed back to the listener as isFlight.
	 */
	boolean isAirport = false;


	/**
	 * chosenHeader is stored as the entry to preselect and is later matched by equals against
	 * items, so it only takes effect if it is one of the list strings.
	 */
	public static ListDialog create(ArrayList<String> items, String header, String chosenHeader, boolean isAirport) {
		ListDialog fragment = new ListDialog();

		Bundle args = new Bundle();
		args.putStringArrayList(KEY_ITEMS, items);
		args.putString(KEY_HEADER, header);
		args.putString(KEY_CHOSEN_TIME, chosenHeader);
		args.putBoolean(KEY_IS_AIRPORT, isAirport);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			items = args.getStringArrayList(KEY_ITEMS);
			header = args.getString(KEY_HEADER);
			chosenTime = args.getString(KEY_CHOSEN_TIME);
			isAirport = args.getBoolean(KEY_IS_AIRPORT);
		}

		activity = getActivity();

		try {
			// A null target fragment casts without error and leaves the listener null, handing
			// over to the activity check below.
			timeClickListener = (OnTimeTableItemTimeClickListener) getTargetFragment();
		} catch (ClassCastException e) {
			RRLog.logErrorWithException(tag, "Bad class", e);
			throw new ClassCastException(activity.toString() + " must implement OnTimeTableItemTimeClickListener");
		}

		if (timeClickListener == null) {
			try {
				timeClickListener = (OnTimeTableItemTimeClickListener) activity;
			} catch (ClassCastException e) {
				RRLog.logErrorWithException(tag, "Bad class", e);
				throw new ClassCastException(activity.toString() + " must implement _onTimeTableItemClickListener");
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		LayoutInflater inflater = activity.getLayoutInflater();
		final Dialog dialog = new Dialog(getActivity(), R.style.MobileTicketDialogTheme);

		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_fragment_list_timetable, null);
		TextView header_departures = (TextView) layout.findViewById(R.id.list_header);
		// The shown header is the given header followed directly by the localized departures
		// suffix, with no separator added here.
		header_departures.setText(header + activity.getString(R.string.timetable_list_header_departures));

		// indexOf gives -1 when chosenTime is not in the list; the result is final so the posted
		// scroll can use it.
		final int position = items.indexOf(chosenTime);
		adapter = new ArrayAdapter<>(activity, R.layout.list_item_timetable_element, items);

		listView = (ListView) layout.findViewById(android.R.id.list);
		listView.setAdapter(adapter);
		// Posted so the scroll runs on a later pass of the UI thread, after the adapter is
		// attached and the list has been laid out.
		listView.post(new Runnable() {
			@Override
			public void run() {
				// Brings the preselected entry to the top of the list over 100 ms.
				listView.smoothScrollToPositionFromTop(position, 0, 100);
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				// The text is read from the tapped row itself, so the item layout's root must be a
				// TextView for this cast to work; position is the index in the items list.
				timeClickListener.onTimeSelected(position, ((TextView) view).getText().toString(), isAirport);
			}
		});

		dialog.setContentView(layout);

		return dialog;
	}


	public interface OnTimeTableItemTimeClickListener {
		/**
		 * index is the position in the list given to create, and isFlight carries the airport flag
		 * given there.
		 */
		public void onTimeSelected(int index, String selectedTime, boolean isFlight);
	}
}
