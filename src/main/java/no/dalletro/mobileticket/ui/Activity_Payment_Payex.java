package no.dalletro.mobileticket.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;

import no.dalletro.application.RRLog;
import no.dalletro.mobileticket.config.PaymentProviderConfig;
import no.dalletro.mobileticket.config.SharedPrefsConfig;
import no.dalletro.mobileticket.config.WebServiceConfig;
import no.dalletro.mobileticket.helpers.UiHelper;
import no.dalletro.mobileticket.loader.RESTCardLoader;
import no.dalletro.mobileticket.loader.RESTCardLoader.HTTPVerb;
import no.dalletro.mobileticket.loader.RESTCardLoader.RESTResponse;
import no.dalletro.togital.app.R;

/**
 * Same flow as the Nets screen, but the result Intent also carries the response body so the caller
 * can read details of the outcome.
 */
public class Activity_Payment_Payex extends BaseActivity implements LoaderManager.LoaderCallbacks {
	/**
	 * A unique identifier for this loader
	 */
	public static final int LOADER_ID = 1;
	/**
	 * The argument key for the RESTLoader, URI
	 */
	public static final String ARGS_URI_KEY = "no.dalletro.mobileticket.loader.RESTLOADER_ARGS_URI";
	/**
	 * The argument key for the RESTLoader, Bundle containing string parameters
	 */
	public static final String ARGS_PARAMS_KEY = "no.dalletro.mobileticket.loader.RESTLOADER_ARGS_PARAMS";
	/**
	 * Identifier for a second loader
	 * */
	private static final int SECONDARY_LOADER_ID = 2;

	/**
	 * if true : clear the WebView cache before loading
	 */
	private static boolean CLEAR_CACHE_ON_LOAD = true;

	private WebView webView;
	private View loadingSpinner;

	// To store server ssl certificate
	private SslCertificate certificate;

	// Redirect URL from the last response
	private String lastResponseUrl = "";
	// Set once the callback URL is handled; keeps the loading spinner shown
	private boolean redirectHandled = false;

	// Preferences
	private SharedPrefsConfig prefsConfig;
	
	// ActionBar
	private boolean showHomeUp = false;
	private boolean showTitle = true;
	private boolean hideMenu = false;
	private boolean showLogo = true;
	ActionBar actionBar;	

	@Override
	public void onLoadFinished(Loader loader, Object response) {
		handleResponse(loader, (RESTResponse) response);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_activity_pay_ex);
		
		// The action bar is set up through a helper using the flag fields above; changing those
		// fields before this line changes how the bar is shown.
		actionBar = UiHelper.setupActionBarWithAllOptions(this, showHomeUp, showTitle, hideMenu, showLogo);
		
		getTintedDrawable(R.drawable.ic_add_card, getResources().getColor(R.color.company_accent_color_1));

		loadingSpinner = findViewById(R.id.loading_spinner);
		webView = (WebView) findViewById(R.id.webView_payex);
		webView.setWebViewClient(webClient);

