package android.net.http;

import org.apache.http.HttpRequest;

/**
 * Stand-in for Android's legacy AndroidHttpClient (the optional org.apache.http.legacy library,
 * which android-all for SDK 35 does not hold): only the member the app calls.
 */
public final class AndroidHttpClient {

    private AndroidHttpClient() {
    }

    /** Asks the server for a gzip-compressed answer. */
    public static void modifyRequestToAcceptGzipResponse(HttpRequest request) {
        request.addHeader("Accept-Encoding", "gzip");
    }
}
