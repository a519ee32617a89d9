/*
 * Stand-in for the banner and interstitial ad server, which cannot be had here. It serves, on
 * 127.0.0.1 and a free port:
 *   GET /config?frameid=F  the frame's config JSON (404 for a frame it does not know)
 *   GET /ga?frameid=F&...  the frame's next ad JSON, its ads in turn (204 when it has none)
 *   GET /imp?...           200; every such ping is recorded
 * Point the SDK at it with the system property net.belvevo.sdk.server = baseUrl().
 */
package stub.adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, JSONObject> configs = new HashMap<>();
    private final Map<String, List<String>> ads = new HashMap<>();
    private final Map<String, Integer> served = new HashMap<>();
    private final List<String> impressions = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> adRequests = Collections.synchronizedList(new ArrayList<String>());

    public AdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/config", this::config);
        server.createContext("/ga", this::ad);
        server.createContext("/imp", exchange -> {
            impressions.add(exchange.getRequestURI().getRawQuery());
            respond(exchange, 200, null);
        });
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A frame of the given size in dp; refreshMillis 0 turns refresh off. */
    public synchronized void addFrame(String frameId, int width, int height, double displayRate,
                                      long refreshMillis) throws JSONException {
        JSONObject config = new JSONObject()
                .put("displayRate", displayRate)
                .put("impressionUrl", baseUrl() + "/imp?frameid=" + frameId + "&kind=frame")
                .put("failureUrl", baseUrl() + "/imp?frameid=" + frameId + "&kind=failure")
                .put("size", new JSONObject().put("width", width).put("height", height))
                .put("refresh", new JSONObject().put("enabled", refreshMillis > 0)
                        .put("intervalMillis", refreshMillis));
        configs.put(frameId, config);
    }

    /** The HTML of the frame's ads, served in turn. */
    public synchronized void addAds(String frameId, String... htmls) {
        Collections.addAll(ads.computeIfAbsent(frameId, k -> new ArrayList<>()), htmls);
    }

    /** The query of each ping received, in order. */
    public List<String> impressions() {
        return new ArrayList<>(impressions);
    }

    /** The query parameters of each ad request, in order. */
    public List<Map<String, String>> adRequests() {
        List<Map<String, String>> requests = new ArrayList<>();
        for (String query : new ArrayList<>(adRequests)) {
            requests.add(parse(query));
        }
        return requests;
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private synchronized void config(HttpExchange exchange) throws IOException {
        JSONObject config = configs.get(parse(exchange.getRequestURI().getRawQuery()).get("frameid"));
        if (config == null) {
            respond(exchange, 404, "unknown frame");
        } else {
            respond(exchange, 200, config.toString());
        }
    }

    private synchronized void ad(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        adRequests.add(query);
        String frameId = parse(query).get("frameid");
        List<String> frameAds = ads.get(frameId);
        if (!configs.containsKey(frameId)) {
            respond(exchange, 404, "unknown frame");
            return;
        }
        if (frameAds == null || frameAds.isEmpty()) {
            respond(exchange, 204, null);
            return;
        }
        int count = served.merge(frameId, 1, Integer::sum);
        try {
            JSONObject ad = new JSONObject()
                    .put("html", frameAds.get((count - 1) % frameAds.size()))
                    .put("impressionUrl", baseUrl() + "/imp?frameid=" + frameId + "&ad=" + count);
            respond(exchange, 200, new JSONObject().put("ad", ad).toString());
        } catch (JSONException e) {
            respond(exchange, 500, e.toString());
        }
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
