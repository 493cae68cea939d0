/*
 * Builds the app's info screen, showing the app name and version, clickable support links, a link
 * that dials 177, and a logo that opens an external web page. Views are looked up in onCreateView.
 * Listeners, link handling and the version text are wired in onActivityCreated, once an activity
 * is available for reading package info. Both clickable views share one onClick handler that picks
 * the intent by view id.
 */
package no.dalletro.mobileticket.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import no.dalletro.application.RRLog;
import no.dalletro.mobileticket.BaseFragment;
import no.dalletro.mobileticket.config.AppConfig;
import no.dalletro.togital.app.R;
import no.dalletro.util.RRAppData;

public class Fragment_Info extends BaseFragment implements View.OnClickListener {

    /**
     * Used only as the tag for the trace in onCreate; the debug logs in the later lifecycle
     * methods pass the literal "InfoFragment", which matches TAG.
     */
    private static final String simpleName = Fragment_Info.class.getSimpleName();
    private View info177LinkView;
    public static final String TAG = "InfoFragment";
    private TextView supportLinkView;
    private ImageView bigIconView;
    private TextView aboutTitleView;
    private TextView aboutMessageView;
    private TextView supportInfoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RRLog.logTrace(simpleName, "/Info ");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_info_screen, null);
        // Inflating with a null parent leaves the root without layout params, so full-size params
        // are set here by hand.
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        supportLinkView = (TextView) rootView.findViewById(R.id.info_support_link);
        rootView.findViewById(R.id.image_dalletro_logo).setOnClickListener(this);
        // Its click listener is only attached in onActivityCreated, whereas the logo's is attached
        // just above.
        info177LinkView = rootView.findViewById(R.id.info_177_link);

        bigIconView = (ImageView) rootView.findViewById(R.id.imaged_big_icon);
        aboutTitleView = (TextView) rootView.findViewById(R.id.Info_about_title);
        aboutMessageView = (TextView) rootView
                .findViewById(R.id.Info_about_message);

        supportInfoView = (TextView) rootView.findViewById(R.id.info_support_info_page);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // make links in the support text clickable
        supportLinkView.setMovementMethod(LinkMovementMethod.getInstance());
        info177LinkView.setOnClickListener(this);

        // Turns plain web addresses in the support text into tappable links; other kinds of text,
        // such as phone numbers, stay plain.
        Linkify.addLinks(supportInfoView, Linkify.WEB_URLS);

        // This fills the static appLabel and versionName fields, so it has to run before the next
        // line reads them.
        RRAppData.loadPackageInfo(getActivity());
        // For example, label "Billett" and version "2.1" give "Billett versjon: 2.1 (WS.3)".
        aboutMessageView.setText(RRAppData.appLabel + " versjon: " + RRAppData.versionName + " (WS.3)");

    }

    @Override
    public void onClick(View v) {
        // The two checks are separate ifs on different ids, so each click triggers at most one
        // intent.
        if (v.getId() == R.id.info_177_link) {
            // ACTION_DIAL opens the dialer with the number filled in and lets the user place the
            // call, so no call permission is needed.
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:177"));
            startActivity(callIntent);
        }
        if (v.getId() == R.id.image_dalletro_logo) {
            // The link comes from app configuration and opens in whatever app handles that URI,
            // usually a browser.
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(AppConfig.App.getLogoLinkUrl()));
            startActivity(intent);
        }
    }


    @Override
    public void onPause() {
        RRLog.logDebug("InfoFragment", "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        RRLog.logDebug("InfoFragment", "onResume");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }



    @Override
    public void onDestroy() {
        RRLog.logDebug("InfoFragment", "onDestroy");
        super.onDestroy();
    }

}
