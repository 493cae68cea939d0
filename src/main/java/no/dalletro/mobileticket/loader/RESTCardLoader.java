/*
 * Background loader that makes one digest-authenticated request to the given URI and returns a
 * redirect URL taken from the JSON body. The user name and password come from the args bundle.
 * loadInBackground maps status codes into a RESTResponse, and any failure becomes an empty or
 * error-filled response instead of propagating. Results are cached: onStartLoading redelivers the
 * cache and reloads only when there is none or it is ten minutes old. onReset clears the cache.
 */
package no.dalletro.mobileticket.loader;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.foxykeep.datadroid.util.DataDroidLog;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import no.dalletro.mobileticket.exception.RestClientException;
import no.dalletro.mobileticket.network.NetworkDigestConnection;
import no.dalletro.mobileticket.network.NetworkDigestConnection.NetworkConnectionResult;

import org.json.JSONException;
import org.json.JSONObject;

public class RESTCardLoader extends AsyncTaskLoader<RESTCardLoader.RESTResponse> {

    public static final String ARGS_URI = "no.dalletro.mobileticket.loader.ARGS_URI";
    public static final String ARGS_PARAMS = "no.dalletro.mobileticket.loader.ARGS_PARAMS";
    public static final String RESULT_DATA = "no.dalletro.mobileticket.loader.RESULT_DATA";
    public static final int RETRY_LIMIT = 3;
    private static final String TAG = RESTCardLoader.class.getName();
    /**
     * 10 * 60 * 1000 = 600000 ms, ten minutes.
     */
    private static final long STALE_TIME_MS = 10 * 60 * 1000;

    private Uri uri;
    private Context context;
    private Bundle args;
    private HTTPVerb verb;
    private RESTResponse cachedResponse;
    /**
     * Time in milliseconds when a result was last cached; onStartLoading compares it with
     * STALE_TIME_MS.
     */
    private long lastLoadTime;

    public RESTCardLoader(final Context context) {
        super(context);
    }

    /**
     * Uses an empty args bundle, so no user name or password is supplied.
     */
    public RESTCardLoader(final Context context, final HTTPVerb verb, final Uri uri) {
        this(context, verb, uri, new Bundle());
    }

    public RESTCardLoader(final Context context, final HTTPVerb verb, final Uri uri, final Bundle args) {
        super(context);
        this.context = context;
        this.uri = uri;
        this.args = args;
        this.verb = verb;
    }

