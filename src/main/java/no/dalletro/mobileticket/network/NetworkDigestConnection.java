/*
 * Builds, sends and reads back one HTTP request per call, using a new Apache HttpClient that is
 * closed when the call ends. Callers go through a chain of execute overloads, which fill in
 * defaults and end in executeRequest. That method checks the method code and turns the parameter
 * map into a query string, form body or JSON body; for the four digest codes it takes the "usr"
 * and "pwd" entries out as credentials in a per-call context. Statuses other than 200, 201 and 202
 * become a RestClientException carrying the body, except a 406 outside digest mode. Exceptions
 * inside the request block are rethrown unchanged through sneakyThrow.
 */
package no.dalletro.mobileticket.network;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import no.dalletro.application.RRLog;
import no.dalletro.mobileticket.exception.RequiredParameterException;
import no.dalletro.mobileticket.exception.RestClientException;
import no.dalletro.util.RRDeviceData;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.CharArrayBuffer;
import org.apache.http.util.EntityUtils;

/**
 * Static helper that builds, sends and reads one HTTP request per call. The digest target and
 * context are kept per call, so concurrent requests do not share digest settings.
 */
public class NetworkDigestConnection {

    /**
     * Tag for the RRLog calls; the android Log calls in this class use the literal "NetworkDigest"
     * instead.
     */
    private static final String TAG = NetworkDigestConnection.class.getSimpleName();


    /**
     * Method codes accepted by execute; executeRequest rejects any other value with
     * IllegalArgumentException before a client is built. Codes 4 to 7 are the digest counterparts
     * of 0 to 3: they take credentials from the "usr" and "pwd" parameters and send through a
     * per-call auth host and context.
     */
    public static final int METHOD_GET = 0;
    public static final int METHOD_POST = 1;
    public static final int METHOD_PUT = 2;
    public static final int METHOD_DELETE = 3;
    public static final int METHOD_DIGEST_GET = 4;
    public static final int METHOD_DIGEST_POST = 5;
    public static final int METHOD_DIGEST_PUT = 6;
    public static final int METHOD_DIGEST_DELETE = 7;

    private static String lastRequestUrl = null;
    /**
     * The result from a network connection.
     *
     */
    public static class NetworkConnectionResult {
        /**
         * All response headers, as returned by getAllHeaders, whatever the status.
         */
        public Header[] headers;
        /**
         * Decoded response body; when it was read line by line (GET, PUT and DELETE codes outside
         * digest mode) every line ends with "\n".
         */
        public String body;
        /**
         * On a normal return this is 200, 201 or 202, or 406 for a non-digest request, since 406
         * is the only other status that executeRequest does not turn into an exception.
         */
        public int statusCode;
        public String reasonPhrase;


        public NetworkConnectionResult(Header[] header, String body, int statusCode, String reasonPhrase) {
            this.headers = header;
            this.body = body;
            this.statusCode = statusCode;
            this.reasonPhrase = reasonPhrase;
        }
    }

