/*
 * Local HTTP server on a free loopback port that serves byte arrays registered per path and
 * honours a single "bytes=start-end" Range. It can be told to fail a path with a fixed status, or
 * to send a chosen Content-Range. Each request is logged as "path range" before any waiting. A
 * count of in-flight handlers feeds maxActive, so tests can check how many downloads overlap.
 * Setting gate holds every new request until the latch opens or ten seconds pass, which keeps
 * downloads in flight on demand.
 */
package com.elvovia.ad.testing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A local file server for the engine's downloads: it honours Range and records each request. */
public class RangeServer implements AutoCloseable {
    /**
     * Group 1 is the start offset and group 2 the end, which is empty for an open range such as
     * "bytes=100-"; suffix forms like "bytes=-50" do not match and are served the whole file.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final HttpServer server;
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Integer> statuses = new HashMap<>();
    private final Map<String, String> contentRanges = new HashMap<>();
    /** "path range" of each request, range "-" when absent. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final AtomicInteger active = new AtomicInteger();
    public final AtomicInteger maxActive = new AtomicInteger();
    public volatile CountDownLatch gate;

    public RangeServer() throws IOException {
        // Port 0 asks the system for any free port; url reads the chosen port back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets requests held at the gate block without starving later ones, which is
        // what lets maxActive rise above one.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public synchronized void put(String path, byte[] data) {
        files.put(path, data);
    }

    /** Answers every request for the path with this status and no body. */
    public synchronized void fail(String path, int status) {
        statuses.put(path, status);
    }

    /** Answers ranged requests for the path with this Content-Range. */
    public synchronized void badContentRange(String path, String contentRange) {
        contentRanges.put(path, contentRange);
    }

    /**
     * Matching the path plus a space keeps "/a" from also counting requests for "/ab".
     */
    public int count(String path) {
        int n = 0;
        for (String request : new ArrayList<>(requests)) {
            if (request.startsWith(path + " ")) {
                n++;
            }
        }
        return n;
    }

    public static byte[] bytes(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            // The value is i*7 plus i/256, cut to a byte, so each 256-byte block differs from the
            // last and a misplaced range shows up. For example, i=257 gives 1799+1=1800, which is
            // 8 as a byte.
            data[i] = (byte) (i * 7 + i / 256);
        }
        return data;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(path + " " + (range == null ? "-" : range));
        // Raises maxActive to the current in-flight count when that is higher; the decrement in
        // finally keeps active balanced on every exit path.
        maxActive.accumulateAndGet(active.incrementAndGet(), Math::max);
        try {
            // The volatile field is read once, so a test that swaps gate mid-request cannot change
            // the latch between the null check and the await.
            CountDownLatch waitFor = gate;
            if (waitFor != null) {
                waitFor.await(10, TimeUnit.SECONDS);
            }
            byte[] data;
            Integer status;
            String contentRange;
            synchronized (this) {
                data = files.get(path);
                status = statuses.get(path);
                contentRange = contentRanges.get(path);
            }
            // A configured status wins even when data exists; an unregistered path gets 404;
            // length -1 sends headers with no body.
            if (status != null || data == null) {
                exchange.sendResponseHeaders(status != null ? status : 404, -1);
                return;
            }
            Matcher m = range == null ? null : RANGE.matcher(range);
            if (m == null || !m.matches()) {
                send(exchange, 200, data, 0, data.length);
                return;
            }
            int start = Integer.parseInt(m.group(1));
            if (start >= data.length) {
                exchange.getResponseHeaders().add("Content-Range", "bytes */" + data.length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            // An end past the file is clamped, so "bytes=10-999" on 100 bytes serves bytes 10 to
            // 99, 90 in all. An override Content-Range replaces only the header; the body still
            // follows the real range.
            int end = m.group(2).isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(m.group(2)), data.length - 1);
            exchange.getResponseHeaders().add("Content-Range",
                    contentRange != null ? contentRange : "bytes " + start + "-" + end + "/" + data.length);
            send(exchange, 206, data, start, end + 1 - start);
        } catch (InterruptedException e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            active.decrementAndGet();
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] data, int offset, int length) throws IOException {
        exchange.sendResponseHeaders(status, length);
        // Closing the body stream is what completes the exchange's response.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data, offset, length);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
