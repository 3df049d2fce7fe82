// Stands in for the teacher/registration backend at https://backend.example/api/ (register.php,
// index.php, debug-iap.php), answering from the data file and what it has seen so far.
package com.galtatra.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class BackendServer {

    private static final String DATA_FILE = "stubs/host/backend-data.json";
    static final String HOST = "backend.example";

    private static final String ACCESS = "access";
    private static final String NO_ACCESS = "no_access";

    private final JsonObject onboarding;
    private final JsonArray dynamicCards;
    private final JsonArray teachers;

    private final AtomicInteger lastDeviceId = new AtomicInteger();
    private final AtomicInteger reports = new AtomicInteger();

    BackendServer() throws IOException {
        JsonObject data = StubServers.loadJson(DATA_FILE);
        onboarding = data.getAsJsonObject("onboarding");
        dynamicCards = data.getAsJsonArray("dynamicCards");
        teachers = data.getAsJsonArray("teachers");
    }

    /** Binds backend.example:443 and starts serving. */
    void start() throws IOException {
        StubServers.start(HOST, this::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServers.parseQuery(exchange.getRequestURI().getRawQuery());
        switch (exchange.getRequestURI().getPath()) {
            case "/api/register.php":
                StubServers.sendJson(exchange, 200, register());
                break;
            case "/api/index.php":
                StubServers.sendJson(exchange, 200, validate(query.get("id"), query.get("sub")));
                break;
            case "/api/debug-iap.php":
                StubServers.sendJson(exchange, 200, record(query));
                break;
            default:
                StubServers.sendError(exchange, 404, "no such endpoint");
        }
    }

    private JsonObject register() {
        String id;
        do {
            id = String.valueOf(lastDeviceId.incrementAndGet());
        } while (isTeacherId(id));
        String sub = UUID.randomUUID().toString();

        JsonObject answer = new JsonObject();
        answer.addProperty("id", id);
        answer.addProperty("sub", sub);
        answer.addProperty("status", NO_ACCESS);
        addOnboardingAndCards(answer);
        return answer;
    }

    private JsonObject validate(String id, String sub) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", hasAccess(id, sub) ? ACCESS : NO_ACCESS);
        addOnboardingAndCards(answer);
        return answer;
    }

    /** Writes the report to the server's log. */
    private JsonObject record(Map<String, String> query) {
        System.out.println("debug-iap report: " + query);
        JsonObject answer = new JsonObject();
        answer.addProperty("recorded", reports.incrementAndGet());
        return answer;
    }

    /** True only if id and sub, both given, match a teacher account of the data with access. */
    private boolean hasAccess(String id, String sub) {
        if (id == null || id.isEmpty() || sub == null || sub.isEmpty()) {
            return false;
        }
        for (JsonElement element : teachers) {
            JsonObject teacher = element.getAsJsonObject();
            if (id.equals(teacher.get("id").getAsString())
                    && sub.equals(teacher.get("sub").getAsString())
                    && teacher.get("access").getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    private boolean isTeacherId(String id) {
        for (JsonElement element : teachers) {
            if (id.equals(element.getAsJsonObject().get("id").getAsString())) {
                return true;
            }
        }
        return false;
    }

    private void addOnboardingAndCards(JsonObject answer) {
        for (Map.Entry<String, JsonElement> entry : onboarding.entrySet()) {
            answer.add(entry.getKey(), entry.getValue());
        }
        answer.add("dynamicCards", dynamicCards);
    }
}
