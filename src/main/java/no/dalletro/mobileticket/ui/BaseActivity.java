/*
 * Gives the app's activities shared startup work, web service request tracking, one-shot location
 * fixes and error handling. onCreate loads the preferences, restores the list of pending requests
 * and, on first run, starts crypto key generation. onResume reattaches or replays those requests,
 * reconnects the location client and, on a fast connection, starts checkSetupState. Requests pass
 * through enqueueRequest into pendingRequests and the shared request manager, and the onRequest
 * callbacks act only on requests in that list; for the setup types they set a preference flag and
 * ask for the next dataset. Location fixes are stored in RRMem and read back by getLastLocation,
 * while AsyncTaskCheckData rechecks the local database off the UI thread.
 */
package no.dalletro.mobileticket.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.Toast;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;

import no.dalletro.android.libraryandroidbasetheme.activities.BaseActionBarActivity;
import no.dalletro.android.searchable.SearchableProvider;
import no.dalletro.application.RRLog;
import no.dalletro.application.RRMem;
import no.dalletro.dialogs.ErrorDialogFragment;
import no.dalletro.dialogs.InputDialog;
import no.dalletro.mobileticket.config.AppConfig;
import no.dalletro.mobileticket.config.SharedPrefsConfig;
import no.dalletro.mobileticket.config.WebServiceConfig;
import no.dalletro.mobileticket.data.model.User;
import no.dalletro.mobileticket.data.model.ZoneIdContainer;
import no.dalletro.mobileticket.data.provider.MobileTicketContent;
import no.dalletro.mobileticket.data.provider.util.ProviderCriteria;
import no.dalletro.mobileticket.data.requestmanager.MobileTicketRequestFactory;
import no.dalletro.mobileticket.data.requestmanager.MobileTicketRequestManager;
import no.dalletro.mobileticket.dialogs.ResetPasswordDialog;
import no.dalletro.mobileticket.dialogs.WrongPasswordDialog;
import no.dalletro.mobileticket.helpers.AppHelper;
import no.dalletro.mobileticket.helpers.UiHelper;
import no.dalletro.mobileticket.toolbox.BackupManager;
import no.dalletro.mobileticket.toolbox.CrashlyticsManager;
import no.dalletro.mobileticket.wizard.WizardMainActivity;
import no.dalletro.togital.app.R;
import no.dalletro.util.RRConnectionUtil;
import no.dalletro.util.RRCryptoUtil;
import no.dalletro.util.RRDbHandling;
import no.dalletro.util.RRDeviceData;
import no.dalletro.util.RRMessage;
import no.dalletro.util.RRStringUtil;

public abstract class BaseActivity extends BaseActionBarActivity implements RequestManager.RequestListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, InputDialog.OnInputDialogFailedListener, ResetPasswordDialog.OnSendResetPassword, WrongPasswordDialog.OnForgotPasswordListener {
    final String logTag = BaseActivity.class.getSimpleName();
    LocationRequest locationRequest;
    /**
     * Set by onConnected and cleared by onConnectionSuspended and onConnectionFailed;
     * getLastLocation asks for a fix only while this is true.
     */
    boolean locationConnected = false;
    GoogleApiClient googleApiClient;
    protected boolean checkingData;
    /**
     * True while a single location update is outstanding, so getLastLocation does not stack a
     * second request before onLocationChanged clears it.
     */
    private boolean locationPending;
    protected MobileTicketRequestManager requestManager;
    /**
     * Requests this activity started and still waits on. Every onRequest callback ignores a
     * request that is not in this list. The list is saved in onSaveInstanceState so a recreated
     * activity can pick the requests up again.
     */
    public ArrayList<Request> pendingRequests;
    public SharedPrefsConfig sharedPrefs;
    /**
     * When a subclass sets this, onResume closes the activity if there is no network.
     */
    public boolean connectionRequired;
    private boolean deviceDataValid;
    /**
     * Counts successful type-16 (lines) responses in the current batch; requestLinesForProducts
     * resets it and onRequestFinished compares it with the batch size.
     */
    int linesResponseCount = 0;
    int counter = 0;
    /**
     * Holds the same text as the literal key used when saving and restoring pendingRequests.
     */
    private static final String SAVED_STATE_REQUEST_LIST = "savedStateRequestList";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.sharedPrefs = new SharedPrefsConfig(this);
        // Stores whether the connection is fast at creation time; onResume checks the connection
        // again itself before starting the setup chain.
        this.sharedPrefs.setConnected(RRConnectionUtil.isFastConnection(this));
        this.deviceDataValid = RRDeviceData.isValid();
        this.requestManager = MobileTicketRequestManager.getInstance((Context)this);
        // A restored list holds requests that were still running when the activity was destroyed,
        // so onResume can reattach or replay them.
        if(savedInstanceState != null) {
            this.pendingRequests = savedInstanceState.getParcelableArrayList("savedStateRequestList");
        } else {
            this.pendingRequests = new ArrayList();
        }