    @Override
    public RESTResponse loadInBackground() {
        RESTResponse restResponse;

        try {
            if (uri == null) {
                Log.e(TAG, "We did not define an action. REST call canceled.");

                restResponse = new RESTResponse();

            } else {
                NetworkConnectionResult networkConnectionResult = null;

                // Defaults returned for unlisted statuses: for a 404, the response is ("", "",
                // 404, "OK").
                String url = "";
                String reasonPhrase = "OK";
                String body = "";

                Map<String, String> credentials = new HashMap<String, String>();
                // Missing bundle keys give null, so the map may hold null values for usr and pwd.
                credentials.put("usr", args.getString("no.dalletro.mobileticket.extras.userName"));
                credentials.put("pwd", args.getString("no.dalletro.mobileticket.extras.userPwd"));
                JSONObject jObject = null;

                switch (verb) {
                    case GET:
                        networkConnectionResult = NetworkDigestConnection.execute(uri.toString(), NetworkDigestConnection.METHOD_DIGEST_GET, credentials);

                        switch (networkConnectionResult.statusCode) {
                            case 200:
                                // Only a 200 whose reason phrase is exactly "OK" is parsed; a
                                // missing redirectUrl key throws JSONException, which yields an
                                // empty response.
                                if (networkConnectionResult.reasonPhrase.equals("OK")) {
                                    jObject = new JSONObject(networkConnectionResult.body);
                                    url = jObject.getString("redirectUrl");
                                }

                                break;

                            case 202:
                                // On 202 the server text goes into both body and status message: a
                                // body "X" yields ("", "X", 202, "X").
                                body = networkConnectionResult.body;
                                reasonPhrase = networkConnectionResult.body;

                                break;

                            case 405:
                                reasonPhrase = networkConnectionResult.body;

                                break;
                        }

                        break;

                    case POST:
                        networkConnectionResult = NetworkDigestConnection.execute(uri.toString(), NetworkDigestConnection.METHOD_POST, credentials);

                        switch (networkConnectionResult.statusCode) {
                            case 200:
                                if (networkConnectionResult.reasonPhrase.equals("OK")) {
                                    DataDroidLog.d("PAYEXCARD", networkConnectionResult.body);
                                    jObject = new JSONObject(networkConnectionResult.body);
                                    url = jObject.getString("redirectUrl");
                                }

                                break;

                            case 202:
                                // Unlike GET, a POST 202 leaves body empty and puts the server
                                // text only in the status message.
                                reasonPhrase = networkConnectionResult.body;

                                break;

                            case 405:
                                reasonPhrase = networkConnectionResult.body;

                                break;
                        }

                        break;

                    case DELETE:
                        networkConnectionResult = NetworkDigestConnection.execute(uri.toString(), NetworkDigestConnection.METHOD_DIGEST_DELETE, credentials);

                        // DELETE returns just the status code, with the default url, body and "OK"
                        // phrase.
                        break;

                    case PUT:
                        // PUT is not supported; an empty response is returned.
                        throw new IllegalStateException("PUT is not supported. REST call canceled.");
                }
                restResponse = new RESTResponse(url, body, networkConnectionResult.statusCode, reasonPhrase);
            }
        } catch (final IllegalStateException e) {
            e.printStackTrace();
            restResponse = new RESTResponse();

        } catch (final IOException e) {
            e.printStackTrace();
            restResponse = new RESTResponse();

        } catch (final URISyntaxException e) {
            e.printStackTrace();
            restResponse = new RESTResponse();

        } catch (final RestClientException e) {
            e.printStackTrace();
            // The error's detail becomes the redirect URL, its code the status code and its data
            // the status message, so callers still see the failure code.
            restResponse = new RESTResponse(e.getDetail(), null, e.getCode(), e.getData());

        } catch (JSONException e) {
            e.printStackTrace();
            // Empty responses from the catches have null fields and status code 0.
            restResponse = new RESTResponse();

        }

        return restResponse;
    }

    @Override
    public void deliverResult(RESTResponse data) {
        cacheAndDeliver(data);
    }

    public void cacheAndDeliver(RESTResponse data) {
        cachedResponse = data;
        // Updated only when a response is cached.
        lastLoadTime = System.currentTimeMillis();

        super.deliverResult(data);
    }

    @Override
    protected void onStartLoading() {
        if (cachedResponse != null) {
            // Uses super.deliverResult so redelivering the cache does not reset lastLoadTime
            // through cacheAndDeliver.
            super.deliverResult(cachedResponse);
        }

        // Cached at t and restarted at t+9 min, only the cache is delivered; at t+10 min the cache
        // is delivered and a fresh load also starts.
        if (cachedResponse == null || (System.currentTimeMillis() - lastLoadTime) >= STALE_TIME_MS) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Cancels any load in progress when the loader stops.
        super.cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();

        this.onStopLoading();
        // Clearing the cache and time makes the next start always load fresh.
        cachedResponse = null;
        lastLoadTime = 0L;
    }

    public static class RESTResponse {
        /**
         * Each field stays null, and statusCode 0, when the no-argument constructor is used.
         */
        private String redirectUrl, body, statusMessage;
        private int statusCode;

        public RESTResponse() {
        }

        public RESTResponse(String redirectUrl, String body, int statusCode, String statusMessage) {
            this.redirectUrl = redirectUrl;
            this.body = body;
            this.statusCode = statusCode;
            this.statusMessage = statusMessage;
        }

        public String getRedirectUrl() {
            return redirectUrl;
        }

        public String getBody() {
            return body;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String getStatusMessage() {
            return statusMessage;
        }
    }

    public enum HTTPVerb {
        GET, POST, PUT, DELETE
    }
}
