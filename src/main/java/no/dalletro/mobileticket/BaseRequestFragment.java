/*
 * Base for fragments that run requests through MobileTicketRequestManager and handle failures
 * themselves instead of passing them to the activity. The pending request list is saved with the
 * instance state; onResume re-listens to requests still in progress and drops the rest, and
 * onPause detaches the listener. On every failure the progress dialog is dismissed, and connection
 * and custom errors are also shown to the user. Each error handler does nothing once the fragment
 * has no activity.
 */
package no.dalletro.mobileticket;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;

import java.util.ArrayList;

import no.dalletro.dialogs.ErrorDialogFragment;
import no.dalletro.mobileticket.data.requestmanager.MobileTicketRequestManager;
import no.dalletro.mobileticket.helpers.UiHelper;
import no.dalletro.togital.app.R;
import no.dalletro.util.RRMessage;

/**
 * The baseRequestFragment holds the behaviour for a fragment to be able to perform
 * requests using the MobileTicketRequestManager
 */
public abstract class BaseRequestFragment extends Fragment implements RequestManager.RequestListener {

	private static final String KEY_REQUEST_LIST = "savedStateRequestList";

	protected MobileTicketRequestManager requestManager;
	protected ArrayList<Request> pendingRequests;

	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getActivity();
		// The manager is looked up with the activity the fragment is attached to when it is
		// created.
		requestManager = MobileTicketRequestManager.getInstance(context);

		// A recreated fragment gets its earlier requests back so onResume can reattach to them.
		if (savedInstanceState != null) {
			pendingRequests = savedInstanceState.getParcelableArrayList(KEY_REQUEST_LIST);
		} else {
			pendingRequests = new ArrayList<Request>();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList(KEY_REQUEST_LIST, pendingRequests);
	}

	@Override
	public void onResume() {
		super.onResume();

		// We register a listener for each of our pending requests
		for (int i = 0; i < pendingRequests.size(); i++) {
			Request request = pendingRequests.get(i);
			// Requests still in progress get this listener again; the others are removed from the
			// list.
			if (requestManager.isRequestInProgress(request)) {
				requestManager.addRequestListener(this, request);
			} else {
				pendingRequests.remove(request);
				// Steps back because remove shifted the next request into index i.
				i--;
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// We release the listener
		if (!pendingRequests.isEmpty()) {
			// Detaches this fragment from all its requests at once, skipped when the list is
			// empty.
			requestManager.removeRequestListener(this);
		}
	}

	@Override
	public void onRequestConnectionError(Request request, int resultCode) {
		// The activity check skips the message once the fragment is detached, since getString and
		// the dialog need it.
		if (getActivity() != null) {
			UiHelper.dismissProgressDialog();
			RRMessage.show(getActivity(),
					getString(R.string.dialog_error_title_connection_error),
					getString(R.string.dialog_error_connection_error_message),
					null);
		}

	}

	@Override
	public void onRequestDataError(Request request) {
		// A data error only closes the progress dialog; nothing is shown to the user.
		if (getActivity() != null) {
			UiHelper.dismissProgressDialog();
		}
	}

	@Override
	public void onRequestCustomError(Request request, Bundle resultData) {
		if (getActivity() != null) {
			UiHelper.dismissProgressDialog();
			// The failed request, its result data and the request manager are passed on together.
			ErrorDialogFragment.showRequestError(getActivity(),
					requestManager,
					null,
					null,
					request,
					resultData,
					false);
		}
	}
}
