/*
 * Robolectric tests of the movie download manager against a local range server: a batch of whole
 * and partial-cache movies, a playing listener fed chunk by chunk, and the limit of two downloads
 * at once. setUp starts the manager's thread and sets its handler before any test posts a task,
 * and each test then waits on the engine until the expected files are ready.
 */
package com.elvovia.ad.a.h.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;

import com.elvovia.ad.AdEnvironment;
import com.elvovia.ad.cache.AdData;
import com.elvovia.ad.cache.AdKey;
import com.elvovia.ad.cache.AdResponseBuilder;
import com.elvovia.ad.cache.CacheKey;
import com.elvovia.ad.cache.PlaybackWindow;
import com.elvovia.ad.cache.PlayerType;
import com.elvovia.ad.core.AdLoadState;
import com.elvovia.ad.httpconnection.HttpUrlConnectionFactory;
import com.elvovia.ad.testing.Engine;
import com.elvovia.ad.testing.RangeServer;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MovieDownloadTest {
    private RangeServer server;
    private Engine engine;
    private MovieResourceDownloadManager manager;

    @Before
    public void setUp() throws Exception {
        server = new RangeServer();
        engine = new Engine();
        manager = new MovieResourceDownloadManager(engine.files, new HttpUrlConnectionFactory());
        // Sets the 3000-byte chunk size from which the expected Range headers below, such as
        // bytes=3000-5999, follow.
        manager.maxBufferSize = 3000;
        manager.thread.start();
        // Every task in these tests is posted to this handler, so it runs on the manager's own
        // thread.
        manager.handler = new Handler(manager.thread.getLooper());
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * The server serves size generated bytes at the path; a null minBytes makes a full-cache movie
     * with no playback window, otherwise a partial-cache movie whose window needs minBytes on
     * disk.
     */
    private AdData movie(String path, int size, Long minBytes) {
        server.put(path, RangeServer.bytes(size));
        AdResponseBuilder builder = new AdResponseBuilder();
        builder.mediaInfo = new AdKey(path, 1, "movie");
        builder.videoKey = CacheKey.ofPrimary(server.url(path));
        builder.playerType = minBytes == null ? PlayerType.FULL_CACHE_PLAYER : PlayerType.PARTIAL_CACHE_PLAYER;
        builder.playbackWindow = minBytes == null ? null : new PlaybackWindow(minBytes);
        return builder.build();
    }

    private byte[] cached(AdData ad) throws Exception {
        // Finds the cached file by the name the engine's file table gives the video key.
        String name = engine.files.getOrCreate(ad.videoKey).key;
        return Files.readAllBytes(engine.manager.root.cache.getFile(name).toPath());
    }

    @Test
    public void batchDownloadsWholeMoviesAndStopsPartialOnesAtTheirThreshold() throws Exception {
        AdData whole = movie("/whole.mp4", 10000, null);
        AdData partial = movie("/partial.mp4", 10000, 5000L);
        manager.handler.post(new BatchUpdateTask(manager, Arrays.asList(whole, partial)));
        // Waits until the whole movie is ready, the partial one has had two requests and no
        // download is active.
        Engine.await(() -> engine.files.getOrCreate(whole.videoKey).isReady()
                && server.count("/partial.mp4") == 2 && manager.activeDownloads.isEmpty());
        assertArrayEquals(RangeServer.bytes(10000), cached(whole));
        // The whole movie is fetched in one request with no Range header, shown as "-"; the
        // partial one stops after 6000 bytes, because its second 3000-byte chunk passes the
        // 5000-byte threshold, so no third request is made and the file stays not ready.
        assertEquals(Arrays.asList("/whole.mp4 -"), filter("/whole.mp4"));
        assertEquals(Arrays.asList("/partial.mp4 bytes=0-2999", "/partial.mp4 bytes=3000-5999"), filter("/partial.mp4"));
        assertFalse(engine.files.getOrCreate(partial.videoKey).isReady());
        assertEquals(6000, cached(partial).length);
    }

    private List<String> filter(String path) {
        List<String> out = new ArrayList<>();
        // Iterates a copy, so the loop reads a snapshot of the server's request list.
        for (String request : new ArrayList<>(server.requests)) {
            if (request.startsWith(path + " ")) {
                out.add(request);
            }
        }
        return out;
    }

    /** A playing ad's listener, as MovieFileIoMediator is. */
    static class Player implements MovieListener {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        final ByteArrayOutputStream received = new ByteArrayOutputStream();

        @Override public void onStart() { events.add("start"); }
        @Override public void onRangeReady(int start, boolean ready, DoneCallback canceller, boolean error) { events.add("range " + start + " " + ready + " " + error); }
        @Override public synchronized void onData(byte[] source, int offset, int size, int progress) {
            events.add("data " + progress);
            received.write(source, offset, size);
        }
        @Override public void onStop() { events.add("stop"); }
        @Override public boolean shouldContinue() { return true; }
    }

    @Test
    public void playingListenerGetsTheMovieInChunksUntilWhole() throws Exception {
        // 7000 bytes with a 1000-byte window: three 3000-byte requests, the last asking for bytes
        // 6000-8999 though only 1000 remain.
        AdData ad = movie("/played.mp4", 7000, 1000L);
        AdLoadState loaded = new AdLoadState(ad, new AdEnvironment());
        Player player = new Player();
        manager.handler.post(new ResourceUpdateTask(manager, loaded, player));
        Engine.await(() -> engine.files.getOrCreate(ad.videoKey).isReady());
        assertEquals(Arrays.asList("/played.mp4 bytes=0-2999", "/played.mp4 bytes=3000-5999", "/played.mp4 bytes=6000-8999"),
                filter("/played.mp4"));
        // The first event is a range callback at 0 with ready and error both false, and the last
        // is stop.
        assertEquals("range 0 false false", player.events.get(0));
        assertEquals("stop", player.events.get(player.events.size() - 1));
        // Progress values of 3000 and 6000 show the data arriving one chunk at a time.
        assertTrue(player.events.contains("data 3000") && player.events.contains("data 6000"));
        assertArrayEquals(RangeServer.bytes(7000), player.received.toByteArray());
        assertArrayEquals(RangeServer.bytes(7000), cached(ad));
        assertTrue(loaded.isPending());
    }

    @Test
    public void atMostTwoMoviesDownloadAtOnce() throws Exception {
        // With the gate closed, the two started downloads stay open while the test checks that no
        // third request is sent.
        server.gate = new CountDownLatch(1);
        List<AdData> ads = Arrays.asList(movie("/1.mp4", 4000, null), movie("/2.mp4", 4000, null), movie("/3.mp4", 4000, null));
        manager.handler.post(new BatchUpdateTask(manager, ads));
        Engine.await(() -> server.requests.size() == 2);
        // Gives a third download 300 ms to start, then checks that none did.
        Thread.sleep(300);
        assertEquals(2, server.requests.size());
        server.gate.countDown();
        Engine.await(() -> {
            for (AdData ad : ads) {
                if (!engine.files.getOrCreate(ad.videoKey).isReady()) {
                    return false;
                }
            }
            return true;
        });
        // The server's peak of simultaneous requests must be exactly two.
        assertEquals(2, server.maxActive.get());
        // With all three movies cached, a RefreshTask sends no new request: once the handler is
        // drained the count stays at three, one per movie.
        manager.handler.post(new RefreshTask(manager));
        Engine.drain(manager.handler);
        assertEquals(3, server.requests.size());
    }
}
