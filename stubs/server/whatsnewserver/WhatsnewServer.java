// Stands in for the app's web API server: a stand-in for tests and manual runs, all state kept in memory.
package whatsnewserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Entry point of the stand-in server. Run it with {@code java whatsnewserver.WhatsnewServer [port]}, or call
 * {@link #start(int)} from tests. The static helpers let tests read what the real server would have sent elsewhere
 * (mails, push handles, the remote log); they use only String/int/boolean so they can be called by reflection.
 */
public final class WhatsnewServer {
    private static final Api API = new Api();
    private static HttpServer server;
    private static String baseUrl;

    private WhatsnewServer() {
    }

    /** Port from args[0], else the system property whatsnew.server.port, else 8080; serves until killed. */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0].trim()) : Integer.getInteger("whatsnew.server.port", 8080);
        start(port);
        Thread.currentThread().join(); // the server threads are daemons: keep the JVM alive
    }

    /**
     * Starts the server on the loopback address once per JVM (port 0 picks a free one) and returns its base URL,
     * e.g. "http://localhost:8080/". A later call returns the running server's base URL whatever the port.
     */
    public static synchronized String start(int port) {
        if (server != null) {
            return baseUrl;
        }
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
            s.createContext("/", WhatsnewServer::exchange);
            ExecutorService pool = Executors.newFixedThreadPool(16, r -> {
                Thread t = new Thread(r, "whatsnew-server");
                t.setDaemon(true);
                return t;
            });
            s.setExecutor(pool);
            // The dispatcher thread takes the daemon flag of the thread that starts it: never keep a test JVM alive.
            Thread starter = new Thread(s::start, "whatsnew-server-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
            baseUrl = "http://localhost:" + s.getAddress().getPort() + "/";
            API.setBaseUrl(baseUrl);
            System.out.println("What's new stand-in server serving " + baseUrl);
            return baseUrl;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /** The last mail text "sent" to that address (case-insensitive), with its link; null when none. */
    public static String lastMail(String email) {
        return API.lastMail(email);
    }

    /** The push handles registered by the user with that e-mail, one per line; null when none. */
    public static String pushHandle(String email) {
        return API.pushHandle(email);
    }

    /** Whether the access token is known and not expired (false after logout). */
    public static boolean tokenValid(String token) {
        return API.tokenValid(token);
    }

    /** The lines posted to the log collector (POST /log), oldest first, joined by '\n'; "" when none. */
    public static String logs() {
        return API.logs();
    }

    private static void exchange(HttpExchange ex) throws IOException {
        Http.Res res;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            path = path == null ? "" : path.replaceAll("^/+|/+$", "");
            Http.Req req = new Http.Req(ex.getRequestMethod().toUpperCase(Locale.ROOT), path,
                    ex.getRequestURI().getRawQuery(), body, ex.getRequestHeaders().getFirst("Authorization"),
                    ex.getRequestHeaders().getFirst("Content-Type"));
            res = API.handle(req);
        } catch (Http.Fail f) {
            res = f.res;
        } catch (IllegalArgumentException e) { // a malformed %-escape in the query or form
            res = Http.Fail.message(400, "The request is invalid.").res;
        } catch (Exception e) {
            e.printStackTrace();
            res = Http.Fail.message(500, "An error has occurred.").res;
        }
        ex.getResponseHeaders().set("Content-Type", res.type);
        ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(res.body);
        }
    }
}
