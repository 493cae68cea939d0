/*
 * Shows a timetable web page inside the app and uses the host activity's indeterminate progress
 * spinner while pages load. The layout and a single page-load client are prepared when the view is
 * created. Each time the fragment resumes, the configured URL is loaded again with JavaScript
 * turned on. The client's page-start and page-finish callbacks then switch the spinner on and off.
 */
package no.dalletro.mobileticket.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import no.dalletro.mobileticket.BaseFragment;
import no.dalletro.mobileticket.config.AppConfig;
import no.dalletro.togital.app.R;

@SuppressLint("SetJavaScriptEnabled")
public class Fragment_Custom_TimeTable_WebView extends BaseFragment {

    private WebView webView;
    private CustomWebViewClient webViewClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_webview, null);

        webView = (WebView) rootView.findViewById(R.id.webview);
        // Created once per view and handed to the WebView again on every resume, so page callbacks
        // always go to this one instance.
        webViewClient = new CustomWebViewClient();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void setUpWebView() {
        // This runs from onResume, so coming back to the fragment reloads the timetable from the
        // configured URL and drops any page the user had navigated to.
        webView.loadUrl(AppConfig.App.getTimeTableUrl());

        webView.setWebViewClient(webViewClient);

        webView.getSettings().setJavaScriptEnabled(true);
    }

    private class CustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The base implementation returns false, so tapped links keep loading inside this
            // WebView rather than being handed to another app.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Page callbacks can arrive after the fragment has been detached, when getActivity
            // returns null.
            if (getActivity() != null) {
                getActivity().setProgressBarIndeterminate(false);
                getActivity().setProgressBarIndeterminateVisibility(false);
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (getActivity() != null) {
                getActivity().setProgressBarIndeterminateVisibility(true);
            }
            super.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume always follows onCreateView in the fragment lifecycle, so webView and
        // webViewClient are set by the time this runs.
        setUpWebView();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
