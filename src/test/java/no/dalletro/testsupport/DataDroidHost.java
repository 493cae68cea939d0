package no.dalletro.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.foxykeep.datadroid.service.RequestService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Test support: does the host's part for DataDroid's RequestService under Robolectric, where
 * startService only records the intent.
 *
 * <pre>
 *   requestManager.execute(request, listener);   // the app starts its requests as usual
 *   DataDroidHost.runRequests(requestManager);   // runs them; the listeners have their results
 * </pre>
 *
 * {@code runRequests(requestManager[, timeoutMillis])}, called on the test (main) thread, hands
 * every service intent the app has started to Robolectric's service controller (one service
 * instance per class: create, then onStartCommand per intent), and idles the main looper while the
 * service's worker threads run, until none of the requests it handed over is in progress in
 * requestManager. Requests that listeners start meanwhile run in the same call. It then destroys
 * the services and returns the number of requests run; past the timeout (default 30 s) it throws
 * AssertionError.
 */
public final class DataDroidHost {
    /** While set, the requests run one at a time, the last one started first. */
    public static boolean lastFirst;

    private DataDroidHost() {
    }

    public static int runRequests(RequestManager requestManager) {
        return runRequests(requestManager, 30000);
    }

    public static int runRequests(RequestManager requestManager, long timeoutMillis) {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        List<Request> requests = new ArrayList<>();
        Deque<Intent> started = new ArrayDeque<>();
        int startId = 0;
        long deadline = System.currentTimeMillis() + timeoutMillis;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
                    started.push(intent);
                }
                boolean inProgress = false;
                for (Request request : requests) {
                    inProgress |= requestManager.isRequestInProgress(request);
                }
                while (!started.isEmpty() && !(lastFirst && inProgress)) {
                    Intent intent = lastFirst ? started.pop() : started.removeLast();
                    ServiceController<? extends Service> service = services.get(intent.getComponent().getClassName());
                    if (service == null) {
                        service = Robolectric.buildService(serviceClass(intent), intent).create();
                        services.put(intent.getComponent().getClassName(), service);
                    }
                    Request request = intent.getParcelableExtra(RequestService.INTENT_EXTRA_REQUEST);
                    if (request != null) {
                        requests.add(request);
                    }
                    service.withIntent(intent).startCommand(0, ++startId);
                    inProgress = true;
                }
                if (!inProgress && started.isEmpty() && application.peekNextStartedService() == null) {
                    return requests.size();
                }
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError("DataDroid requests still in progress after " + timeoutMillis + " ms");
                }
                Thread.sleep(5);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        } finally {
            for (ServiceController<? extends Service> service : services.values()) {
                service.destroy();
            }
        }
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
