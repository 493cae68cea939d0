/*
 * Base for fragments that run requests through MobileTicketRequestManager and must cope with being
 * paused or recreated while those requests run. pendingRequests is saved with the instance state;
 * on resume the fragment re-listens to the requests still in progress and drops the rest, and on
 * pause it stops listening. A finished request only dismisses the progress dialog, while failures
 * are handed to the hosting BaseActivity for display. When requireConnection is set and there is
 * no network, onResume closes the activity instead.
 */
package no.dalletro.mobileticket;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;

import no.dalletro.mobileticket.config.SharedPrefsConfig;
import no.dalletro.mobileticket.data.requestmanager.MobileTicketRequestManager;
import no.dalletro.mobileticket.helpers.UiHelper;
import no.dalletro.mobileticket.ui.BaseActivity;
import no.dalletro.togital.app.R;
import no.dalletro.util.RRConnectionUtil;
import no.dalletro.util.RRMessage;

public abstract class BaseFragment extends Fragment implements RequestManager.RequestListener {

	private static final String KEY_REQUEST_LIST = "savedStateRequestList";
	/**
	 * When true, onResume finishes the activity if no network is available instead of reattaching
	 * to pending requests.
	 */
	public boolean requireConnection = false;
	public SharedPrefsConfig prefs;
	/**
	 * Requests this fragment listens to; kept across recreation so listeners can be reattached.
	 */
	protected ArrayList<Request> pendingRequests;
	protected MobileTicketRequestManager requestManager;
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		prefs = new SharedPrefsConfig(getActivity());
		requestManager = MobileTicketRequestManager.getInstance(getActivity());
		this.context = getActivity();
		// After recreation the saved requests come back, so onResume can reattach to those still
		// running.
		if (savedInstanceState != null) {
			pendingRequests = savedInstanceState.getParcelableArrayList(KEY_REQUEST_LIST);
		} else {
			pendingRequests = new ArrayList<Request>();
		}
	}

	/**
	 * Binds the annotated fields to views under v; onDestroyView releases the bindings again.
	 */
	public void bindViews(View v) {
		ButterKnife.bind(this, v);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ButterKnife.unbind(this);
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList(KEY_REQUEST_LIST, pendingRequests);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (requireConnection && !RRConnectionUtil.isNetworkConnected(getActivity())) {
			RRMessage.show(getActivity(),
					getString(R.string.header_title_error),
					getString(R.string.connection_failed),
					null);
			// The error is shown and the activity is finished, so the screen is left rather than
			// shown without a connection.
			getActivity().finish();
		} else {
			// We register a listener for each of our pending requests
			for (int i = 0; i < pendingRequests.size(); i++) {
				Request request = pendingRequests.get(i);
				// Requests no longer in progress are removed instead of being listened to again.
				if (requestManager.isRequestInProgress(request)) {
					requestManager.addRequestListener(this, request);
				} else {
					pendingRequests.remove(request);
					// Removing shifts the next request into index i, so i is stepped back to check
					// it. Example: list [a, b] with a finished; a is removed at i=0, i becomes -1,
					// the loop raises it to 0 and checks b.
					i--;
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// We release the listener
		if (!pendingRequests.isEmpty()) {
			// One call detaches this fragment from all its requests; it is skipped when nothing is
			// pending.
			requestManager.removeRequestListener(this);
		}
	}

	@Override
	public void onRequestFinished(Request request, Bundle resultData) {
		// Success handling here only dismisses the progress dialog; resultData is not read.
		UiHelper.dismissProgressDialog();
	}

	/**
	 * Assumes the host activity is a BaseActivity; the cast fails with any other activity.
	 */
	@Override
	public void onRequestConnectionError(Request request, int statusCode) {
		// getActivity() is null once the fragment is detached, so the callback is then silently
		// dropped. The activity shows the errors of the requests it holds, so it is handed this one.
		if (getActivity() != null) {
			((BaseActivity) getActivity()).pendingRequests.add(request);
			((BaseActivity) getActivity()).onRequestConnectionError(request, statusCode);
		}
	}

	@Override
	public void onRequestDataError(Request request) {
		// Forwarded to the activity in the same way as connection errors.
		if (getActivity() != null) {
			((BaseActivity) getActivity()).pendingRequests.add(request);
			((BaseActivity) getActivity()).onRequestDataError(request);
		}
	}

	@Override
	public void onRequestCustomError(Request request, Bundle resultData) {
		// Forwarded with its result data so the activity can show the custom error.
		if (getActivity() != null) {
			((BaseActivity) getActivity()).pendingRequests.add(request);
			((BaseActivity) getActivity()).onRequestCustomError(request, resultData);
		}
	}

	/**
	 * Uses the activity's default container for the crouton.
	 */
	protected void showCrouton(Activity activity, String message, Style style) {
		showCrouton(activity, message, style, null);
	}

	protected void showCrouton(Activity activity, String message, Style style, ViewGroup viewGroup) {
		// Without an explicit container, the crouton view is preferred, then the toolbar; if the
		// activity has neither, viewGroup is still null when passed to Crouton.makeText.
		if (viewGroup == null) {
			if (activity.findViewById(R.id.crouton) != null) {
				viewGroup = (ViewGroup) activity.findViewById(R.id.crouton);
			} else if (activity.findViewById(R.id.toolbar) != null) {
				viewGroup = (ViewGroup) activity.findViewById(R.id.toolbar);
			}
		}

		Crouton crouton = Crouton.makeText(activity, message, style, viewGroup)
				.setConfiguration(Configuration.DEFAULT);

		crouton.show();
	}
}
