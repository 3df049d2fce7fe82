// Shared helpers for the HTTPS stand-ins of the app's servers (BackendServer for backend.example,
// ConfigServer for appservices.config-host.example); main() runs both for trying the app by hand.
package com.galtatra.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServers {

    /** System property naming the PKCS12 keystore with the servers' key and certificate. */
    static final String KEYSTORE_PROPERTY = "stub.keystore";

    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();
    private static final int PORT = 443;
    private static final Gson GSON = new Gson();

    private StubServers() {
    }

    /**
     * Binds an HTTPS server to the address that host resolves to (see jdk.net.hosts.file), port
     * 443, with handler for every path, serves requests on a thread pool and starts it.
     */
    static void start(String host, HttpHandler handler) throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(host), PORT);
        HttpsServer server = HttpsServer.create(address, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private static SSLContext sslContext() throws IOException {
        String keystore = System.getProperty(KEYSTORE_PROPERTY);
        if (keystore == null) {
            throw new IllegalStateException("System property " + KEYSTORE_PROPERTY + " is not set");
        }
        try (InputStream in = Files.newInputStream(Paths.get(keystore))) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, KEYSTORE_PASSWORD);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, KEYSTORE_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot use keystore " + keystore, e);
        }
    }

    /** Reads a JSON file whose top level is an object. */
    static JsonObject loadJson(String file) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /**
     * Parses a raw (still encoded) query such as "a=1&b=&" into decoded names and values. Empty
     * parts are skipped, a part without "=" gets the value "", a null query gives an empty map.
     * Throws IllegalArgumentException on a malformed %-escape.
     */
    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new LinkedHashMap<>();
        if (rawQuery == null) {
            return params;
        }
        for (String part : rawQuery.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int equals = part.indexOf('=');
            String name = equals < 0 ? part : part.substring(0, equals);
            String value = equals < 0 ? "" : part.substring(equals + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    /** Answers with status and body as JSON (Gson), then ends the exchange. */
    static void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Answers with status and {"error": message}. */
    static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        sendJson(exchange, status, body);
    }

    /**
     * Starts both stand-ins with their default data files and keeps running. Needs
     * -Djdk.net.hosts.file=stubs/host/hosts and -Dstub.keystore=... (and the right to bind 443).
     */
    public static void main(String[] args) throws Exception {
        new BackendServer().start();
        new ConfigServer().start();
        System.out.println("BackendServer: https://" + BackendServer.HOST + "/api/ on " + InetAddress.getByName(BackendServer.HOST));
        System.out.println("ConfigServer:  https://" + ConfigServer.HOST + "/appconfig/ on " + InetAddress.getByName(ConfigServer.HOST));
        System.out.println("Running; stop with Ctrl-C.");
        Thread.currentThread().join();
    }
}
