/*
 * Shows two tappable direction labels and reports the choice to the hosting activity, which must
 * implement OnDirectionChosenListener; onAttach checks this with a cast and fails with
 * ClassCastException otherwise. A tap on the "to" view sends DIRECTION_TO (0), and a tap on the
 * "from" view sends DIRECTION_FROM (1).
 */
package no.dalletro.mobileticket.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import no.dalletro.application.RRLog;
import no.dalletro.mobileticket.BaseFragment;
import no.dalletro.togital.app.R;

public final class Fragment_Purchase_Choose_Direction_From_Routes extends BaseFragment implements View.OnClickListener {
    private LayoutInflater layoutInflater;
    private TextView fromDestinationView;
    private TextView toDestinationView;
    private OnDirectionChosenListener directionListener;

    private static final String TAG = Fragment_Purchase_Choose_Direction_From_Routes.class.getSimpleName();

    public static final int DIRECTION_TO = 0;
    public static final int DIRECTION_FROM = 1;

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        try {
            // The listener is kept for the fragment's lifetime; the cast failure is logged before
            // being rethrown with a message naming the activity.
            directionListener = (OnDirectionChosenListener) act;
        } catch (ClassCastException e) {
            RRLog.logErrorWithException(TAG, "Bad class", e);
            throw new ClassCastException(act.toString() + " must implement _directionChosenListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        layoutInflater = inflater;
        View purchaseTicketView = layoutInflater.inflate(R.layout.fragment_purchase_choose_direction, container, false);
        toDestinationView = (TextView) purchaseTicketView.findViewById(R.id.textview_to_destination);
        fromDestinationView = (TextView) purchaseTicketView.findViewById(R.id.textview_from_destination);

        // Both labels share this fragment as listener, and onClick tells them apart by view id.
        toDestinationView.setOnClickListener(this);
        fromDestinationView.setOnClickListener(this);

        return purchaseTicketView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Ids other than the two labels are ignored.
        switch (v.getId()) {
            case R.id.textview_to_destination: {
                directionListener.onDirectionChosen(DIRECTION_TO);
                break;
            }
            case R.id.textview_from_destination: {
                directionListener.onDirectionChosen(DIRECTION_FROM);
                break;
            }

            default:
                break;
        }
    }

    /**
     * The host activity implements this to receive DIRECTION_TO or DIRECTION_FROM.
     */
    public interface OnDirectionChosenListener {
        public void onDirectionChosen(int direction);
    }
}
