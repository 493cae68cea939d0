/*
 * Requests are counted under the service's lock. When the last running one ends, stopSelf gets the
 * latest start id seen, which Android ignores if a newer start has come in. The pool is made on
 * the first start and sized by getMaximumNumberOfThreads only then. A RuntimeException is logged
 * and sent as a data error. A custom error whose handler returns null sends a Bundle holding only
 * the error type.
 */
package com.foxykeep.datadroid.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for DataDroid's RequestService (DataDroid is served by no registry): a started service
 * that runs each request's Operation on a pool of getMaximumNumberOfThreads() worker threads,
 * sends the result (or the error, see RequestManager.RECEIVER_EXTRA_ERROR_TYPE) to the request's
 * ResultReceiver, and stops itself when no request is left.
 */
public abstract class RequestService extends Service {

    public static final String INTENT_EXTRA_REQUEST = "com.foxykeep.datadroid.extra.request";
    public static final String INTENT_EXTRA_RECEIVER = "com.foxykeep.datadroid.extra.receiver";
    public static final int SUCCESS_CODE = 0;
    public static final int ERROR_CODE = -1;

    public interface Operation {
        Bundle execute(Context context, Request request)
                throws ConnectionException, DataException, CustomRequestException;
    }

    private ExecutorService mExecutor;
    private int mRequestsLeft;
    private int mLastStartId;

    public abstract Operation getOperationForType(int requestType);

    protected int getMaximumNumberOfThreads() {
        return 1;
    }

    protected Bundle onCustomRequestException(Request request, CustomRequestException exception) {
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (mExecutor == null) {
            mExecutor = Executors.newFixedThreadPool(getMaximumNumberOfThreads());
        }
        synchronized (this) {
            mRequestsLeft++;
            mLastStartId = startId;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Request request = intent.getParcelableExtra(INTENT_EXTRA_REQUEST);
                    ResultReceiver receiver = intent.getParcelableExtra(INTENT_EXTRA_RECEIVER);
                    Bundle result = new Bundle();
                    int errorType = 0;
                    try {
                        result = getOperationForType(request.getRequestType()).execute(RequestService.this, request);
                    } catch (ConnectionException e) {
                        errorType = RequestManager.ERROR_TYPE_CONNEXION;
                        result.putInt(RequestManager.RECEIVER_EXTRA_CONNECTION_ERROR_STATUS_CODE, e.getStatusCode());
                    } catch (DataException e) {
                        errorType = RequestManager.ERROR_TYPE_DATA;
                    } catch (CustomRequestException e) {
                        errorType = RequestManager.ERROR_TYPE_CUSTOM;
                        Bundle custom = onCustomRequestException(request, e);
                        result = custom != null ? custom : result;
                    } catch (RuntimeException e) {
                        Log.e("RequestService", "request type " + request.getRequestType() + " failed", e);
                        errorType = RequestManager.ERROR_TYPE_DATA;
                    }
                    if (errorType != 0) {
                        result.putInt(RequestManager.RECEIVER_EXTRA_ERROR_TYPE, errorType);
                    }
                    receiver.send(errorType == 0 ? SUCCESS_CODE : ERROR_CODE, result);
                } finally {
                    synchronized (RequestService.this) {
                        if (--mRequestsLeft == 0) {
                            stopSelf(mLastStartId);
                        }
                    }
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mExecutor != null) {
            mExecutor.shutdown();
        }
        super.onDestroy();
    }
}
