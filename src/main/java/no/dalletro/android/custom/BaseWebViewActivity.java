/*
 * Hosts a WebView screen configured entirely from a Bundle passed under setupExtraKey in the
 * launching Intent. onCreate reads that bundle into fields, sets the layout, picks a layout
 * algorithm, saves the default user agent and starts loading an external or asset URL. It then
 * pushes each flag through the protected setters, which subclasses may also call later. Two inner
 * clients drive the progress bar while pages load, and key, button and lifecycle callbacks route
 * back navigation, reload, finish and pause/resume to the same WebView.
 */
package no.dalletro.android.custom;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.lang.reflect.InvocationTargetException;

import no.dalletro.togital.app.R;

public abstract class BaseWebViewActivity extends ActionBarActivity {

    /**
     * Keys read from the nested setup Bundle; a launcher puts these values into a Bundle and adds
     * that Bundle under setupExtraKey, not as top-level extras.
     */
    public static final String setupExtraKey = "web_view_setup";
    public static final String externalUrlKey = "external_url";
    public static final String localUrlKey = "local_url";
    public static final String abTitleKey = "ab_title";
    public static final String abSubtitleKey = "ab_subtitle";
    public static final String hideActionBarKey = "hide_actionbar";
    public static final String enableJavascriptKey = "enable_javascript";
    public static final String forceMobileKey = "force_mobile";
    public static final String enableDomStorageKey = "enable_domstorage";
    public static final String enablePluginsKey = "enable_plugins";
    public static final String overrideBackButtonKey = "override_backbutton";
    public static final String useBuiltInZoomKey = "use_built_in_zoom_control";
    public static final String displayAbHomeAsUpKey = "display_ab_HomeAsUp";
    public static final String overrideUrlLoadingKey = "override_url_loading";
    public static final String displayButtonBarKey = "display_button_bar";

    private static final String logTag = "WEB_VIEW";
    private String externalUrl;
    private String localUrl;
    private String abTitle;
    private String abSubtitle;

    /**
     * Each flag mirrors one setup key; when the bundle or a key is absent, getBoolean leaves it
     * false.
     */
    private boolean hideActionBar;
    private boolean enableJavascript;
    private boolean forceMobile;
    private boolean enableDomStorage;
    private boolean enablePlugins;
    private boolean overrideBackButton;
    private boolean useBuiltInZoomControl;
    private boolean displayAbHomeAsUp;
    private boolean displayButtonBar;
    private boolean overrideUrlLoading;

    /**
     * These gate back-key handling and the two button-bar click handlers; onCreate replaces
     * backButtonOverride, while nothing shown here clears the button flags.
     */
    private boolean backButtonOverride = true;
    private boolean leftButtonEnabled = true;
    private boolean rightButtonEnabled = true;

    private ProgressBar progressBar;
    private WebView webView;
    /**
     * Default user agent captured in onCreate before any override, so setMobileUserAgent(false)
     * can restore it.
     */
    private String userAgent;

    /**
     * Installed only when URL loading is overridden; it keeps every navigated link inside this
     * WebView and shows the progress bar until the page finishes.
     */
    private class BaseWebViewClient extends WebViewClient{
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            progressBar.setVisibility(View.VISIBLE);
            setProgressBarVisibility(true);
            Log.i(logTag, "Page url: " + url);
            // Returning true tells the WebView the host handled the navigation, so this explicit
            // loadUrl is what actually loads the page.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            setProgressBarVisibility(false);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Always installed; it mirrors load progress (0 to 100) into the progress bar and hides the
     * bar at 100, whether or not the URL-loading client is set.
     */
    private class BaseWebChromeClient extends  WebChromeClient{
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            progressBar.setProgress(newProgress);
            if(newProgress == 100){
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        // Null when the launcher sent no setup bundle; then every string field stays null and
        // every flag false, so no page loads and every setter below receives false.
        Bundle bundleExtras = i.getBundleExtra(setupExtraKey);
        if (bundleExtras != null) {
            externalUrl = bundleExtras.getString(externalUrlKey);
            localUrl = bundleExtras.getString(localUrlKey);
            abTitle = bundleExtras.getString(abTitleKey);
            abSubtitle = bundleExtras.getString(abSubtitleKey);

            hideActionBar = bundleExtras.getBoolean(hideActionBarKey);
            enableJavascript = bundleExtras.getBoolean(enableJavascriptKey);
            forceMobile = bundleExtras.getBoolean(forceMobileKey);
            enableDomStorage = bundleExtras.getBoolean(enableDomStorageKey);
            enablePlugins = bundleExtras.getBoolean(enablePluginsKey);
            overrideBackButton = bundleExtras.getBoolean(overrideBackButtonKey);
            overrideUrlLoading = bundleExtras.getBoolean(overrideUrlLoadingKey);
            useBuiltInZoomControl = bundleExtras.getBoolean(useBuiltInZoomKey);
            displayAbHomeAsUp = bundleExtras.getBoolean(displayAbHomeAsUpKey);
            displayButtonBar = bundleExtras.getBoolean(displayButtonBarKey);
        }

        // requestFeature must run before setContentView, which is why this block comes before the
        // layout is set.
        if(hideActionBar){
             getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
             getSupportActionBar().hide();
        }

        setContentView(R.layout.activity_webview_base_layout);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webView = (WebView) findViewById(R.id.webView);
        webView.setWebChromeClient(new BaseWebChromeClient());

        // TEXT_AUTOSIZING exists from KitKat on; older platforms fall back to NORMAL.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }else{
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        }
        // Read before setMobileUserAgent runs, so it holds the WebView's own default string.
        userAgent = webView.getSettings().getUserAgentString();

