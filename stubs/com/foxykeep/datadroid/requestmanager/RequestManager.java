/*
 * Each request in progress maps to a set of listeners. The set is read only when the result
 * arrives, so a listener added after the service started is still called. The receiver is given a
 * null Handler and posts to the main thread, where deliver takes the request out of the map, so a
 * later equal execute starts the service again. Removing every listener leaves the request in
 * progress, so its success is kept, while an error with no listener is dropped. Listeners are
 * called over a copy of the set.
 */
package com.foxykeep.datadroid.requestmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.foxykeep.datadroid.service.RequestService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for DataDroid's RequestManager (DataDroid is served by no registry). execute() starts
 * the RequestService once per request (an equal request already in progress only gains the
 * listener) and delivers the result to the request's listeners on the main thread. A successful
 * result that finds no listener is kept until callListenerWithCachedData hands it over.
 */
public class RequestManager {

    /** Result extra: 1 = connection error, 2 = data error, 3 = custom error. */
    public static final String RECEIVER_EXTRA_ERROR_TYPE = "com.foxykeep.datadroid.extra.error";
    public static final String RECEIVER_EXTRA_CONNECTION_ERROR_STATUS_CODE =
            "com.foxykeep.datadroid.extra.connectionErrorStatusCode";
    public static final int ERROR_TYPE_CONNEXION = 1;
    public static final int ERROR_TYPE_DATA = 2;
    public static final int ERROR_TYPE_CUSTOM = 3;

    public interface RequestListener {
        void onRequestFinished(Request request, Bundle resultData);

        void onRequestConnectionError(Request request, int statusCode);

        void onRequestDataError(Request request);

        void onRequestCustomError(Request request, Bundle resultData);
    }

    private final Context mContext;
    private final Class<? extends RequestService> mService;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<Request, Set<RequestListener>> mRequestsInProgress = new HashMap<Request, Set<RequestListener>>();
    private final Map<Request, Bundle> mUndeliveredResults = new HashMap<Request, Bundle>();

    protected RequestManager(Context context, Class<? extends RequestService> service) {
        mContext = context.getApplicationContext();
        mService = service;
    }

    public final void execute(Request request, RequestListener listener) {
        if (!mRequestsInProgress.containsKey(request)) {
            mRequestsInProgress.put(request, new LinkedHashSet<RequestListener>());
            Intent intent = new Intent(mContext, mService);
            intent.putExtra(RequestService.INTENT_EXTRA_REQUEST, request);
            intent.putExtra(RequestService.INTENT_EXTRA_RECEIVER, new RequestReceiver(request));
            mContext.startService(intent);
        }
        addRequestListener(listener, request);
    }

    public final boolean isRequestInProgress(Request request) {
        return mRequestsInProgress.containsKey(request);
    }

    public final void addRequestListener(RequestListener listener, Request request) {
        Set<RequestListener> listeners = mRequestsInProgress.get(request);
        if (listener != null && listeners != null) {
            listeners.add(listener);
        }
    }

    public final void removeRequestListener(RequestListener listener) {
        for (Set<RequestListener> listeners : mRequestsInProgress.values()) {
            listeners.remove(listener);
        }
    }

    public final void removeRequestListener(RequestListener listener, Request request) {
        Set<RequestListener> listeners = mRequestsInProgress.get(request);
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    public final void callListenerWithCachedData(RequestListener listener, Request request) {
        if (mUndeliveredResults.containsKey(request)) {
            listener.onRequestFinished(request, mUndeliveredResults.remove(request));
        }
    }

    /** Receives the service's result for one request and hands it to the main thread. */
    private final class RequestReceiver extends ResultReceiver {

        private final Request mRequest;

        RequestReceiver(Request request) {
            super(null);
            mRequest = request;
        }

        @Override
        protected void onReceiveResult(final int resultCode, final Bundle resultData) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(mRequest, resultCode, resultData);
                }
            });
        }
    }

    private void deliver(Request request, int resultCode, Bundle resultData) {
        Set<RequestListener> listeners = mRequestsInProgress.remove(request);
        if (listeners == null) {
            return;
        }
        if (resultCode == RequestService.SUCCESS_CODE && listeners.isEmpty()) {
            mUndeliveredResults.put(request, resultData);
        }
        for (RequestListener listener : new ArrayList<RequestListener>(listeners)) {
            if (resultCode == RequestService.SUCCESS_CODE) {
                listener.onRequestFinished(request, resultData);
            } else {
                switch (resultData.getInt(RECEIVER_EXTRA_ERROR_TYPE)) {
                    case ERROR_TYPE_CONNEXION:
                        listener.onRequestConnectionError(request,
                                resultData.getInt(RECEIVER_EXTRA_CONNECTION_ERROR_STATUS_CODE));
                        break;
                    case ERROR_TYPE_DATA:
                        listener.onRequestDataError(request);
                        break;
                    default:
                        listener.onRequestCustomError(request, resultData);
                        break;
                }
            }
        }
    }
}