    /**
     * Reads the whole entity stream into a String and closes it. The reading style depends on the
     * method code: the POST codes copy raw characters in 1024-char chunks, so line endings stay as
     * sent, while the GET, PUT and DELETE codes read line by line and put "\n" after each line, so
     * "a\r\nb" comes back as "a\nb\n". A code with no case in the switch leaves the result null.
     * Characters are decoded with InputStreamReader's default charset.
     */
    private static String readResponseBody(InputStream tmpInStream, boolean isGzipResponse, int requestMethod, int expectedContentLenght) throws IOException {
        InputStream inStream;
        // The caller decides on gzip from the Content-Encoding header; the GZIPInputStream
        // constructor reads the gzip header at once, so a stream that is not gzip fails here with
        // an IOException.
        if (isGzipResponse) {
            inStream = new GZIPInputStream(tmpInStream);
        } else {
            inStream = tmpInStream;
        }

        String result = null;
        try {
            switch (requestMethod) {
                case NetworkDigestConnection.METHOD_DIGEST_POST:
                case NetworkDigestConnection.METHOD_POST: {
                    // The content length is negative when unknown; fall back to a 4 KB buffer
                    final int CONTENT_LENGTH_ERROR = -1;
                    // The length only sets the buffer's starting capacity, and the buffer grows as
                    // needed. An unknown length of -1 gives a capacity of 4096; a declared length
                    // of 500 gives 500.
                    int contentLength = expectedContentLenght <= CONTENT_LENGTH_ERROR ? 4 * 1024 : expectedContentLenght;

                    Reader reader = new InputStreamReader(inStream);
                    CharArrayBuffer buffer = new CharArrayBuffer(contentLength);
                    char[] tmp = new char[1024];
                    int l;
                    // read returns -1 only at end of stream; a read can return fewer than 1024
                    // chars, so only the first l are appended.
                    while ((l = reader.read(tmp)) != -1) {
                        buffer.append(tmp, 0, l);
                    }
                    result = buffer.toString();
                    break;
                }

                case NetworkDigestConnection.METHOD_DIGEST_PUT:
                case NetworkDigestConnection.METHOD_PUT:
                case NetworkDigestConnection.METHOD_DELETE:
                case NetworkDigestConnection.METHOD_DIGEST_GET:

                // The PUT, DELETE and DIGEST_GET cases fall through to here, so all of them share
                // the line-based reading.
                case NetworkDigestConnection.METHOD_GET: {
                    BufferedReader reader;
                    reader = new BufferedReader(new InputStreamReader(inStream));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // readLine strips the terminator, whether "\n", "\r" or "\r\n"; a single
                        // "\n" is put back after every line, the last one included.
                        sb.append(line + "\n");
                    }
                    result = sb.toString();
                    break;
                }
            }
        } finally {
            // Close the gzip wrapper as well as the underlying stream
            inStream.close();
            if (isGzipResponse) {
                tmpInStream.close();
            }
        }

