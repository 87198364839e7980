/*
 * Replacement of the remote services the app calls (Twitter API, Facebook Graph, URL shorteners,
 * TwitLonger, photo and video hosts, Hootsuite): one HTTP server on 127.0.0.1, started in-process
 * by the tests and the start. Requests arrive as /<real host>/<real path>, because
 * BaseServiceManager.serviceUrl() rewrites every remote URL onto the address set in the system
 * property "veldalin.services"; the first path segment picks the replacement of that host.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import stubs.facebook.GraphReplacement;
import stubs.twitter.TwitterReplacement;
import stubs.web.WebReplacements;

public final class Replacements {

    public static final String SERVICES_PROPERTY = "veldalin.services";

    private static HttpServer server;
    private static String baseUrl;
    private static final Map<String, HttpHandler> HOSTS = new HashMap<String, HttpHandler>();

    public static TwitterReplacement twitter;
    public static GraphReplacement facebook;
    public static WebReplacements web;

    private Replacements() {
    }

    /** Starts the server once per JVM, seeds every replacement afresh, and points the app at it. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    dispatch(exchange);
                }
            });
            server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            server.start();
            baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        HOSTS.clear();
        twitter = new TwitterReplacement(baseUrl);
        facebook = new GraphReplacement(baseUrl);
        web = new WebReplacements(baseUrl);
        for (String host : TwitterReplacement.HOSTS) {
            HOSTS.put(host, twitter);
        }
        for (String host : GraphReplacement.HOSTS) {
            HOSTS.put(host, facebook);
        }
        for (String host : WebReplacements.HOSTS) {
            HOSTS.put(host, web);
        }
        System.setProperty(SERVICES_PROPERTY, baseUrl);
        return baseUrl;
    }

    public static String baseUrl() {
        return baseUrl;
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getRawPath();
        final int end = path.indexOf('/', 1);
        final String host = end < 0 ? path.substring(1) : path.substring(1, end);
        final HttpHandler handler;
        // A test that holds this lock holds every request until it lets go.
        synchronized (Replacements.class) {
            handler = HOSTS.get(host);
        }
        try {
            if (handler == null) {
                Http.send(exchange, 404, "text/plain", "no replacement for host " + host);
            } else {
                handler.handle(exchange);
            }
        } catch (RuntimeException e) {
            Http.send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }
}
