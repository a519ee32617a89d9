/*
 * Exercises HttpDownloadClient against a local RangeServer that serves a 20000-byte file and logs
 * each request's path with its Range header. Every case builds a client from a CacheKey, a
 * Recorder listener and an HttpUrlConnectionFactory, calls start(from, length), then blocks up to
 * ten seconds on the recorder's latch. The latch opens on the first of complete, error or
 * cancelled. Listener calls are kept as strings, so a whole sequence of responses can be compared
 * in one assertion. The last case calls the static RangeHeaders helpers directly, without a
 * server.
 */
package com.elvovia.ad.httpdownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvovia.ad.cache.CacheKey;
import com.elvovia.ad.core.AdError;
import com.elvovia.ad.core.ErrorCode;
import com.elvovia.ad.httpconnection.HttpUrlConnectionFactory;
import com.elvovia.ad.testing.Engine;
import com.elvovia.ad.testing.RangeServer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpDownloadClientTest {
    private RangeServer server;
    private final byte[] file = RangeServer.bytes(20000);

    /** Records what the client reports; done counts down on its last call. */
    static class Recorder implements DownloadListener {
        /**
         * Listener calls write these fields and the test thread reads them after the latch opens,
         * so the list is synchronized and error is volatile.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        /**
         * The count is one, so only the first terminal callback releases the waiting test; any
         * later terminal call counts down a latch that is already open.
         */
        final CountDownLatch done = new CountDownLatch(1);
        volatile AdError error;

        @Override public synchronized void onData(byte[] chunk, int size) { data.write(chunk, 0, size); }
        @Override public void onRangeResponse(int start, int end, int totalLength) { events.add("range " + start + "-" + end + "/" + totalLength); }
        @Override public void onRangeUnsatisfiable(int totalLength) { events.add("unsatisfiable " + totalLength); }
        @Override public void onFullResponse() { events.add("full"); }
        @Override public void onDownloadError(AdError e) { error = e; events.add("error"); done.countDown(); }
        @Override public void onComplete() { events.add("complete"); done.countDown(); }
        @Override public void onCancelled() { events.add("cancelled"); done.countDown(); }
    }

    @Before
    public void setUp() throws Exception {
        server = new RangeServer();
        server.put("/movie.mp4", file);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * A length of 0 asks for everything from from onward. For example, (15000, 0) is sent as
     * "bytes=15000-" and (1000, 500) as "bytes=1000-1499", because the end is inclusive (1000 +
     * 500 - 1).
     */
    private Recorder download(String path, int from, int length) throws Exception {
        Recorder recorder = new Recorder();
        new HttpDownloadClient(CacheKey.ofPrimary(server.url(path)), recorder, new HttpUrlConnectionFactory()).start(from, length);
        assertTrue(recorder.done.await(10, TimeUnit.SECONDS));
        return recorder;
    }

    @Test
    public void downloadsWholeResumedAndAlreadyWholeFiles() throws Exception {
        // With from and length both 0, no Range header is sent; the server logs this as "-" and
        // the client reports a full response.
        Recorder whole = download("/movie.mp4", 0, 0);
        assertEquals(Arrays.asList("full", "complete"), whole.events);
        assertArrayEquals(file, whole.data.toByteArray());

        // Resuming yields a 206 response whose Content-Range reports start 15000, end 19999 and
        // total 20000, and only those 5000 bytes are delivered.
        Recorder resumed = download("/movie.mp4", 15000, 0);
        assertEquals(Arrays.asList("range 15000-19999/20000", "complete"), resumed.events);
        assertArrayEquals(Arrays.copyOfRange(file, 15000, 20000), resumed.data.toByteArray());

        Recorder chunk = download("/movie.mp4", 1000, 500);
        assertEquals(Arrays.asList("range 1000-1499/20000", "complete"), chunk.events);
        assertEquals(Arrays.asList("/movie.mp4 -", "/movie.mp4 bytes=15000-", "/movie.mp4 bytes=1000-1499"), server.requests);

        // Starting at the total length, 20000, gets an unsatisfiable-range answer carrying the
        // total length, and the client still finishes with complete rather than an error.
        Recorder already = download("/movie.mp4", 20000, 0);
        assertEquals(Arrays.asList("unsatisfiable 20000", "complete"), already.events);
    }

    @Test
    public void failuresAreReportedWithTheirCodes() throws Exception {
        // /moved and /error are made to answer 304 and 503, while /missing was never registered.
        // Each status class maps to its own error code.
        server.fail("/moved", 304);
        server.fail("/error", 503);
        assertEquals(ErrorCode.HTTP_DOWNLOAD_CLIENT_UNEXPECTED_RESPONSE_CODE_3XX, download("/moved", 0, 0).error.code);
        assertEquals(ErrorCode.HTTP_DOWNLOAD_CLIENT_UNEXPECTED_RESPONSE_CODE_4XX, download("/missing", 0, 0).error.code);
        assertEquals(ErrorCode.HTTP_DOWNLOAD_CLIENT_UNEXPECTED_RESPONSE_CODE_5XX, download("/error", 0, 0).error.code);
        // A 206 whose Content-Range carries no end and no total is rejected before any body byte
        // reaches onData, as the zero-size check below shows.
        server.badContentRange("/movie.mp4", "bytes 10-");
        Recorder bad = download("/movie.mp4", 10, 0);
        assertEquals(ErrorCode.HTTP_DOWNLOAD_CLIENT_CONTENT_RANGE_START_POSITION_UNAVAILABLE_FOR_206, bad.error.code);
        assertEquals(0, bad.data.size());
        // A "*" in place of the total length is reported separately from a missing start.
        server.badContentRange("/movie.mp4", "bytes 10-19999/*");
        assertEquals(ErrorCode.HTTP_DOWNLOAD_CLIENT_CONTENT_RANGE_WHOLE_LENGTH_UNAVAILABLE_FOR_206, download("/movie.mp4", 10, 0).error.code);
        // "nothing" is not a URL, so the failure comes from the connection factory but still
        // arrives through onDownloadError.
        assertEquals(ErrorCode.HTTP_URL_CONNECTION_MALFORMED_URL, download2("nothing"));
    }

    /**
     * Differs from download only in taking the raw URL string instead of a server path.
     */
    private ErrorCode download2(String url) throws Exception {
        Recorder recorder = new Recorder();
        new HttpDownloadClient(CacheKey.ofPrimary(url), recorder, new HttpUrlConnectionFactory()).start(0, 0);
        assertTrue(recorder.done.await(10, TimeUnit.SECONDS));
        return recorder.error.code;
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        // The gate holds the server's response until countDown, so cancel is called while the
        // request is still outstanding.
        server.gate = new CountDownLatch(1);
        Recorder recorder = new Recorder();
        HttpDownloadClient client = new HttpDownloadClient(CacheKey.ofPrimary(server.url("/movie.mp4")), recorder, new HttpUrlConnectionFactory());
        client.start(0, 0);
        client.cancel();
        server.gate.countDown();
        assertTrue(recorder.done.await(10, TimeUnit.SECONDS));
        assertEquals("cancelled", recorder.events.get(recorder.events.size() - 1));
        // Only a partial body may arrive once cancel has taken effect.
        assertTrue(recorder.data.size() < file.length);
        // Waiting for the client's handler to be cleared ensures it has fully wound down before
        // cancel is called a second time. That second call must not produce another onCancelled.
        Engine.await(() -> client.handler == null);
        client.cancel();
        assertEquals(1, recorder.events.stream().filter("cancelled"::equals).count());
    }

    @Test
    public void rangeHeadersBuildAndParse() {
        assertEquals(null, RangeHeaders.rangeHeader(0, 0));
        assertEquals("bytes=0-99", RangeHeaders.rangeHeader(0, 100));
        assertEquals(-1, RangeHeaders.parseStart(null));
        assertEquals(-1, RangeHeaders.parseEnd("bytes x-9/10"));
        assertEquals(-1, RangeHeaders.parseLength("bytes 0-9/*"));
        assertEquals(42, RangeHeaders.parseLength("bytes */42"));
        assertEquals(-1, RangeHeaders.parseStart("bytes */42"));
    }
}