		startLoader(WebServiceConfig.CARD_API_URL, LOADER_ID);
	}

	private void startLoader(String path, int loaderId) {

		Uri uri = Uri.parse(path);

		// Get preferences config
		prefsConfig = new SharedPrefsConfig(this);

		// Parameters
		Bundle params = new Bundle();
		params.putString("no.dalletro.mobileticket.extras.userName", prefsConfig.getUsername());
		params.putString("no.dalletro.mobileticket.extras.userPwd", prefsConfig.getPassword());

		// Loader-vars
		Bundle loaderArgs = new Bundle();
		loaderArgs.putParcelable(ARGS_URI_KEY, uri);
		loaderArgs.putParcelable(ARGS_PARAMS_KEY, params);

		Loader cardsLoader = getSupportLoaderManager().getLoader(loaderId);
		if (cardsLoader != null) {
			// LOADER_ID is used no matter which loaderId was passed. restarting is what lets the
			// callback URL request replace the first card API request.
			getSupportLoaderManager().restartLoader(LOADER_ID, loaderArgs, this);
		} else {
			getSupportLoaderManager().initLoader(LOADER_ID, loaderArgs, this);
		}
	}

	@Override
	public Loader<RESTResponse> onCreateLoader(int loaderId, Bundle args) {
		Loader loader = null;
		switch (loaderId) {
		case LOADER_ID:
			// Without both argument keys no loader is created, so LoaderManager receives null.
			if (args != null && args.containsKey(ARGS_URI_KEY) && args.containsKey(ARGS_PARAMS_KEY)) {
				// Return CardLoader
				Uri uri = args.getParcelable(ARGS_URI_KEY);
				Bundle param = args.getParcelable(ARGS_PARAMS_KEY);
				loader = new RESTCardLoader(this, HTTPVerb.GET, uri, param);
			}
			break;
		default:
			break;
		}
		return loader;
	}

	/**
	 * Handle the status codes returned by RESTCardLoader
	 * 
	 * @param loader
	 *            , the finished loader
	 * @param response
	 *            , RESTResponse object
	 */
	public void handleResponse(Loader<RESTResponse> loader, RESTResponse response) {
		int statusCode = response.getStatusCode();
		String result = response.getBody();

		// Read before the switch because a 200 response navigates to this URL.
		lastResponseUrl = response.getRedirectUrl();

		String statusMessage = response.getStatusMessage();
		int resultCode;

		switch (statusCode) {
		case 202:
			resultCode = PaymentProviderConfig.toResultCode(statusMessage);
			break;
		case 200:
			// Load the payment page
			loadContent(result, lastResponseUrl, false);
			return;
		case 405:
			resultCode = PaymentProviderConfig.resultCodePending;
			break;
		default:
			resultCode = PaymentProviderConfig.resultCodeFailed;
			break;
		}
		
		//Include response body as result data on intent
		Intent returnIntent = new Intent();
		// The body is attached for every finishing status, including 405 and unknown codes, not
		// only for 202.
		returnIntent.putExtra("no.dalletro.mobileticket.loader.RESULT_DATA", response.getBody());
		
		setResult(resultCode, returnIntent);
		finish();
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Pass
	}

	/**
	 * source is used only when contentUseHasHeader is true; callers here pass false, so the
	 * WebView always loads url. It is posted so that it runs on the WebView's thread.
	 */
	public void loadContent(final String source, final String url, final boolean contentUseHasHeader) {
		webView.post(new Runnable() {
			@Override
			public void run() {
				if (CLEAR_CACHE_ON_LOAD) {
					webView.clearCache(true);
				}

				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
				// Disable mobile site css zooming
				webView.getSettings().setSupportZoom(false);
				// Enable user to use build in zoom
				webView.getSettings().setBuiltInZoomControls(true);
				// Load webpage
				if (!contentUseHasHeader)
					webView.loadUrl(url);
				else
					webView.loadData(source, "text/html", "UTF-8");
			}
		});
	}
	

	// WebView client that watches for the callback URL and filters requests.
	private WebViewClient webClient = new WebViewClient() {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			loadingSpinner.setVisibility(View.VISIBLE);
			webView.setVisibility(View.INVISIBLE);
			// Save ssl certificate for security info
			certificate = webView.getCertificate();
			// Handle the callback URL as soon as it starts loading
			if (url.startsWith(WebServiceConfig.BASE_URL)) {
				shouldOverrideUrlLoading(view, url);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Prevent flickering loadingspinner from firing if redirect has been
			// handled
			if (!redirectHandled) {
				loadingSpinner.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean redirect = false;
			if (url.startsWith(WebServiceConfig.BASE_URL)) {
				// Callback URL reached: request the result from the server
				startLoader(url, LOADER_ID);
				// Both flags are set together: the WebView does not load the callback page, and
				// later onPageFinished calls keep the view hidden.
				redirect = redirectHandled = true;
			}
			return redirect;
		};

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Reject pages whose certificate does not validate
			handler.cancel();
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			if (url.startsWith(WebServiceConfig.BASE_URL)) {
				// The loader fetches the callback URL; the WebView gets an empty page instead
				return new WebResourceResponse("text/html", "UTF-8", new StringBufferInputStream(""));
			}
			// Without logging, only https URLs or URLs containing "payex.com" load normally;
			// anything else is answered with the stub response.
			if (RRLog.logEnabled) {
				return super.shouldInterceptRequest(view, url);
			} else {
				return (url.contains("https://")) ? super.shouldInterceptRequest(view, url) : 
					(url.contains("payex.com")) ? super.shouldInterceptRequest(view, url) : notImplementedResponse(); 
			}
		}

		private WebResourceResponse defaultCssResponse() {
			StringBufferInputStream stringIn = new StringBufferInputStream(
					"body { background-color: #F781F3; }");
			return cssResponse(stringIn);
		}

		private WebResourceResponse localCssResponse() {
			WebResourceResponse cssResponse = null;

			try {
				InputStream cssStream = getAssets().open("payex_local/mobil.css");
				cssResponse = cssResponse(cssStream);
			} catch (IOException e) {
			}

			return cssResponse;
		}

		private WebResourceResponse cssResponse(InputStream stream) {
			String encoding = "UTF-8";
			String mimeType = "text/css";
			return new WebResourceResponse(mimeType, encoding, stream);
		}

		private WebResourceResponse notImplementedResponse() {
			StringBufferInputStream stringIn = new StringBufferInputStream(
					"alert('!NOT IMPLEMENTED! Contact: " + getString(R.string.support_email) + "')");
			return streamResponse(stringIn);
		}

		private WebResourceResponse streamResponse(InputStream stream) {
			String encoding = "UTF-8";
			String mimeType = "text/css";
			return new WebResourceResponse(mimeType, encoding, stream);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// This uses the same code as an unknown server status and finishes without result
			// data, unlike handleResponse.
			setResult(PaymentProviderConfig.resultCodeFailed);
			finish();
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onBackPressed() {
		// Report cancellation to the caller
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

}
