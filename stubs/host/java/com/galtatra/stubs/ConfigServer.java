// Stands in for the remote-config service at https://appservices.config-host.example/appconfig/
// (api/config/v2/appId/{appId}/appVersion/{version}/releaseType/{releaseType}), answering from the
// data file.
package com.galtatra.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigServer {

    private static final String DATA_FILE = "stubs/host/config-data.json";
    static final String HOST = "appservices.config-host.example";

    // The version is put into the URL as given, so "N/A" spans two segments.
    private static final Pattern CONFIG_PATH = Pattern.compile(
            "/appconfig/api/config/v2/appId/([^/]+)/appVersion/(.+)/releaseType/([^/]+)");

    /** appId, then release type, to the config object to answer. */
    private final JsonObject configs;

    ConfigServer() throws IOException {
        configs = StubServers.loadJson(DATA_FILE);
    }

    /** Binds appservices.config-host.example:443 and starts serving. */
    void start() throws IOException {
        StubServers.start(HOST, this::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Matcher matcher = CONFIG_PATH.matcher(exchange.getRequestURI().getPath());
        if (!matcher.matches()) {
            StubServers.sendError(exchange, 404, "no such endpoint");
            return;
        }
        String appId = matcher.group(1);
        String releaseType = matcher.group(3);
        JsonElement app = configs.get(appId);
        if (app == null || !app.isJsonObject()) {
            StubServers.sendError(exchange, 404, "unknown appId " + appId);
            return;
        }
        JsonElement config = app.getAsJsonObject().get(releaseType);
        if (config == null) {
            StubServers.sendError(exchange, 404, "unknown releaseType " + releaseType + " for appId " + appId);
            return;
        }
        StubServers.sendJson(exchange, 200, config);
    }
}