        // Null only when the method code matched no case above.
        return result;
    }

    /**
     * Value for the User-Agent header that executeRequest adds to every request; it is read from
     * RRDeviceData on each call.
     */
    public static String getUserAgent() {
        return RRDeviceData.userAgent;
    }

    /**
     * Shortest form: a plain GET with no parameters, headers, gzip, cookie or JSON body.
     */
    public static NetworkConnectionResult execute(String url) throws IOException, URISyntaxException, RestClientException {
        return execute(url, NetworkDigestConnection.METHOD_GET);
    }

    /**
     * Sends with the chosen method code and no parameters.
     */
    public static NetworkConnectionResult execute(String url, int method) throws IOException, URISyntaxException, RestClientException {
        return execute(url, method, null);
    }

    /** Throws what the request throws: a failed connection, a bad URL, a status that is not a success. */
    public static NetworkConnectionResult execute(String url, int method,
                                                  java.util.Map<String, String> params) throws IOException, URISyntaxException, RestClientException {
        // Forwards with no extra headers.
        return execute(url, method, params, null);
    }

    /**
     * Execute a request and wait for the response.
     *
     * @param urn     The request URL.
     * @param method  The HTTP method to use, one of the METHOD_ constants.
     *                For example: NetworkDigestConnection.METHOD_POST.
     * @param params  The request parameters.
     * @param headers Additional request headers.
     * @return The response from the server.
     */
    public static NetworkConnectionResult execute(String urn, int method,
                                                  java.util.Map<String, String> params, ArrayList<Header> headers) {
        // This overload and the longer ones declare no checked exceptions, yet IOException and
        // URISyntaxException raised while sending still reach the caller, because executeRequest
        // rethrows them through sneakyThrow. Gzip is off here.
        return execute(urn, method, params, headers, false);
    }

    public static NetworkConnectionResult execute(String urn, int method,
                                                  java.util.Map<String, String> params, ArrayList<Header> headers, boolean enableGzip) {
        // Forwards with a null cookie header.
        return execute(urn, method, params, headers, enableGzip, null);
    }

    public static NetworkConnectionResult execute(String urn, int method,
                                                  java.util.Map<String, String> params, ArrayList<Header> headers,
                                                  boolean enableGzip, String cookieHeader) {
        // Forwards with a null JSON body.
        return execute(urn, method, params, headers, enableGzip, cookieHeader, null);
    }

    public static NetworkConnectionResult
    execute(String urn, int method, java.util.Map<String, String> params, ArrayList<Header> headers,
            boolean enableGzip, String cookieHeader, String jsonObject) {

        // Each top-level call starts with its own empty redirect history list.
        ArrayList<String> redirectsHistory = new ArrayList<String>();
        return executeRequest(
                urn, method, params, headers, enableGzip, cookieHeader, jsonObject, redirectsHistory);
    }

    /**
     * Does the work for every execute overload, in a fixed order: argument checks, client
     * creation, building the request for the method code, adding the shared headers, sending,
     * checking the status, reading the body, and closing the client in finally. Apart from the
     * logging flags, it reads no state shared with other calls: the client, the request, the auth
     * host and the context are all locals.
     */
    private static NetworkConnectionResult
    executeRequest(String urn, int method, java.util.Map<String, String> params, ArrayList<Header> headers,
                   boolean enableGzip, String cookieHeader, String jsonObject, ArrayList<String> redirectsHistory) {
        HttpRequestBase httpRequest;
        NetworkConnectionResult httpResponse = null;
        HttpHost authHost = null; // Digest authentication, per call
        HttpContext authContext = null; // Digest authentication, per call
        // Set by the four digest cases; it makes the body be read with EntityUtils instead of
        // readResponseBody, and it makes a 406 status throw.
        boolean digestMode = false;

        Log.d("NetworkDigest", "\n\n ============= START EXECUTING REQUEST ===========");

        // These checks run before the try block, so RequiredParameterException and
        // IllegalArgumentException reach the caller directly, skip the error log in the catch, and
        // leave no client to close.
        if (urn == null) {
            if (RRLog.active) { }
            throw new RequiredParameterException("Request URL has not been set");
        }

        if (RRLog.logEnabledAtLoad) { }

        if (method != METHOD_GET && method != METHOD_POST && method != METHOD_PUT && method != METHOD_DELETE && method != METHOD_DIGEST_GET && method != METHOD_DIGEST_POST && method != METHOD_DIGEST_PUT && method != METHOD_DIGEST_DELETE) {
            if (RRLog.active) { }
            throw new IllegalArgumentException(
                    "retrieveResponseFromService - Request method must be METHOD_GET, METHOD_POST, METHOD_PUT, METHOD_DELETE, METHOD_DIGEST_GET, METHOD_DIGEST_PUT, METHOD_DIGEST_POST  or  METHOD_DIGEST_DELETE");
        }

        if (RRLog.logEnabledAtLoad) { }

        if (RRLog.logEnabledAtLoad) { }

        if (RRLog.logEnabledAtLoad) { }

        // Redirect handling is turned off, so a 3xx response comes back as it is and, not being
        // 200, 201 or 202, ends in a RestClientException. A new client is built for each call and
        // closed in finally.
        CloseableHttpClient client = HttpClientBuilder.create().disableRedirectHandling().build();
        boolean traceEnabled = RRLog.logEnabledAtLoad;

        try {
            /**
             * Handle http methods like POST, PUT, DELETE, GET
             * Set up parameters and url to request
             */
            switch (method) {
                case METHOD_POST: {
                    // The URI constructor checks the raw URL; a malformed one throws
                    // URISyntaxException, which the catch below rethrows unchanged.
                    URI url = new URI(urn);
                    httpRequest = new HttpPost(url);

                    // Non-empty params win over jsonObject: the JSON body is used only when params
                    // is null or empty. Every entry, "usr" and "pwd" included, goes into the form
                    // body.
                    if (params != null && !params.isEmpty()) {
                        List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();

                        ArrayList<String> keyList = new ArrayList<String>(params.keySet());
                        String key;
                        for (int i = 0, n = keyList.size(); i < n; i++) {
                            key = keyList.get(i);
                            nvps.add(new BasicNameValuePair(key, params.get(key)));
                        }

                        for (int i = 0, n = nvps.size(); i < n; i++) {
                            BasicNameValuePair x = nvps.get(i);
                            // Only the log skips "pwd"; its value still goes into the form body
                            // below.
                            if (x.getName().equals("pwd")) {
                                continue;
                            }
                            Log.d("NetworkDigest", "retrieveResponseFromService: param :" + x.getName() + " => " + x.getValue());
                        }

                        // Set content type to x-www-form-urlencoded
                        httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
                        ((HttpPost) httpRequest).setEntity(
                                new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
                    } else {
                        // if params are not set, set JSON object in payload
                        if (jsonObject != null) {
                            // The JSON string becomes the body without a Content-Type header set
                            // here; any header from the caller is added later.
                            StringEntity str = new StringEntity(jsonObject);
                            ((HttpPost) httpRequest).setEntity(str);
                        }
                    }
                    break;
                }

                case METHOD_PUT: {
                    StringBuffer paramStr = new StringBuffer();
                    paramStr.append(urn);

                    if (params != null && !params.isEmpty()) {
                        paramStr.append("?");

                        ArrayList<String> keyList = new ArrayList<String>(params.keySet());
                        String key;
                        for (int i = 0, n = keyList.size(); i < n; i++) {
                            key = keyList.get(i);
                            if (key.equals("usr") || key.equals("pwd")) {
                                // credentials are never sent as query parameters
                                continue;
                            }
                            paramStr.append(URLEncoder.encode(key, "UTF-8"));
                            paramStr.append("=");
                            paramStr.append(URLEncoder.encode(params.get(key), "UTF-8"));
                            paramStr.append("&");
                        }
                    }

                    // The encoded keys and values are legal URI characters, so a
                    // URISyntaxException here comes from urn itself.
                    URI url = new URI(paramStr.toString());
                    Log.d("NetworkDigest", "retrieveResponseFromService: url :" + paramStr.toString());
                    // PUT sends no body; the parameters travel only in the query string.
                    httpRequest = new HttpPut(url);
                    break;
                }

                case METHOD_DELETE: {
                    // Same query-string building as PUT, ending in an HttpDelete with no body.
                    StringBuffer paramStr = new StringBuffer();
                    paramStr.append(urn);

                    if (params != null && !params.isEmpty()) {
                        paramStr.append("?");

                        ArrayList<String> keyList = new ArrayList<String>(params.keySet());
                        String key;
                        for (int i = 0, n = keyList.size(); i < n; i++) {
                            key = keyList.get(i);
                            if (key.equals("usr") || key.equals("pwd")) {
                                // credentials are never sent as query parameters
                                continue;
                            }
                            paramStr.append(URLEncoder.encode(key, "UTF-8"));
                            paramStr.append("=");
                            paramStr.append(URLEncoder.encode(params.get(key), "UTF-8"));
                            paramStr.append("&");
                        }
                    }

                    URI url = new URI(paramStr.toString());
                    Log.d("NetworkDigest", "retrieveResponseFromService: url :" + paramStr.toString());
                    httpRequest = new HttpDelete(url);
                    break;
                }

                case METHOD_DIGEST_GET:{
                    /* NEW GET DIGESTING METHOD*/
                final String Digest_USERNAME = "";
                final String Digest_PASSWORD = "";

                // Unlike plain GET, this case keeps "usr" and "pwd" as credentials instead of
                // dropping them, and every other entry goes into the query string as in GET. If a
                // key is absent, the matching constant above is used.
                String u = urn;

                String Final_Username = Digest_USERNAME;
                String Final_Password = Digest_PASSWORD;

                /* Compose all get parameters */
                StringBuffer paramStr = new StringBuffer();
                paramStr.append(urn);
                if (params != null && !params.isEmpty()) {
                    paramStr.append("?");
                    ArrayList<String> keyList = new ArrayList<String>(params.keySet());
                    String key;
                    for (int i = 0, n = keyList.size(); i < n; i++) {
                        key = keyList.get(i);
                        if (key.equals("usr")) {
                            Final_Username = params.get(key);
                        } else if (key.equals("pwd")) {
                            Final_Password = params.get(key);
                        } else {
                            paramStr.append(URLEncoder.encode(key, "UTF-8"));
                            paramStr.append("=");
                            paramStr.append(URLEncoder.encode(params.get(key), "UTF-8"));
                            paramStr.append("&");
                        }
                    }
                }
                /* Validates the composed URL */
                URI finalurl = new URI(paramStr.toString());
                Log.d("NetworkDigest", "retrieveResponseFromService: url :" + paramStr.toString());
                digestMode = true;
                // The same string is parsed twice: as a URI for the request and as a URL whose
                // host, port and protocol name the auth target. URL.getPort returns -1 when the
                // URL has no explicit port, and that -1 flows into both HttpHost and AuthScope.
                URL url_pars = new URL(paramStr.toString());

                /* AUTHORIZATION */
                authHost = new HttpHost(url_pars.getHost(), url_pars.getPort(), url_pars.getProtocol());
                AuthScope authScope = new AuthScope(url_pars.getHost(), url_pars.getPort());
                Credentials creds = new UsernamePasswordCredentials(Final_Username, Final_Password);
                CredentialsProvider credsProvider = new BasicCredentialsProvider();
                credsProvider.setCredentials(authScope, creds);

                authContext = new BasicHttpContext();
                authContext.setAttribute(ClientContext.CREDS_PROVIDER, credsProvider);
                // Built from the composed URL, so the query string above is part of the request
                // line.
                httpRequest = new HttpGet(finalurl);
                if (RRLog.sendEnabled) {RRLog.logTrace(TAG, "retrieveResponseFromService - GET DIGEST CREATED");}
                break;
                }
            // Same query-string building as PUT and DELETE, leaving "usr" and "pwd" out of the
            // URL.
            case METHOD_GET: {
                    StringBuffer paramStr = new StringBuffer();
                    paramStr.append(urn);

                    if (params != null && !params.isEmpty()) {
                        paramStr.append("?");

                        ArrayList<String> keyList = new ArrayList<String>(params.keySet());
                        String key;
                        for (int i = 0, n = keyList.size(); i < n; i++) {
                            key = keyList.get(i);
                            if (key.equals("usr") || key.equals("pwd")) {
                                // credentials are never sent as query parameters
                                continue;
                            }
                            paramStr.append(URLEncoder.encode(key, "UTF-8"));
                            paramStr.append("=");
                            paramStr.append(URLEncoder.encode(params.get(key), "UTF-8"));
                            paramStr.append("&");
                        }
                    }

                    URI url = new URI(paramStr.toString());
                    Log.d("NetworkDigest", "retrieveResponseFromService: url :" + paramStr.toString());
                    httpRequest = new HttpGet(url);
                    break;
                }


                case METHOD_DIGEST_POST: {
                    final String Digest_USERNAME = "";
                    final String Digest_PASSWORD = "";
                    // Credentials come from "usr" and "pwd"; the remaining entries form a UTF-8
                    // form body. If params holds only those two keys, the body is an empty form
                    // and the JSON body is not used, because the branch depends on params being
                    // non-empty, not on what is left after the credentials are taken out.
                    digestMode = true;

                    String Final_Username_post = Digest_USERNAME;
                    String Final_Password_post = Digest_PASSWORD;
                    String u = urn;
                    // A bad URL throws MalformedURLException, an IOException, which the catch
                    // rethrows; this case has no separate URI check as the plain cases do.
                    URL url_pars_post = new URL(u);
                    httpRequest = new HttpPost(urn);

                    if (params != null && !params.isEmpty()) {
                        List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();

                        ArrayList<String> keyList = new ArrayList<String>(params.keySet());
                        String key;
                        for (int i = 0, n = keyList.size(); i < n; i++) {
                            key = keyList.get(i);
                            if (key.equals("usr")) {
                                Final_Username_post = params.get(key);
                            } else if (key.equals("pwd")) {
                                Final_Password_post = params.get(key);
                            } else {
                                nvps.add(new BasicNameValuePair(key, params.get(key)));
                            }
                        }

                        for (int i = 0, n = nvps.size(); i < n; i++) {
                            BasicNameValuePair x = nvps.get(i);
                            Log.d("NetworkDigest", "retrieveResponseFromService: param :" + x.getName() + " => " + x.getValue());
                        }

                        // Set content type to x-www-form-urlencoded
                        httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
                        ((HttpPost) httpRequest).setEntity(
                                new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
                    } else {
                        // if params are not set, set JSON object in payload
                        if (jsonObject != null) {
                            // For a JSON body this case also asks for a JSON reply through the
                            // Accept header.
                            StringEntity str = new StringEntity(jsonObject);
                            ((HttpPost) httpRequest).setEntity(str);
                            ((HttpPost) httpRequest).setHeader("Accept", "application/json");
                        }
                    }
                    /* AUTHORIZATION */
                    /* Digest object with authorization header */
                    authHost = new HttpHost(url_pars_post.getHost(), url_pars_post.getPort(), url_pars_post.getProtocol());
                    AuthScope authScope = new AuthScope(url_pars_post.getHost(), url_pars_post.getPort());
                    Credentials creds = new UsernamePasswordCredentials(Final_Username_post, Final_Password_post);
                    CredentialsProvider credsProvider = new BasicCredentialsProvider();
                    credsProvider.setCredentials(authScope, creds);

                    authContext = new BasicHttpContext();
                    authContext.setAttribute(ClientContext.CREDS_PROVIDER, credsProvider);

                   break;
                }
                case METHOD_DIGEST_PUT: {
                   // Works like DIGEST_POST but with HttpPut: credentials from "usr" and "pwd",
                   // the other entries as a form body, or JSON with an Accept header when params
                   // is null or empty.
                   digestMode = true;
                   final String Digest_USERNAME = "";
                   final String Digest_PASSWORD = "";
                   String u = urn;

                   URL url_pars_put = new URL(u);
                   httpRequest = new HttpPut(u);

                   String Final_Username_put = Digest_USERNAME;
                   String Final_Password_put = Digest_PASSWORD;

                   if (params != null && !params.isEmpty()) {
                       List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
                       ArrayList<String> keyList = new ArrayList<String>(params.keySet());
                       String key;
                       for (int i = 0, n = keyList.size(); i < n; i++) {
                           key = keyList.get(i);
                           if (key.equals("usr")) {
                               Final_Username_put = params.get(key);
                           } else if (key.equals("pwd")) {
                               Final_Password_put = params.get(key);
                           } else {
                               nvps.add(new BasicNameValuePair(key, params.get(key)));
                           }
                       }
                       for (int i = 0, n = nvps.size(); i < n; i++) {
                           BasicNameValuePair x = nvps.get(i);
                           Log.d("NetworkDigest", "retrieveResponseFromService: param :" + x.getName() + " => " + x.getValue());
                       }
                       ((HttpPut) httpRequest).setHeader("Content-Type", "application/x-www-form-urlencoded");
                       ((HttpPut) httpRequest).setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
                   } else {
                       // if params are not set, set JSON object in payload
                       if (jsonObject != null) {
                           StringEntity str = new StringEntity(jsonObject);
                           ((HttpPut) httpRequest).setEntity(str);
                           ((HttpPut) httpRequest).setHeader("Accept", "application/json");
                       }
                   }
                   /* AUTHORIZATION */
                   authHost = new HttpHost(url_pars_put.getHost(), url_pars_put.getPort(), url_pars_put.getProtocol());
                   AuthScope authScope = new AuthScope(url_pars_put.getHost(), url_pars_put.getPort());
                   Credentials creds = new UsernamePasswordCredentials(Final_Username_put, Final_Password_put);
                   CredentialsProvider credsProvider = new BasicCredentialsProvider();
                   credsProvider.setCredentials(authScope, creds);

                   authContext = new BasicHttpContext();
                   authContext.setAttribute(ClientContext.CREDS_PROVIDER, credsProvider);

                    if (RRLog.sendEnabled) {
                        RRLog.logTrace(TAG, "retrieveResponseFromService - PUT DIGEST CREATED");
                    }
                    break;
                }
                case METHOD_DIGEST_DELETE:{
                    // Credentials come from "usr" and "pwd" as in the other digest cases. The
                    // remaining entries are collected only for the trace log; the request goes to
                    // the bare urn with no query string and no body.
                    digestMode = true;
                    final String Digest_USERNAME = "";
                    final String Digest_PASSWORD = "";
                    String u = urn;
                    URL url_pars_delete = new URL(u);

                    /* Delete */
                    HttpDelete delete = new HttpDelete(urn);

                    String Final_Username_delete = Digest_USERNAME;
                    String Final_Password_delete = Digest_PASSWORD;

                    if (params != null && !params.isEmpty()) {
                        List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();

                        ArrayList<String> keyList = new ArrayList<String>(params.keySet());
                        String key;
                        for (int i = 0, n = keyList.size(); i < n; i++) {
                            key = keyList.get(i);
                            if (key.equals("usr")) {
                                Final_Username_delete = params.get(key);
                            } else if (key.equals("pwd")) {
                                Final_Password_delete = params.get(key);
                            } else {
                                nvps.add(new BasicNameValuePair(key, params.get(key)));
                            }
                        }
                        if (RRLog.sendEnabled) {
                            for (int i = 0, n = nvps.size(); i < n; i++) {
                                BasicNameValuePair x = nvps.get(i);
                                RRLog.logTrace(TAG, "- " + x.getName() + " => " + x.getValue());
                            }
                        }
                    }
                        /* AUTHORIZATION */
                        authHost = new HttpHost(url_pars_delete.getHost(), url_pars_delete.getPort(), url_pars_delete.getProtocol());

                        AuthScope authScope = new AuthScope(url_pars_delete.getHost(), url_pars_delete.getPort());
                        Credentials creds = new UsernamePasswordCredentials(Final_Username_delete, Final_Password_delete);
                        CredentialsProvider credsProvider = new BasicCredentialsProvider();
                        credsProvider.setCredentials(authScope, creds);

                        authContext = new BasicHttpContext();
                        authContext.setAttribute(ClientContext.CREDS_PROVIDER, credsProvider);

                    httpRequest = delete;
                    break;
                }
                default: {
                    if (RRLog.active) { }
                    Log.d("NetworkDigest", "retrieveResponseFromService: IllegalArgumentException");
                    throw new IllegalArgumentException(
                            "retrieveResponseFromService - Request method must be METHOD_GET, METHOD_POST, METHOD_PUT or METHOD_DELETE");
                }
            }

            /**
             * Handle gzip headers
             */
            if (enableGzip) AndroidHttpClient.modifyRequestToAcceptGzipResponse(httpRequest);

            // Optional: Set headers sent to the server
            if (headers != null && !headers.isEmpty()) {
                // Caller headers are added, not set, so a header with the same name as one set
                // above, such as Content-Type or Accept, is sent beside it rather than in its
                // place.
                for (int i = 0, n = headers.size(); i < n; i++) {
                    httpRequest.addHeader(headers.get(i));
                }
            }

            /**
             * Report user agent for this mobile ticket application
             */
            httpRequest.addHeader(new Header() {
                @Override
                public String getName() {
                    return HTTP.USER_AGENT;
                }

                @Override
                public String getValue() {
                    // Calls getUserAgent each time it is asked, not once when the header object is
                    // built.
                    return getUserAgent();
                }

                @Override
                public HeaderElement[] getElements() {
                    // The value is given only as a plain string; no parsed header elements are
                    // offered.
                    return new HeaderElement[0];
                }

            });

            /**
             * Perform the request
             *
             */
            if (RRLog.logEnabledAtLoad)
                RRLog.logDebug(TAG, "retrieveResponseFromService - Executing the request " + httpRequest);
            HttpResponse response;

            // The digest codes send with authHost and authContext, which only their cases set; the
            // plain codes use the client's default context.
            if (method == METHOD_DIGEST_GET || method == METHOD_DIGEST_POST || method == METHOD_DIGEST_PUT || method == METHOD_DIGEST_DELETE) {
                Log.d("NetworkDigest", "retrieveResponseFromService: client.execute");
                response = client.execute(authHost, httpRequest, authContext);
            } else {
                response = client.execute(httpRequest);
            }

            StatusLine status = response.getStatusLine();
            int statusCode = status.getStatusCode();

            String reasonPhrase = status.getReasonPhrase();
            Log.d("NetworkDigest", "retrieveResponseFromService status: " + reasonPhrase + ", statuscode " + statusCode);

            // Only 200, 201 and 202 count as success; 204 and every 3xx go to the error path.
            if (statusCode == 200 || statusCode == 201 || statusCode == 202) {
                // Request succeeded
            } else {
                if (RRLog.active)
                    RRLog.logError(TAG, "retrieveResponseFromService - Invalid " +
                            "response from server : " + status.toString());

                // A 406 throws only in digest mode; outside it, the flow falls through and the
                // body is read and returned like a success, so a caller can get a result whose
                // statusCode is 406.
                if (statusCode == 406) {
                    // if mode is digest, new messageCode is appended to exception
                    if (digestMode) {
                        String newMessageCode = EntityUtils.toString(response.getEntity());
                        if (RRLog.sendEnabled) Log.i(TAG, "retrieveResponseFromService - New messgeCode : " + newMessageCode);
                        throw new RestClientException(reasonPhrase, statusCode, newMessageCode);
                    }
                }
                else {
                    // Every other status throws with the body text; for example, a 404 with body
                    // "missing" becomes RestClientException(reasonPhrase, 404, "missing").
                    String newMessageCode = EntityUtils.toString(response.getEntity());
                    Log.d("NetworkDigest", "retrieveResponseFromService RestClientException: " + newMessageCode);
                    throw new RestClientException(reasonPhrase, statusCode, newMessageCode);
                }
            }

            /**
             * Acquire the message entity
             *
             */
            HttpEntity entity = response.getEntity();
            // Content-Encoding matters only in non-digest mode, where a value equal to "gzip" in
            // any letter case makes readResponseBody unwrap the stream.
            Header contentEncoding = response.getFirstHeader("Content-Encoding");
            if (entity != null) {
                String body;
                if (digestMode) {
                    // Digest responses are read in one go with EntityUtils, so readResponseBody
                    // and its gzip handling are not used.
                    body = EntityUtils.toString(response.getEntity());
                    Log.d("NetworkDigest", "retrieveResponseFromService result: " + body);
                } else {
                    InputStream tmpInStream = entity.getContent();
                    // getContentLength returns a long that is cast to int here; -1 means unknown
                    // and makes readResponseBody start with a 4 KB buffer for the POST codes.
                    body = NetworkDigestConnection.readResponseBody(
                            tmpInStream,
                            contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"),
                            method,
                            (int) entity.getContentLength());
                    Log.d("NetworkDigest", "retrieveResponseFromService result: " + body);
                }

                /**
                 * Return value from request.
                 */
                httpResponse = new NetworkConnectionResult(response.getAllHeaders(), body, statusCode, reasonPhrase);


            } else {
                // A success status with no entity is still an error; the RestClientException
                // thrown here goes through the catch below and is rethrown as it is.
                Log.d("NetworkDigest", "ERROR retrieveResponseFromService: Not found: "+statusCode);
                throw new RestClientException("Not Found  : ", statusCode);

            }

        } catch (Exception e) {
            // Every exception from the try, checked or not, is logged with its stack trace and
            // rethrown unchanged; sneakyThrow lets checked exceptions leave a method that declares
            // none.
            Log.d("NetworkDigest", "ERROR retrieveResponseFromService: " + e.getMessage() + "\n" + Log.getStackTraceString(e));
            throw NetworkDigestConnection.<RuntimeException>sneakyThrow(e);
        } finally {
            try {
                // Runs on success and on failure alike; a failure to close is only logged, so it
                // cannot replace the result or an exception already on its way out.
                client.close();
            } catch (IOException e) {
                Log.d("NetworkDigest", "retrieveResponseFromService: client close failed: " + e.getMessage());
            }
            if (RRDeviceData.shouldReleaseClient()) {
                // Clears only the local variable; the client was already closed just above.
                client = null;
            }
            Log.d("NetworkDigest", "\n\n ============= END EXECUTING REQUEST =========== \n\n");
        }

        // A normal return always carries a result, because every path that leaves httpResponse
        // null throws first.
        return httpResponse;
    }

    /**
     * Rethrows the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast to T is unchecked and erased, so the throwable is thrown as it is, checked or
        // not. The RuntimeException return type exists only so callers can write "throw
        // sneakyThrow(e)" and the compiler treats that branch as ending.
        throw (T) throwable;
    }

}
