/*
 * Stand-in for the ticket server the app talks to (catalogue, users, tickets, cards, information,
 * vehicle positions), written from the app's callers. It runs in the app's JVM on the JDK's HTTP
 * server, on a free loopback port, one instance per JVM: shared() starts it and sets the system
 * property mobileticket.base_url that WebServiceConfig reads. User calls are checked with HTTP
 * Digest (MD5, qop=auth); an app older than the minimum version gets 301 "update needed"; errors are
 * the status codes and words the app maps. Payments and card registrations go to Billing, which
 * answers unpaid.
 */
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TicketServer {
    private static final String REALM = "mobileticket";
    private static final Pattern PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");
    private static final Pattern APP_VERSION = Pattern.compile("^[a-z]\\w*(\\.\\w+)+/(\\d+(\\.\\d+)*)");
    private static TicketServer shared;

    private final HttpServer http;
    private final String baseUrl;
    private final Catalogue catalogue = Catalogue.load();
    private final KeyPair signingKey;
    private final Set<String> nonces = new HashSet<String>();
    private Users users;
    private Tickets tickets;
    private Billing billing;
    private String minimumAppVersion;
    /** The user of the last signed call: the fee list, which is not signed, is priced for this user. */
    private Users.User signedIn;
    /** The next call for this resource is answered with a body that is not JSON. */
    private String brokenResource;

    /** The JVM's server, started on first use; it points mobileticket.base_url at itself. */
    public static synchronized TicketServer shared() {
        if (shared == null) {
            try {
                shared = new TicketServer();
            } catch (IOException e) {
                throw new IllegalStateException("stand-in ticket server did not start", e);
            }
            System.setProperty("mobileticket.base_url", shared.baseUrl);
        }
        return shared;
    }

    private TicketServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        http.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable task) {
                Thread thread = new Thread(task, "standin-ticket-server");
                thread.setDaemon(true);
                return thread;
            }
        }));
        // The server's dispatcher thread takes the daemon state of the thread that starts it, and
        // a daemon one lets the JVM end when the program does.
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                http.start();
            }
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            signingKey = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        reset();
    }

    /** Forgets users, tickets, texts and card sessions; billing unpaid again, no minimum version. */
    public synchronized void reset() {
        users = new Users(catalogue);
        tickets = new Tickets(catalogue, signingKey);
        billing = Billing.UNPAID;
        minimumAppVersion = "";
        signedIn = null;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /** The PIN last texted to this phone (registration or PIN reset), or null. */
    public synchronized String getSmsPin(String phone) {
        return users.lastPin(phone);
    }

    public synchronized void setBilling(Billing billing) {
        this.billing = billing;
    }

    /** Apps whose User-Agent names an older version get 301 "update needed"; "" lets every app in. */
    public synchronized void setMinimumAppVersion(String version) {
        minimumAppVersion = version;
    }

    /** The next call for this resource (e.g. "product") gets 200 with an HTML page, not JSON. */
    public synchronized void breakNextReply(String resource) {
        brokenResource = resource;
    }

    /** A reply: status, body, its content type and extra headers. */
    static final class Reply {
        final int status;
        final String body;
        final String type;
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        Reply(int status, String body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }

        static Reply json(int status, JsonElement body) {
            return new Reply(status, body.toString(), "application/json; charset=utf-8");
        }

        /** A JSON string, the form of the words the app maps (e.g. "Existing user"). */
        static Reply word(int status, String word) {
            return json(status, new JsonPrimitive(word));
        }
    }

    /** Ends a call with an error reply. */
    static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final Reply reply;

        Failure(int status, String word) {
            super(word);
            reply = Reply.word(status, word);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            synchronized (this) {
                reply = route(exchange, params(exchange));
            }
        } catch (Failure failure) {
            reply = failure.reply;
        } catch (RuntimeException e) {
            reply = Reply.word(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply.status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private Reply route(HttpExchange exchange, Map<String, String> params) throws IOException {
        if (tooOld(exchange.getRequestHeaders().getFirst("User-Agent"))) {
            return Reply.word(301, "update needed");
        }
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getRawPath().substring(1).split("/");
        String resource = path[0];
        if (resource.equals(brokenResource)) {
            brokenResource = null;
            return new Reply(200, "<html></html>", "text/html");
        }
        if (resource.equals("zone")) {
            return catalogue.zones();
        } else if (resource.equals("bus_stop")) {
            return path.length > 2 ? catalogue.routeStops(Integer.parseInt(path[2])) : catalogue.stops();
        } else if (resource.equals("product")) {
            return catalogue.products();
        } else if (resource.equals("line") && path.length > 2) {
            return catalogue.lines(Integer.parseInt(path[2]));
        } else if (resource.equals("fee")) {
            return catalogue.fees(params, signedIn == null ? "" : signedIn.payment);
        } else if (resource.equals("county")) {
            return catalogue.counties();
        } else if (resource.equals("information")) {
            return catalogue.information();
        } else if (resource.equals("vehicles")) {
            return catalogue.vehicles();
        } else if (resource.equals("timetable")) {
            return catalogue.timetable();
        } else if (resource.equals("user") && method.equals("POST")) {
            return params.containsKey("email") ? users.register(params) : users.resetPin(params);
        } else if (resource.equals("user") && method.equals("GET")) {
            return users.get(login(exchange));
        } else if (resource.equals("user") && method.equals("PUT")) {
            return users.update(login(exchange), params);
        } else if (resource.equals("ticket") && path.length > 2 && path[1].equals("id")) {
            return tickets.activate(login(exchange), Integer.parseInt(path[2]), params);
        } else if (resource.equals("ticket") && path.length > 4 && path[1].equals("device_hash")) {
            return tickets.list(login(exchange), path[2], decodeTwice(path[4]).replace("%2f", "/"));
        } else if (resource.equals("ticket") && method.equals("POST")) {
            return tickets.buy(login(exchange), params, billing);
        } else if (resource.equals("card") && path.length > 2 && path[1].equals("callback")) {
            return users.finishCard(login(exchange), path[2], billing);
        } else if (resource.equals("card") && method.equals("DELETE")) {
            return users.deleteCard(login(exchange));
        } else if (resource.equals("card")) {
            return users.startCard(login(exchange), baseUrl + "card/callback/");
        }
        return Reply.word(404, "Not found");
    }

    /** Whether the User-Agent names the app (package/version) at a version below the minimum. */
    private boolean tooOld(String userAgent) {
        Matcher version = APP_VERSION.matcher(userAgent == null ? "" : userAgent);
        if (minimumAppVersion.isEmpty() || !version.find()) return false;
        String[] have = version.group(2).split("\\."), need = minimumAppVersion.split("\\.");
        for (int i = 0; i < need.length; i++) {
            int part = i < have.length ? Integer.parseInt(have[i]) : 0, minimum = Integer.parseInt(need[i]);
            if (part != minimum) return part < minimum;
        }
        return false;
    }

    /**
     * The user of an HTTP Digest answer (MD5, qop=auth) to this server's challenge; any other
     * request gets 401 with a new challenge.
     */
    private Users.User login(HttpExchange exchange) {
        String answer = exchange.getRequestHeaders().getFirst("Authorization");
        String word = "Authentication failed. Not a valid responce.";
        if (answer != null && answer.startsWith("Digest ")) {
            Map<String, String> digest = new HashMap<String, String>();
            Matcher param = PARAM.matcher(answer.substring(7));
            while (param.find()) {
                digest.put(param.group(1), param.group(2) != null ? param.group(2) : param.group(3));
            }
            Users.User user = users.find(digest.get("username"));
            if (user == null) {
                word = "Authentication failed. No match on user: " + digest.get("username");
            } else if (nonces.contains(digest.get("nonce"))) {
                String ha1 = md5(digest.get("username") + ":" + REALM + ":" + user.password);
                String ha2 = md5(exchange.getRequestMethod() + ":" + digest.get("uri"));
                String expected = md5(ha1 + ":" + digest.get("nonce") + ":" + digest.get("nc") + ":" + digest.get("cnonce") + ":" + digest.get("qop") + ":" + ha2);
                if (expected.equals(digest.get("response"))) return signedIn = user;
            }
        }
        String nonce = Crypto.randomHex(16);
        nonces.add(nonce);
        Failure challenge = new Failure(401, word);
        challenge.reply.headers.put("WWW-Authenticate", "Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\"" + nonce + "\", algorithm=MD5");
        throw challenge;
    }

    private static String md5(String text) {
        return Crypto.hex(Crypto.digest("MD5", text));
    }

    /** The query's and the url-encoded form body's parameters. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        String query = exchange.getRequestURI().getRawQuery();
        for (String text : new String[]{query, body.toString("UTF-8")}) {
            if (text == null) continue;
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        return params;
    }

    private static String decode(String text) throws UnsupportedEncodingException {
        return URLDecoder.decode(text, "UTF-8");
    }

    /** The ticket list's path segments are URL-encoded twice by the app. */
    private static String decodeTwice(String text) throws UnsupportedEncodingException {
        return decode(decode(text));
    }
}
