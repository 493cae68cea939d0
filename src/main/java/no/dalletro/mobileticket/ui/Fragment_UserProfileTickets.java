/*
 * Profile tab fragment that only inflates a static layout; it holds no state or behavior beyond
 * BaseFragment.
 */
package no.dalletro.mobileticket.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import no.dalletro.mobileticket.BaseFragment;
import no.dalletro.togital.app.R;

public final class Fragment_UserProfileTickets extends BaseFragment {
    private static final String logTag = Fragment_UserProfileTickets.class.getSimpleName();
    private LayoutInflater layoutInflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Calls super.onCreateView before inflating the layout.
        super.onCreateView(inflater, container, savedInstanceState);
        layoutInflater = inflater;
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching here would add it twice.
        return layoutInflater.inflate(R.layout.fragment_userprofile_other, container, false);
    }

}
