/*
 * Builds the query from the parameters in list order, each name and value URL-encoded as UTF-8, so
 * {a=1, b=x y} gives a=1&b=x+y, and a null value becomes the text null. For GET and DELETE the
 * query goes after ? or after & if the URL already holds ?, and for POST and PUT it is the body.
 * Redirects are not followed. For a status of 400 or more the error stream is read. The connection
 * is disconnected once it has been opened, whether the call succeeds or throws.
 */
package com.foxykeep.datadroid.network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.foxykeep.datadroid.exception.ConnectionException;

import org.apache.http.message.BasicNameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for DataDroid's NetworkConnection (DataDroid is served by no registry): one HTTP call
 * over HttpURLConnection, with the app's name and version as User-Agent. GET and DELETE send the
 * parameters as the query string, POST and PUT as a form body. A status of 400 or more, or 301,
 * throws ConnectionException with the body and the status; an unreachable server throws it with
 * status -1.
 */
public final class NetworkConnection {

    public enum Method {
        GET, POST, PUT, DELETE
    }

    public static final class ConnectionResult {

        /** Header names are matched without regard to case, as on Android. */
        public final Map<String, List<String>> headerMap;
        public final String body;

        ConnectionResult(Map<String, List<String>> headerMap, String body) {
            this.headerMap = headerMap;
            this.body = body;
        }
    }

    private final String mUrl;
    private final String mUserAgent;
    private Method mMethod = Method.GET;
    private final ArrayList<BasicNameValuePair> mParameters = new ArrayList<BasicNameValuePair>();

    public NetworkConnection(Context context, String url) {
        mUrl = url;
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        mUserAgent = context.getPackageName() + "/" + version + " (Linux; Android " + Build.VERSION.RELEASE + ")";
    }

    public void setMethod(Method method) {
        mMethod = method;
    }

    public void setParameters(HashMap<String, String> parameters) {
        mParameters.clear();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            mParameters.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
    }

    public void setParameters(ArrayList<BasicNameValuePair> parameters) {
        mParameters.clear();
        mParameters.addAll(parameters);
    }

    public ConnectionResult execute() throws ConnectionException {
        HttpURLConnection connection = null;
        try {
            StringBuilder query = new StringBuilder();
            for (BasicNameValuePair parameter : mParameters) {
                query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(parameter.getName(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(String.valueOf(parameter.getValue()), "UTF-8"));
            }
            boolean hasBody = mMethod == Method.POST || mMethod == Method.PUT;
            String url = hasBody || query.length() == 0 ? mUrl : mUrl + (mUrl.contains("?") ? "&" : "?") + query;
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(mMethod.name());
            connection.setRequestProperty("User-Agent", mUserAgent);
            if (hasBody) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(query.toString().getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            String body = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            if (status >= 400 || status == HttpURLConnection.HTTP_MOVED_PERM) {
                throw new ConnectionException(body, status);
            }
            Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null) {
                    headers.put(header.getKey(), header.getValue());
                }
            }
            return new ConnectionResult(headers, body);
        } catch (IOException e) {
            throw new ConnectionException(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
