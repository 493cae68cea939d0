package no.dalletro.mobileticket.ui;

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

import no.dalletro.android.library.config.PaymentProviderConfig;
import no.dalletro.application.RRLog;
import no.dalletro.mobileticket.config.PayConfig;
import no.dalletro.mobileticket.config.SharedPrefsConfig;
import no.dalletro.mobileticket.config.WebServiceConfig;
import no.dalletro.mobileticket.loader.RESTCardLoader;
import no.dalletro.mobileticket.loader.RESTCardLoader.HTTPVerb;
import no.dalletro.mobileticket.loader.RESTCardLoader.RESTResponse;
import no.dalletro.togital.app.R;

/**
 * Screen that loads a card payment page into a WebView and reports an outcome code to the caller
 * through setResult. It first asks the card API for the page URL, then repeats the same request
 * against the callback URL once the page navigates back under BASE_URL.
 */
public class Activity_Payment_Nets extends BaseActivity implements LoaderManager.LoaderCallbacks {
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

	ActionBar actionBar;

	// To store server ssl certificate
	private SslCertificate certificate;

	// Redirect URL from the last response
	private String lastResponseUrl = "";
	// Set once the callback URL is handled; keeps the loading spinner shown
	private boolean redirectHandled = false;

	// Preferences
	private SharedPrefsConfig prefsConfig;

	@Override
	public void onLoadFinished(Loader loader, Object response) {
		handleResponse(loader, (RESTResponse) response);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_activity_pay_ex);
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		getTintedDrawable(R.drawable.ic_add_card, getResources().getColor(R.color.white));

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
		// The stored user name and password travel with every loader request, including the one to
		// the callback URL.
		params.putString("no.dalletro.mobileticket.extras.userName", prefsConfig.getUsername());
		params.putString("no.dalletro.mobileticket.extras.userPwd", prefsConfig.getPassword());

		// Loader-vars
		Bundle loaderArgs = new Bundle();
		loaderArgs.putParcelable(ARGS_URI_KEY, uri);
		loaderArgs.putParcelable(ARGS_PARAMS_KEY, params);

		Loader cardsLoader = getSupportLoaderManager().getLoader(loaderId);
		if (cardsLoader != null) {
			// Whatever id was passed in, the loader that is restarted or initialised is always
			// LOADER_ID. restartLoader is what makes the second request, to the callback URL,
			// actually run, because initLoader would reuse the loader that already exists.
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
			// Returns null when the arguments are missing or the id is unknown, so a loader can
			// only be made through startLoader.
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
	 * @param loader, the finished loader
	 * @param response, RESTResponse object
	 */
	public void handleResponse(Loader<RESTResponse> loader, RESTResponse response) {
		int statusCode = response.getStatusCode();
		String result = response.getBody();
		// This is kept before the switch, because the 200 branch loads this URL and not the body.
		lastResponseUrl = response.getRedirectUrl();
		String statusMessage = response.getStatusMessage();
		int resultCode;

		switch (statusCode) {
		// 202 is the final outcome: the server's status message is mapped to a result code. 405
		// and every unlisted status end the screen with a fixed code.
		case 202:
			resultCode = PayConfig.toResultCode(statusMessage);
			break;
		case 200:
			// Load the payment page
			loadContent(result, lastResponseUrl, false);
			// A 200 response keeps the activity open for the payment page, so no result is set
			// here.
			return;
		case 405:
			resultCode = PaymentProviderConfig.resultCodePending;
			break;
		default:
			resultCode = PaymentProviderConfig.resultCodeFailed;
			break;
		}
		setResult(resultCode);
		finish();
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Pass
	}

	/**
	 * Only the URL is loaded when contentUseHasHeader is false, which is the only value passed in
	 * this class, and source is then ignored. The work is posted to the WebView so that it runs on
	 * the UI thread and not in the loader's callback context.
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
				// Returning true stops the WebView from loading the callback page itself; the app
				// fetches it through the loader instead.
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
			if (RRLog.logEnabled) {
				return super.shouldInterceptRequest(view, url);
			} else {
				return (url.contains("https://")) ? super.shouldInterceptRequest(view, url) : 
					(url.contains("nets.eu")) ? super.shouldInterceptRequest(view, url) : notImplementedResponse(); 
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
			// Any load error, including one for a subresource on older WebView versions, ends
			// payment with the same code as an unknown status.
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
