// Stand-in for the Supernova donor registry, the billing service that
// SupernovaSubscriptionVerifier calls. That service can't be reached here.
// It is a plain HTTP server on loopback. It serves only
//   GET /check/{url-encoded e-mail}?product=hydrapocket
// and always answers unpaid: 200 {"active": false, "product": "hydrapocket"}.
// Nothing here can make it answer paid. Tests that need a paid answer use their own server.
package com.jalrofen.hydrapocket.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public final class SupernovaRegistryStandIn {
    private static final String PRODUCT = "hydrapocket";
    private static final String CHECK_PREFIX = "/check/";
    private static final String UNPAID_JSON = "{\"active\": false, \"product\": \"" + PRODUCT + "\"}";

    private final HttpServer server;

    private SupernovaRegistryStandIn(HttpServer server) {
        this.server = server;
    }

    /** Starts on any free loopback port. */
    public static SupernovaRegistryStandIn start() throws IOException {
        return start(0);
    }

    /** Starts on the given loopback port. Port 0 means any free port. */
    public static SupernovaRegistryStandIn start(int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", SupernovaRegistryStandIn::handle);
        server.start();
        return new SupernovaRegistryStandIn(server);
    }

    /** For example "http://127.0.0.1:PORT". */
    public String baseUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            drain(exchange.getRequestBody());
            String path = exchange.getRequestURI().getRawPath();
            String email = path != null && path.startsWith(CHECK_PREFIX)
                    ? path.substring(CHECK_PREFIX.length()) : "";
            if (email.isEmpty() || email.contains("/")) {
                send(exchange, 404, "text/plain; charset=utf-8", "Not Found");
                return;
            }
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Allow", "GET");
                send(exchange, 405, "text/plain; charset=utf-8", "Method Not Allowed");
                return;
            }
            if (!PRODUCT.equals(queryParam(exchange.getRequestURI().getRawQuery(), "product"))) {
                send(exchange, 400, "text/plain; charset=utf-8", "Bad Request: product must be " + PRODUCT);
                return;
            }
            // Every e-mail, whatever its value, is answered as unpaid.
            send(exchange, 200, "application/json", UNPAID_JSON);
        }
    }

    /** The decoded value of the first `name` in a raw query, or null. */
    private static String queryParam(String rawQuery, String name) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (name.equals(URLDecoder.decode(key, StandardCharsets.UTF_8))) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : bytes.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static void drain(InputStream in) throws IOException {
        byte[] buffer = new byte[1024];
        while (in.read(buffer) != -1) {
            // discard
        }
    }

    /** Usage: SupernovaRegistryStandIn [port]. Port 0 (the default) picks a free port. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        SupernovaRegistryStandIn standIn = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
        System.out.println(standIn.baseUrl());
        // The server's own non-daemon thread keeps the process running.
    }
}