        // Runs only while the run-once flag is false; showErrorAndExit sets it back to false, so
        // key generation and BackupManager.init run again on the next creation.
        if(!this.sharedPrefs.isRunOnce()) {
            (new RRCryptoUtil.GenerateClavisTask(this)).execute(new Void[0]);
            // The flag is set right away, before the key generation task has finished.
            this.sharedPrefs.setRunOnce(true);
            BackupManager.init();
        }

        if(AppConfig.isDebug()) {
            Toast.makeText(this, "DEBUG ON", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Inflates the header stub only when AppConfig.enableDebugLogging is on. A ViewStub replaces
     * itself in the layout when inflated, so a second call finds no stub and returns null.
     */
    View inflateHeader() {
        View viewHeader = null;
        if(AppConfig.enableDebugLogging) {
            ViewStub stubHeader = (ViewStub)this.findViewById(R.id.layout_header);
            if(stubHeader != null) {
                int layoutId = AppConfig.getHeaderLayout();
                stubHeader.setLayoutResource(layoutId);
                viewHeader = stubHeader.inflate();
            }
        }

        return viewHeader;
    }

    View inflateFooter() {
        View viewFooter = null;
        // The footer works the same way as the header but is gated by AppConfig.enableMockData,
        // and it also returns null when the flag is off or the stub is gone.
        if(AppConfig.enableMockData) {
            ViewStub stubFooter = (ViewStub)this.findViewById(R.id.layout_footer);
            if(stubFooter != null) {
                int layoutId = AppConfig.getFooterLayout();
                stubFooter.setLayoutResource(layoutId);
                viewFooter = stubFooter.inflate();
            }
        }

        return viewFooter;
    }

    public void setCompanyCity() {
        // Writes a fixed text into the company_city view, and only when the current layout
        // contains that view.
        TextView tvCity = (TextView)this.findViewById(R.id.company_city);
        if(tvCity != null) {
            tvCity.setText("Kr.Sand");
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("savedStateRequestList", this.pendingRequests);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(this.pendingRequests != null) {
            for(int i = 0; i < this.pendingRequests.size(); ++i) {
                Request request = this.pendingRequests.get(i);
                // The request is still running, so the listener that onPause removed is attached
                // again.
                if(this.requestManager.isRequestInProgress(request)) {
                    this.requestManager.addRequestListener(this, request);
                } else {
                    // The request finished while this activity was detached, so the progress
                    // dialog is closed and the manager's cached result is handed to this
                    // listener's callbacks.
                    UiHelper.dismissProgressDialog();
                    this.requestManager.callListenerWithCachedData(this, request);
                    // Removing the current element shifts the next one into slot i; stepping i
                    // back first keeps the loop from skipping it.
                    --i;
                    this.pendingRequests.remove(request);
                }
            }
        }

        // Reconnects the location client that onPause disconnected.
        this.requestLocationUpdates();
        this.sharedPrefs.setInBackground(false);
        if(this.connectionRequired && !RRConnectionUtil.isNetworkConnected(this)) {
            RRMessage.show(this, this.getString(R.string.header_title_error), this.getString(R.string.connection_failed), null, RRMessage.STYLE_ERROR);
            this.finish();
        }

        // The setup chain, which may start several downloads, runs only on a fast connection.
        if(RRConnectionUtil.isFastConnection(this)) {
            this.checkSetupState();
        }

    }

    /**
     * Walks the setup steps in a fixed order: zones, bus stops, products, lines. Each step
     * requests only the first missing dataset; the success callback then continues the chain
     * (zones lead to bus stops, bus stops to products, products and the last line response back
     * into this method). When every flag is set, the local database is verified off the UI thread.
     */
    public void checkSetupState() {
        // Request codes match enqueueRequest: 3 is zones, 2 is bus stops and 15 is products. Zones
        // are needed only when showParking is on and bus stops only when showValueCard is on.
        if(!this.sharedPrefs.getZones() && AppConfig.showParking) {
            this.requestWebService(3);
        } else if(!this.sharedPrefs.getBusStops() && AppConfig.showValueCard) {
            this.requestWebService(2);
        } else if(!this.sharedPrefs.getProducts()) {
            this.requestWebService(15);
        } else if(!this.sharedPrefs.getLines() && AppConfig.enableNetworkLogging) {
            this.requestLinesForProducts();
        } else {
            // Passing true into checkLocalData lets it request a dataset whose table query returns
            // no cursor.
            this.checkingData = true;
            // The information texts change on the server, so they are fetched again each time.
            this.requestWebService(21);
            // Skipped when the activity is already finishing, because the task calls back into
            // this activity's content resolver and preferences.
            if(!this.isFinishing()) {
                (new BaseActivity.AsyncTaskCheckData()).execute(new Boolean[]{Boolean.valueOf(this.checkingData)});
            }
        }

    }

    /**
     * Sends one type-16 request per product row, and each request carries the total row count. For
     * example, with 3 products, 3 requests go out with linesRequestCount 3, and the third
     * successful response sets the lines flag. With no products nothing is sent, so the lines flag
     * stays unset. Failed responses are not counted, so the flag stays unset for that batch.
     */
    public void requestLinesForProducts() {
        Cursor productsCursor = this.getContentResolver().query(MobileTicketContent.DBproduct.CONTENT_URI, RRDbHandling.ProductHandling.wsIdTopologyProjection, null, null, null);
        String productTopologyName;
        if(productsCursor != null) {
            this.linesResponseCount = 0;
            int requestCount = productsCursor.getCount();

            // Column 0 is the product id and column 1 is the topology name, following the
            // projection's order.
            while(productsCursor.moveToNext() && !productsCursor.isAfterLast()) {
                String productId = productsCursor.getString(0);
                productTopologyName = productsCursor.getString(1);
                Log.d(this.logTag, "callLineWS: Product id: " + productId);
                Request request = MobileTicketRequestFactory.createType16(1);
                request.put("product_id", productId);
                request.put("product_topology_name", productTopologyName);
                request.put("linesRequestCount", requestCount);
                this.requestManager.execute(request, this);
                // The request is added to pendingRequests so that onRequestFinished accepts its
                // response.
                this.pendingRequests.add(request);
            }

            productsCursor.close();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        this.sharedPrefs.setInBackground(true);
        // Pairs with the connect call in requestLocationUpdates, which onResume makes.
        if(this.googleApiClient != null) {
            this.googleApiClient.disconnect();
        }

        // Detaches the listener so results do not reach a paused activity; onResume attaches it
        // again or replays the cached results.
        if(this.pendingRequests != null && !this.pendingRequests.isEmpty()) {
            this.requestManager.removeRequestListener(this);
        }

        super.onPause();
    }

    // Not getUser(): ContextWrapper has a getUser() of its own (a UserHandle).
    public User getAppUser() {
        return this.sharedPrefs.getUser();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        switch(item.getItemId()) {
            case android.R.id.home:
                // A payment activity finishes itself instead of navigating up; a ticket activity
                // behaves like the back button; any other activity goes to the parent declared for
                // it in the manifest.
                if(!(this instanceof Activity_Payment_Payex)) {
                    if(this instanceof Activity_Ticket) {
                        this.onBackPressed();
                    } else {
                        NavUtils.navigateUpFromSameTask(this);
                    }
                } else {
                    // getParent is non-null only when this activity is embedded in another. Inside
                    // the wizard, a cancelled result is set before finishing.
                    if(this.getParent() instanceof WizardMainActivity) {
                        this.setResult(RESULT_CANCELED);
                    }

                    this.finish();
                    // Returns false even though the activity has already finished.
                    isHandled = false;
                }
                break;
            case R.id.action_main_logout:
                AppHelper.logout(this);
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
        }

        return isHandled;
    }

    public static Bundle intentToFragmentArguments(Intent intent) {
        Bundle result = new Bundle();
        if(intent != null) {
            Uri uri = intent.getData();
            if(uri != null) {
                result.putParcelable("_uri", uri);
            }

            Bundle b = intent.getExtras();
            if(b != null) {
                result.putAll(b);
            }
        }

        return result;
    }

    /**
     * Reverses intentToFragmentArguments: "_uri" becomes the intent data again. putExtras also
     * copies "_uri", so it is removed afterwards to leave only the original extras.
     */
    public static Intent fragmentArgumentsToIntent(Bundle b) {
        Intent result = new Intent();
        if(b != null) {
            Uri uri = (Uri)b.getParcelable("_uri");
            if(uri != null) {
                result.setData(uri);
            }

            result.putExtras(b);
            result.removeExtra("_uri");
        }

        return result;
    }

    protected void logError() {
        Log.d("BaseFragment ERROR", "Error happened");
    }

    /**
     * Only BitmapDrawable resources are tinted; any other drawable type is returned unchanged. A
     * tint of 0 is replaced by -1, which is 0xFFFFFFFF as an ARGB int, so the image becomes opaque
     * white.
     */
    protected Drawable getTintedDrawable(@DrawableRes int resourceId, int tintColor) {
        int defaultColor = -1;
        if(tintColor != 0) {
            defaultColor = tintColor;
        }

        Drawable drawable = ContextCompat.getDrawable(this, resourceId);
        if(drawable instanceof BitmapDrawable) {
            BitmapDrawable tintedDrawable = (BitmapDrawable)drawable;
            Bitmap bitmap = tintedDrawable.getBitmap();
            drawable = this.tintBitmap(defaultColor, bitmap);
        }

        return drawable;
    }

    /**
     * Returns null for a null bitmap. Otherwise the source is copied into a new ARGB_8888 bitmap
     * of the same size, so the original stays untouched. The colour is then drawn over the copy
     * with SRC_ATOP, which paints only where the copy already has pixels and keeps its alpha, so
     * the shape keeps its outline but takes the tint colour.
     */
    protected BitmapDrawable tintBitmap(int tintColor, Bitmap bitmap) {
        Object drawable = null;
        if(bitmap != null) {
            int defaultColor = -1;
            if(tintColor != 0) {
                defaultColor = tintColor;
            }

            Resources res = this.getResources();
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Bitmap tintedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(tintedBitmap);
            canvas.drawBitmap(bitmap, 0.0F, 0.0F, null);
            Paint paint = new Paint();
            paint.setColor(defaultColor);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            canvas.drawRect(0.0F, 0.0F, width, height, paint);
            drawable = new BitmapDrawable(res, tintedBitmap);
        }

        return (BitmapDrawable)drawable;
    }

    /**
     * True only while the request manager still reports the request as running.
     */
    protected boolean isRequestValid(Request request) {
        return this.requestManager.isRequestInProgress(request);
    }

    protected void sendRequest(Request request) {
        this.enqueueRequest(request, -1, null);
    }

    protected void requestWebServiceWithExtras(int requestCode, Bundle extras) {
        this.enqueueRequest(null, requestCode, extras);
    }

    protected void requestWebService(int requestCode) {
        this.enqueueRequest(null, requestCode, null);
    }

    /**
     * With requestCode -1 the given request is sent as it is; otherwise the code picks a factory
     * request. A code not listed in the switch leaves the request unchanged, which is null from
     * requestWebService, so nothing is sent.
     */
    protected void enqueueRequest(Request request, int requestCode, Bundle extras) {
        if(requestCode != -1) {
            switch(requestCode) {
                case 2:
                    RRLog.logDebug(this.logTag, "callBusStopListWS");
                    request = MobileTicketRequestFactory.createType2();
                    // From onRequestFinished the extras are the zone response bundle. From
                    // checkSetupState they are null, so a plain bus stop request goes out.
                    if(extras != null && AppConfig.showParking) {
                        try {
                            ZoneIdContainer zoneIds = (ZoneIdContainer)extras.getParcelable("no.dalletro.mobileticket.extras.zoneIdToName");
                            // getClass throws when the zone container is missing, and the catch
                            // then sends a zone list request instead of the bus stop request.
                            zoneIds.getClass();
                            request.put("no.dalletro.mobileticket.extras.crudBusStopListZoneNames", zoneIds);
                        } catch (Exception ex) {
                            request = MobileTicketRequestFactory.createType3();
                        }
                    }
                    break;
                case 3:
                    RRLog.logDebug(this.logTag, "callZoneListWS");
                    request = MobileTicketRequestFactory.createType3();
                    break;
                case 15:
                    RRLog.logDebug(this.logTag, "callProductListWS");
                    request = MobileTicketRequestFactory.createType15(1);
                    break;
                case 21:
                    RRLog.logDebug(this.logTag, "callInformationWS");
                    request = MobileTicketRequestFactory.createType21();
            }
        }

        // A request equal to one already pending is not sent again; this relies on Request
        // equality.
        if(request != null && !this.pendingRequests.contains(request)) {
            this.pendingRequests.add(request);
            this.requestManager.execute(request, this);
        }

    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        // Only requests this activity started are handled. Each setup type sets its preference
        // flag and starts the next step: zones lead to bus stops, bus stops to products, and
        // products back to checkSetupState.
        if(this.pendingRequests.contains(request)) {
            UiHelper.dismissProgressDialog();
            switch(request.getRequestType()) {
                case 2:
                    this.sharedPrefs.setBusStops(true);
                    this.requestWebService(15);
                    break;
                case 3:
                    this.sharedPrefs.setZones(true);
                    // Forwards the zone response bundle so the bus stop request can carry the zone
                    // names.
                    this.requestWebServiceWithExtras(2, resultData);
                    break;
                case 12:
                    String name = this.sharedPrefs.getAuthName();
                    if(!RRStringUtil.isBlank(name)) {
                    }

                    // Type 12 is the password reset sent from onSend. The confirmation shows only
                    // when a stored auth name exists, and the user is logged out either way.
                    if(!RRStringUtil.isEmpty(name)) {
                        RRMessage.show(this, null, this.getString(R.string.dialog_password_has_been_reset_phone), null);
                    }

                    AppHelper.logout(this);
                    break;
                case 15:
                    this.sharedPrefs.setProducts(true);
                    this.checkSetupState();
                    break;
                case 16:
                    ++this.linesResponseCount;
                    // Example: with linesRequestCount 4, responses one to three only raise the
                    // counter, and the fourth sets the lines flag and re-enters checkSetupState.
                    if(request.getInt("linesRequestCount") == this.linesResponseCount) {
                        this.sharedPrefs.setLines(true);
                        this.checkSetupState();
                    }
            }

            this.pendingRequests.remove(request);
        }

    }

    @Override
    public void onRequestConnectionError(Request request, int statusCode) {
        if(this.pendingRequests.contains(request)) {
            // The connection and custom error callbacks drop the request and show an error dialog.
            // The data error callback only closes the progress dialog. For a type-16 request the
            // failure is not counted, so the lines flag stays unset for that batch.
            this.pendingRequests.remove(request);
            if(this != null) {
                UiHelper.dismissProgressDialog();
                ErrorDialogFragment.showRequestError(this, this.requestManager, null, null, request, statusCode, false);
            }
        }

    }

    @Override
    public void onRequestDataError(Request request) {
        if(this.pendingRequests.contains(request)) {
            this.pendingRequests.remove(request);
            UiHelper.dismissProgressDialog();
        }

    }

    @Override
    public void onRequestCustomError(Request request, Bundle resultData) {
        if(this.pendingRequests.contains(request)) {
            this.pendingRequests.remove(request);
            if(this != null) {
                UiHelper.dismissProgressDialog();
                ErrorDialogFragment.showRequestError(this, this.requestManager, null, null, request, resultData, false);
            }
        }

    }

    /**
     * Built lazily with this activity as both connection and failure listener; the same client is
     * kept for the activity's lifetime.
     */
    private GoogleApiClient getGoogleApiClient() {
        if(this.googleApiClient == null) {
            this.googleApiClient = (new GoogleApiClient.Builder(this, this, this)).addApi(LocationServices.API).build();
        }

        return this.googleApiClient;
    }

    private void requestLocationUpdates() {
        this.getGoogleApiClient();
        if(this.locationRequest == null) {
            this.locationRequest = LocationRequest.create();
            // Asks for a single update (setNumUpdates(1)) with a ten-second interval; the request
            // is built once and reused.
            this.locationRequest.setPriority(102);
            this.locationRequest.setNumUpdates(1);
            this.locationRequest.setInterval(10000L);
        }

        // Connecting is asynchronous; getLastLocation can ask for updates only after onConnected
        // has set locationConnected.
        this.googleApiClient.connect();
    }

    public void clearLocationPending() {
        this.locationPending = false;
    }

    /**
     * Returns the location shared in RRMem, which may be null or old. A fresh fix requested here
     * arrives later in onLocationChanged, so callers see it only on a later call.
     */
    public Location getLastLocation() {
        Location lastLocation = RRMem.getInstance().location;
        // Fresh means taken in the last 10,000 ms. For example, a fix 4 s old counts as fresh,
        // while one 12 s old leads to a new request.
        if(lastLocation != null && lastLocation.getTime() > System.currentTimeMillis() - 10000L) {
            this.clearLocationPending();
        } else if((ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) && this.locationConnected && !this.locationPending) {
            // Needs either location permission, a connected client and no request already
            // outstanding.
            this.locationPending = true;
            LocationServices.FusedLocationApi.requestLocationUpdates(this.getGoogleApiClient(), this.locationRequest, this);
        } else if(!this.locationConnected) {
            // Starts the connection again and tells the user the location is not ready. When the
            // client is connected but permission is missing or a request is pending, nothing
            // happens.
            this.requestLocationUpdates();
            this.showCrouton(this.getString(R.string.location_not_ready_yet), Style.ALERT);
        }

        return lastLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(this.logTag, "Location result received");
        // Stored in the process-wide RRMem so every activity's getLastLocation sees it.
        RRMem.getInstance().location = location;
        this.locationPending = false;
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(this.logTag, "Location connected");
        this.locationConnected = true;
        this.locationPending = false;
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(this.logTag, "Location disconnected");
        this.locationConnected = false;
        this.locationPending = false;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failed connection also clears pending, so a later connection can ask for a fix again.
        this.locationConnected = false;
        this.locationPending = false;
        this.showCrouton(this.getString(R.string.connection_failed), Style.ALERT);
    }

    protected void showCrouton(String message, Style style) {
        this.showCroutonWithId(message, style, -1);
    }

    protected void showCroutonWithId(String message, Style style, int layoutId) {
        Crouton cr;
        // -1 selects the default Crouton layout; any other value is passed through as a layout id.
        if(layoutId == -1) {
            cr = Crouton.makeText(this, message, style);
        } else {
            cr = Crouton.makeText(this, message, style, layoutId);
        }

        cr.setConfiguration(Configuration.DEFAULT).show();
    }

    /**
     * Returns true only when RRCryptoUtil.getClavis yields a non-null key. Each checked failure
     * first shows the security error, which may end the process (see showErrorDialog).
     */
    protected boolean checkCryptoKey() {
        String cryptoKey = null;

        try {
            cryptoKey = RRCryptoUtil.getClavis(this);
        } catch (NoSuchAlgorithmException ex) {
            this.showSecurityError();
        } catch (InvalidKeySpecException ex) {
            this.showSecurityError();
        } catch (IOException ex) {
            this.showSecurityError();
        }

        return cryptoKey != null;
    }

    protected void showSecurityError() {
        this.showErrorDialog(this.getString(R.string.dialog_error_title_application_error), this.getString(R.string.dialog_error_application_security_error_message));
    }

    /**
     * Whether the app exits is decided by AppConfig.showFavorites.
     */
    protected void showErrorDialog(String title, String message) {
        this.showErrorAndExit(AppConfig.showFavorites, title, message);
    }

    /**
     * Logs the error and shows the message first. On exit, the preferences are wiped, the thread
     * waits half a second and the process is killed. Otherwise the run-once and data flags are
     * reset, so the next onCreate regenerates the key and the setup data is checked again.
     */
    protected void showErrorAndExit(boolean exitApp, String title, String message) {
        CrashlyticsManager.logMessage(2, title, message, true);
        CrashlyticsManager.raise("App Error - " + title + " - " + message, true);
        RRMessage.show(this, title, message, null);
        if(exitApp) {
            this.sharedPrefs.clear();

            try {
                Thread.sleep(500L);
            } catch (InterruptedException ex) {
                CrashlyticsManager.reportException(ex);
            }

            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            this.sharedPrefs.setRunOnce(false);
            this.sharedPrefs.setData(false);
            if(AppConfig.showCoupons) {
                this.openMain();
            }
        }

    }

    /**
     * Returns "" for null or empty input, and also when decryption throws either of the caught
     * exceptions.
     */
    protected String decryptString(String s) {
        String decodedString = "";
        if(TextUtils.isEmpty(s)) {
            return decodedString;
        } else {
            try {
                decodedString = RRCryptoUtil.decrypt(s, 0);
            } catch (NoSuchAlgorithmException ex) {
                ex.printStackTrace();
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }

            return decodedString;
        }
    }

    /**
     * Checks each enabled table and stores the results as the zones, products, bus stops and lines
     * flags, setting the data flag at the end. Only a table query that returns no cursor triggers
     * a download, and requestData is cleared after the first one, so one call asks for at most one
     * dataset. hasData is shared between the checks: a table with rows sets it, while an empty
     * table leaves the earlier value in place.
     */
    protected void checkLocalData(boolean requestData) {
        boolean isTableDataAvailable = false;
        boolean isDataAvailable = true;
        boolean hasData;
        if(AppConfig.showParking) {
            // The limit in the sort argument asks for one row, which is enough to tell an empty
            // table from a filled one.
            Cursor zoneCursor = this.getContentResolver().query(MobileTicketContent.DBzone.CONTENT_URI, RRDbHandling.ZoneHandling.zoneProjection, null, null, "name limit 1");
            if(zoneCursor != null) {
                hasData = zoneCursor.getCount() > 0;
                zoneCursor.close();
            } else {
                if(requestData) {
                    this.requestWebService(3);
                    requestData = false;
                }

                hasData = false;
            }

            CrashlyticsManager.setBoolean("Zone Data", Boolean.valueOf(hasData));
            this.sharedPrefs.setZones(hasData);
        } else {
            // When the feature is off, the flag is set to true so checkSetupState skips this step.
            this.sharedPrefs.setZones(true);
            hasData = false;
        }

        Cursor productCursor = this.getContentResolver().query(MobileTicketContent.DBproduct.CONTENT_URI, RRDbHandling.ProductHandling.wsIdProjection, null, null, "ws_id limit 1");
        if(productCursor != null) {
            if(productCursor.getCount() > 0) {
                hasData = true;
            }

            productCursor.close();
        } else {
            if(requestData) {
                this.requestWebService(15);
                requestData = false;
            }

            hasData = false;
        }

        CrashlyticsManager.setBoolean("Product Data", Boolean.valueOf(hasData));
        this.sharedPrefs.setProducts(hasData);
        if(AppConfig.showValueCard) {
            Cursor busStopCursor = this.getContentResolver().query(MobileTicketContent.DBbus_stop.CONTENT_URI, RRDbHandling.BusStopHandling.idProjection, null, null, "ws_id limit 1");
            if(busStopCursor != null) {
                if(busStopCursor.getCount() > 0) {
                    hasData = true;
                }

                busStopCursor.close();
            } else {
                if(requestData) {
                    this.requestWebService(2);
                }

                hasData = false;
            }

            CrashlyticsManager.setBoolean("Bus Stops Data", Boolean.valueOf(hasData));
            this.sharedPrefs.setBusStops(hasData);
        } else {
            this.sharedPrefs.setBusStops(true);
        }

        if(AppConfig.showPeriodTickets) {
            // Looks up a fixed search text in the searchable provider. A match sets hasData, and
            // the result decides isTableDataAvailable.
            ProviderCriteria criteria = new ProviderCriteria(SearchableProvider.contentUri, new String[]{"suggest_text_1"});
            String searchText = "Hellesund";
            criteria.whereEquals("suggest_text_1", searchText);
            Cursor searchCursor = this.getContentResolver().query(criteria.getUri(), criteria.getProjection(), criteria.getSelection(), criteria.getSelectionArgs(), criteria.getSortOrder());
            if(searchCursor != null) {
                if(searchCursor.getCount() >= 1) {
                    CrashlyticsManager.setBoolean("Virtual Tables Data", Boolean.valueOf(true));
                    hasData = true;
                }

                searchCursor.close();
                isTableDataAvailable = hasData;
            } else {
                CrashlyticsManager.setBoolean("Virtual Tables Data", Boolean.valueOf(false));
            }
        } else {
            isTableDataAvailable = hasData;
        }

        if(AppConfig.enableNetworkLogging) {
            Cursor checkCursor = this.getContentResolver().query(MobileTicketContent.DBline.CONTENT_URI, RRDbHandling.LineHandling.wsIdProjection, null, null, null);
            if(checkCursor != null) {
                // A lines table with rows leaves isDataAvailable true. An empty or missing table
                // falls back to the table result above.
                if(checkCursor.getCount() <= 0) {
                    isDataAvailable = isTableDataAvailable;
                }

                checkCursor.close();
            } else {
                isDataAvailable = isTableDataAvailable;
            }
        } else {
            this.sharedPrefs.setLines(true);
            isDataAvailable = isTableDataAvailable;
        }

        // The data flag is only ever set to true here; it is cleared elsewhere, for example in
        // showErrorAndExit.
        if(this.sharedPrefs.getBusStops() && this.sharedPrefs.getProducts() && this.sharedPrefs.getZones() && this.sharedPrefs.getLines() && isDataAvailable) {
            this.sharedPrefs.setData(isDataAvailable);
        }

    }

    protected void openSplash() {
        Intent i = new Intent(this, Activity_Splash.class);
        // The "activity_name" extra names the other activity.
        i.putExtra("activity_name", Activity_Main.class.getSimpleName());
        this.startActivity(i);
        this.finish();
    }

    protected void openMain() {
        Intent i = new Intent(this, Activity_Main.class);
        // CLEAR_TOP brings back an existing Activity_Main in this task and closes the activities
        // above it, and the current activity finishes too.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("activity_name", Activity_Splash.class.getSimpleName());
        this.startActivity(i);
        this.finish();
    }

    /**
     * Type 8 shows the wrong-password dialog. Types 8199 and 8201 open the reset dialog with that
     * type and the stored auth name. Any other value shows nothing.
     */
    protected void showAuthDialog(int requestType) {
        switch(requestType) {
            case 8:
                WrongPasswordDialog wrongPasswordDialog = WrongPasswordDialog.newInstance();
                wrongPasswordDialog.setCancelable(true);
                wrongPasswordDialog.show(this.getSupportFragmentManager(), "wrong_password");
                break;
            case 8199:
            case 8201:
                DialogFragment passwordResetDialog = ResetPasswordDialog.newInstance(requestType, this.sharedPrefs.getAuthName());
                passwordResetDialog.setCancelable(true);
                passwordResetDialog.show(this.getSupportFragmentManager(), "reset_password");
        }

    }

    @Override
    public void onInputFailed() {
        this.showAuthDialog(8);
    }

    @Override
    public void onForgotPassword() {
        // A reset needs the network, so without a connection only an alert is shown.
        if(RRConnectionUtil.isNetworkConnected(this)) {
            this.showAuthDialog(8199);
        } else {
            this.showCrouton(this.getString(R.string.connection_failed), Style.ALERT);
        }

    }

    @Override
    public void onSend(String name) {
        // Sends a type-12 request with the given user name; onRequestFinished handles the reply.
        UiHelper.showProgressDialog(this, null, 0, null, this.getString(R.string.progress_reset_password), true);
        Request r = new Request(12);
        r.put("no.dalletro.mobileticket.extras.userName", name);
        // An equal earlier reset is removed first, because enqueueRequest drops a request that
        // equals a pending one and the new reset would otherwise not be sent.
        if(this.pendingRequests.contains(r)) {
            this.pendingRequests.remove(r);
        }

        this.sendRequest(r);
    }

    /**
     * Runs checkLocalData on a background thread, with the argument given to execute as its
     * requestData flag.
     */
    public class AsyncTaskCheckData extends AsyncTask<Boolean, Void, Void> {
        @Override
        protected Void doInBackground(Boolean... params) {
            return checkData(params);
        }

        protected Void checkData(Boolean... params) {
            try {
                BaseActivity.this.checkLocalData(params[0].booleanValue());
            } catch (Exception ex) {
                CrashlyticsManager.reportException(ex);
            }

            return null;
        }
    }

    /**
     * Static, so the fragment manager can recreate it without an enclosing activity instance.
     */
    public static class OutdatedDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return (new AlertDialog.Builder(this.getActivity())).setTitle(R.string.dialog_error_title_version_error).setMessage(R.string.dialog_error_message_version_error).setPositiveButton(R.string.user_update, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The button opens the update address from WebServiceConfig with an
                    // ACTION_VIEW intent, leaving the choice of app to the system.
                    String redirectUrl = WebServiceConfig.getUpdateUrl();
                    Intent i = new Intent("android.intent.action.VIEW");
                    i.setData(Uri.parse(redirectUrl));
                    OutdatedDialogFragment.this.startActivity(i);
                }
            }).create();
        }
    }
}
