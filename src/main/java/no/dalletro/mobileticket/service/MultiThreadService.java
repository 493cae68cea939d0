/*
 * Runs each intent that starts the service on a fixed pool of poolSize worker threads, passing it
 * to the subclass's handleIntent. onStartCommand forwards to onStart, which wraps the intent in a
 * FutureTask, queues it on the executor and records it in the futures list. When a task finishes,
 * its done() posts taskCleaner to the handler made in onCreate. taskCleaner prunes finished
 * futures and stops the service once none remain. The futures list is shared state, touched only
 * from the thread that runs the lifecycle callbacks.
 */
package no.dalletro.mobileticket.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public abstract class MultiThreadService extends Service {
    private ExecutorService executor;
    private Handler handler;
    private ArrayList<Future> futures;

    private int poolSize;

    /**
     * poolSize must be at least 1, because Executors.newFixedThreadPool rejects zero or negative
     * sizes with IllegalArgumentException in onCreate.
     */
    public MultiThreadService(int poolSize) {
        this.poolSize = poolSize;
    }

    private class IntentRunnable implements  Runnable {

        private Intent intent;

        public IntentRunnable(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void run() {
            handleIntent(intent);
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newFixedThreadPool(poolSize);
        // A Handler built without a Looper binds to the calling thread, here the one running
        // onCreate, so every taskCleaner post runs on that thread.
        handler = new Handler(); //Get from main thread as default
        futures = new ArrayList<Future>();
    }

    // Drops finished tasks and stops the service once none are left
    final Runnable taskCleaner = new Runnable() {
        @Override
        public void run() {
            ArrayList<Future> f = futures;
            for (int i=0;i<f.size();i++) {
                if (f.get(i).isDone()) {
                    // The index is stepped back after a removal so the element shifted into slot i
                    // is still checked. For example, with futures [done, done, running], both done
                    // entries are removed instead of only the first.
                    f.remove(i--);
                }
            }
            if (f.isEmpty()) {
                stopSelf();
            }
        }
    };

    @Override
    public void onStart(Intent intent, int startId) {
        Runnable r = new IntentRunnable(intent);
        FutureTask<Void> task = new FutureTask<Void>(r, null) {
            @Override
            protected void done() {
                // Cleanup is posted to the handler's thread once the task is done, so the futures
                // list is only touched from the thread that created the handler.
                handler.post(taskCleaner);
            }
        };
        // Queuing before adding is fine because the cleaner only runs later on the handler thread,
        // after this callback has returned and the task is in the list.
        executor.execute(task);
        futures.add(task);
    }

    @Override
    public void onDestroy() {
        // shutdown stops new submissions but lets queued and running tasks finish.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent,startId);
        // START_STICKY asks the system to recreate the service if it is killed, and a recreated
        // start may deliver a null intent to handleIntent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected abstract void handleIntent(Intent intent);
}
