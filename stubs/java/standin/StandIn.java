package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the store's management server and its live channel, not the product's code: serves
 * the app's HTTP calls under http://127.0.0.1:&lt;port&gt;/api/ from {@link StoreState}, loaded from
 * stubs/store.json, and the room events on a Pusher-protocol WebSocket ({@link LiveChannel}).
 * Every call but device/* and auth/refresh needs a bearer token. A clock tick each second ends
 * songs and sessions and sends time warnings.
 *
 * Alone: mvn -q test-compile exec:java   (ports from -Dstandin.port, -Dstandin.socket_port)
 */
public class StandIn {

    private final HttpServer http;
    private final LiveChannel live;
    private final StoreState state;
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "stand-in clock");
        thread.setDaemon(true);
        return thread;
    });
    private boolean log;
    /** Every call answered, as "METHOD endpoint", for a look from outside. */
    public final List<String> calls = new CopyOnWriteArrayList<>();

    public StandIn(int port, int socketPort) throws IOException, JSONException {
        String data = System.getProperty("standin.data", "stubs/store.json");
        JSONObject store = new JSONObject(new String(Files.readAllBytes(Paths.get(data)), StandardCharsets.UTF_8));
        live = new LiveChannel(new InetSocketAddress("127.0.0.1", socketPort), store.getJSONObject("pusher"));
        state = new StoreState(store, live);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool());
    }

    public StandIn start() throws InterruptedException {
        live.start();
        live.awaitStart();
        http.start();
        clock.scheduleAtFixedRate(this::tick, 1, 1, TimeUnit.SECONDS);
        return this;
    }

    public void stop() throws InterruptedException {
        clock.shutdownNow();
        http.stop(0);
        live.stop();
    }

    public StoreState state() {
        return state;
    }

    public LiveChannel live() {
        return live;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/";
    }

    public int socketPort() {
        return live.getPort();
    }

    private void tick() {
        try {
            state.tick();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring("/api/".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        JSONObject answer;
        try {
            JSONObject params = form(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            JSONObject fields = type != null && type.startsWith("application/x-www-form-urlencoded")
                    ? form(body) : StoreState.parse(body);
            for (Iterator<String> names = fields.keys(); names.hasNext(); ) {
                String name = names.next();
                params.put(name, fields.get(name));
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            boolean open = endpoint.startsWith("device/") || endpoint.equals("auth/refresh");
            if (!open && (auth == null || !auth.startsWith("Bearer ") || auth.length() <= "Bearer ".length())) {
                throw new StoreState.HttpError(401, "Unauthorized");
            }
            answer = state.handle(endpoint, params);
        } catch (StoreState.HttpError e) {
            status = e.status;
            answer = error(e.getMessage());
        } catch (JSONException e) {
            status = 400;
            answer = error(e.getMessage());
        }
        calls.add(exchange.getRequestMethod() + " " + endpoint);
        if (log) {
            System.out.println(exchange.getRequestMethod() + " " + endpoint + " " + body + " -> " + status + " " + answer);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("success", false).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject form(String raw) throws JSONException {
        JSONObject fields = new JSONObject();
        if (raw == null || raw.isEmpty()) return fields;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            fields.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    public static void main(String[] args) throws Exception {
        StandIn standIn = new StandIn(Integer.getInteger("standin.port", 8080), Integer.getInteger("standin.socket_port", 6001));
        standIn.log = true;
        standIn.start();
        System.out.println("Stand-in store server on " + standIn.baseUrl() + ", live channel on ws://127.0.0.1:"
                + standIn.socketPort());
        System.out.println("Point the app at it: -Dremote.api.base_url=" + standIn.baseUrl()
                + " -Dremote.pusher.host=127.0.0.1 -Dremote.pusher.port=" + standIn.socketPort());
    }
}
