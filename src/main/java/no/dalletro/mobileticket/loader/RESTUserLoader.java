/*
 * Background loader for user requests that runs one call through NetworkDigestConnection and wraps
 * the raw status, body and reason phrase in a RESTResponse. performRequest does the work and is
 * public, so it can also run outside the loader thread. Which request is sent depends on the verb
 * and, for POST, on requestType. Failures are caught and become either an empty response or one
 * filled from a RestClientException. Caching matches the card loader: the result is kept for ten
 * minutes and cleared on reset.
 */
package no.dalletro.mobileticket.loader;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import no.dalletro.mobileticket.exception.RestClientException;
import no.dalletro.mobileticket.network.NetworkDigestConnection;
import no.dalletro.mobileticket.network.NetworkDigestConnection.NetworkConnectionResult;

public class RESTUserLoader extends AsyncTaskLoader<RESTUserLoader.RESTResponse> {

    public static final String ARGS_URI = "no.dalletro.mobileticket.loader.ARGS_URI";
    public static final String ARGS_PARAMS = "no.dalletro.mobileticket.loader.ARGS_PARAMS";
    public static final int RETRY_LIMIT = 3;
    private static final String TAG = RESTUserLoader.class.getName();
    private static final long STALE_TIME_MS = 10 * 60 * 1000;

    private Uri uri;
    private Context context;
    private Bundle args;
    private HTTPVerb verb;
    private RESTResponse cachedResponse;
    private long lastLoadTime;
    /**
     * Chooses the POST variant; the three-argument constructor sets 0.
     */
    private int requestType;

    public RESTUserLoader(final Context context) {
        super(context);
    }

    public RESTUserLoader(final Context context, final HTTPVerb verb, final Uri uri) {
        this(context, 0, verb, uri, new Bundle());
    }

    public RESTUserLoader(final Context context, int requestType, final HTTPVerb verb, final Uri uri, final Bundle args) {
        super(context);
        this.context = context;
        this.requestType = requestType;
        this.uri = uri;
        this.args = args;
        this.verb = verb;
    }

    @Override
    public RESTResponse loadInBackground() {
        return performRequest();
    }

    public RESTResponse performRequest() {
        RESTResponse restResponse;

        try {
            if (uri == null) {
                Log.e(TAG, "We did not define an action. REST call canceled.");

                restResponse = new RESTResponse();

            } else {
                NetworkConnectionResult networkConnectionResult = null;

                Map<String, String> credentials = new HashMap<String, String>();

                switch (verb) {
                    case GET:
                        networkConnectionResult = NetworkDigestConnection.execute(uri.toString(), NetworkDigestConnection.METHOD_DIGEST_GET, credentials);

                        switch (networkConnectionResult.statusCode) {
                            case 200:
                                credentials.put("usr", args.getString("no.dalletro.mobileticket.extras.userName"));
                                credentials.put("pwd", args.getString("no.dalletro.mobileticket.extras.userPwd"));

                                break;

                            case 500:
                                // A 500 gets the reason phrase "ERROR", overwriting whatever the
                                // server sent.
                                networkConnectionResult.reasonPhrase = "ERROR";

                                break;
                        }

                        break;

                    case POST:
                        switch (requestType) {
                            // Only requestType 4 sends a POST, with just the user name as a
                            // credential; other types send nothing.
                            case 4:
                                credentials.put("usr", args.getString("no.dalletro.mobileticket.extras.userName"));

                                networkConnectionResult = NetworkDigestConnection.execute(uri.toString(), NetworkDigestConnection.METHOD_POST, credentials);

                                break;
                        }

                        break;

                    case DELETE:
                        // DELETE, PUT and unmatched POST types leave the result null, so the
                        // response has null body and message and status code 0.
                        break;
                }

                restResponse = new RESTResponse(networkConnectionResult, null);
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
            // With no network result, the response is filled from the exception's message, code
            // and data.
            restResponse = new RESTResponse(null, e);

        }

        return restResponse;
    }

    @Override
    public void deliverResult(RESTResponse data) {
        cacheAndDeliver(data);
    }

    public void cacheAndDeliver(RESTResponse data) {
        cachedResponse = data;
        // Records the cache time on each delivery from a load; redelivering the cache in
        // onStartLoading bypasses this.
        lastLoadTime = System.currentTimeMillis();

        super.deliverResult(data);
    }

    @Override
    protected void onStartLoading() {
        if (cachedResponse != null) {
            super.deliverResult(cachedResponse);
        }

        // Reloads when there is no cache or it is at least STALE_TIME_MS old; lastLoadTime is
        // set whenever a response is cached.
        if (cachedResponse == null || (System.currentTimeMillis() - lastLoadTime) >= STALE_TIME_MS) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        super.cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();

        this.onStopLoading();
        // Dropping the cache here makes the next onStartLoading always trigger a new request.
        cachedResponse = null;
        lastLoadTime = 0L;
    }

    public static class RESTResponse {
        /**
         * Package-private and set only when the response was built from a caught
         * RestClientException.
         */
        RestClientException error = null;
        private String body, statusMessage;
        private int statusCode;

        public RESTResponse() {
        }

        public RESTResponse(NetworkConnectionResult networkConnectionResult, RestClientException error) {
            this.error = error;

            // A network result takes precedence; the error's values are used only when no result
            // exists.
            if (networkConnectionResult != null) {
                this.body = networkConnectionResult.body;
                this.statusCode = networkConnectionResult.statusCode;
                this.statusMessage = networkConnectionResult.reasonPhrase;

            } else {
                if (error != null) {
                    this.body = error.getMessage();
                    this.statusCode = error.getCode();
                    this.statusMessage = error.getData();
                    this.error = error;
                }

            }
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