        // An external URL wins; the asset path is used only when externalUrl is null or empty.
        if(!TextUtils.isEmpty(externalUrl)){
            loadUrl(externalUrl);
        }else if(!TextUtils.isEmpty(localUrl)){
            loadAssetUrl(localUrl);
        }

        if(!TextUtils.isEmpty(abTitle)){
            setActionBarTitle(abTitle);
        }

        if(!TextUtils.isEmpty(abSubtitle)){
            setSubtitle(abSubtitle);
        }

        // These setters need webView from the layout above; each receives the bundle value, so an
        // absent key turns its feature off rather than leaving the WebView default.
        setJavaScriptEnabled(enableJavascript);
        setMobileUserAgent(forceMobile);
        setDomStorageEnabled(enableDomStorage);
        setPluginsEnabled(enablePlugins);
        setBackButtonOverride(overrideBackButton);
        setOverrideUrlLoading(overrideUrlLoading);
        setBuiltInZoomControls(useBuiltInZoomControl);
        setHomeAsUpEnabled(displayAbHomeAsUp);
        setButtonBarInvisible(displayButtonBar);
    }

    protected void loadAssetUrl(String assetUrl){
        webView = (WebView) findViewById(R.id.webView);
        webView.loadUrl("file:///android_asset/" + assetUrl);
    }

    protected void loadUrl(String url){
        webView = (WebView) findViewById(R.id.webView);
        Log.i(logTag, url);
        webView.loadUrl(url);
    }

    protected void setButtonBarVisible(boolean visible) {
        View bar = findViewById(R.id.button_bar);
        bar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void setJavaScriptEnabled(boolean enabled) {
        webView.getSettings().setJavaScriptEnabled(enabled);
    }

    /**
     * true swaps in a fixed user-agent string; false restores the value captured in onCreate.
     */
    protected void setMobileUserAgent(boolean mobileUserAgent){
        webView.getSettings().setUserAgentString(mobileUserAgent ?
                "Mozilla/5.0 (iPhone; U; CPU like Mac OS X; en) AppleWebKit/420+ (KHTML, like Gecko) Version/3.0 Mobile/1A543a Safari/419.3" :
                userAgent);
    }

    @SuppressLint("NewApi")
    protected void setPluginsEnabled(boolean enablePlugins){
        // Plugin state and layer type move together: enabled gives a hardware layer, disabled
        // forces a software layer; the layer call is skipped below Honeycomb.
        webView.getSettings().setPluginState(enablePlugins ? WebSettings.PluginState.ON : WebSettings.PluginState.OFF);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            webView.setLayerType(enablePlugins ? WebView.LAYER_TYPE_HARDWARE : WebView.LAYER_TYPE_SOFTWARE, null);
        }
    }

    protected void setDomStorageEnabled(boolean domStorageEnabled){
        webView.getSettings().setDomStorageEnabled(domStorageEnabled);
    }

    protected void setBuiltInZoomControls(boolean builtInZoomControls) {
        webView.getSettings().setBuiltInZoomControls(builtInZoomControls);
    }

    protected void setSubtitle(CharSequence subtitle) {
        ActionBar ab = getSupportActionBar();
        if (ab != null)
            ab.setSubtitle(subtitle);
    }

    protected void setActionBarTitle(CharSequence title) {
        ActionBar ab = getSupportActionBar();
        if (ab != null)
            ab.setTitle(title);
    }

    protected void setHomeAsUpEnabled(boolean enabled) {
        ActionBar ab = getSupportActionBar();
        if (ab != null)
            ab.setDisplayHomeAsUpEnabled(enabled);
    }

    /**
     * true shows the bar and false makes it INVISIBLE, so it still takes space, whereas
     * setButtonBarVisible uses GONE; a layout without the bar is skipped here.
     */
    protected void setButtonBarInvisible(boolean visible){
        View bar = findViewById(R.id.button_bar);
        if (bar != null)
            bar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * With false the client is cleared, so link navigation falls back to the WebView's default
     * handling and BaseWebViewClient's progress-bar callbacks no longer run.
     */
    protected void setOverrideUrlLoading(boolean override){
        if(override){
            webView.setWebViewClient(new BaseWebViewClient());
        }else{
            webView.setWebViewClient(null);
        }
    }

    protected void setBackButtonOverride(boolean override) {
        this.backButtonOverride = override;
    }

    protected void goBackIfPossible(){
        if(canGoBack()) webView.goBack();
    }

    protected boolean canGoBack(){
        return webView.canGoBack();
    }

    /**
     * Left button finishes the activity; the right button below reloads the current page.
     */
    public void onLeftButtonClick(View view) {
        if (leftButtonEnabled)
            finish();
    }

    public void onRightButtonClick(View view) {
        if (rightButtonEnabled)
            webView.reload();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Back is consumed only when the override is on and the WebView has history; otherwise the
        // default key handling runs, which normally closes the activity.
        if(backButtonOverride && keyCode == KeyEvent.KEYCODE_BACK && canGoBack()) {
            goBackIfPossible();
            result = true;
        }else{
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    // Calls a no-argument WebView method by reflection, ignoring any failure.
    private void invokeWebViewMethod(String methodName){
        if (webView != null) {
            try {
                // The method is found by name at run time, so a WebView lacking it, or one whose
                // call throws, turns the pause or resume into a no-op; a null webView is skipped.
                WebView.class.getMethod(methodName, new Class[0]).invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) { }
        }
    }
    /**
     * Each lifecycle callback runs the superclass step first, then forwards the same event to the
     * WebView.
     */
    @Override
    protected void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
    }
    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
    }
}
