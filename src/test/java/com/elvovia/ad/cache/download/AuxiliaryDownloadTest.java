/*
 * Runs AuxiliaryResourceCacheDownloadManager against a local RangeServer and the Engine's file
 * cache, posting tasks to the manager's own handler thread and polling with Engine.await. The
 * first test checks that images and icons of queued ads are downloaded while movies are not, and
 * that a key shared by two ads is fetched once. The second test checks the retry timing after a
 * server error, driven by the main looper's clock, and that the failure is reported a single time.
 */
package com.elvovia.ad.cache.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.elvovia.ad.AdEnvironment;
import com.elvovia.ad.cache.AdData;
import com.elvovia.ad.cache.AdKey;
import com.elvovia.ad.cache.AdResponseBuilder;
import com.elvovia.ad.cache.CacheKey;
import com.elvovia.ad.cache.file.ResourceNames;
import com.elvovia.ad.core.AdLoadState;
import com.elvovia.ad.httpconnection.HttpUrlConnectionFactory;
import com.elvovia.ad.testing.Engine;
import com.elvovia.ad.testing.RangeServer;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuxiliaryDownloadTest {
    private RangeServer server;
    private Engine engine;
    private AuxiliaryResourceCacheDownloadManager manager;

    @Before
    public void setUp() throws Exception {
        server = new RangeServer();
        engine = new Engine();
        manager = new AuxiliaryResourceCacheDownloadManager(engine.errors, engine.files, new HttpUrlConnectionFactory());
        // The thread is started before the handler is built, because its looper exists only once
        // the thread runs.
        manager.thread.start();
        manager.handler = new Handler(manager.thread.getLooper());
    }

    @After
    public void tearDown() {
        server.close();
    }

    private CacheKey key(String path) {
        return CacheKey.ofPrimary(server.url(path));
    }

    private AdData ad(String id, String movie, String image, String icon) {
        AdResponseBuilder builder = new AdResponseBuilder();
        builder.mediaInfo = new AdKey(id, 1, "movie");
        builder.videoKey = key(movie);
        builder.imageKey = key(image);
        builder.iconKey = icon == null ? null : key(icon);
        return builder.build();
    }

    private boolean ready(String path) {
        // Ready means the cached file for that key is complete.
        return engine.files.getOrCreate(key(path)).isReady();
    }

    @Test
    public void cachesEveryResourceButTheMovieAndSharesDownloads() throws Exception {
        for (String path : Arrays.asList("/a.png", "/b.png", "/shared.png", "/c.png", "/a.mp4", "/b.mp4")) {
            // Each body is a thousand bytes per path character, so "/shared.png", with 11
            // characters, serves 11 000 bytes, as checked below.
            server.put(path, RangeServer.bytes(path.length() * 1000));
        }
        AdData first = ad("first", "/a.mp4", "/a.png", "/shared.png");
        // The shared image is the first ad's icon and the second ad's image, yet the server counts
        // a single request for it.
        AdData second = ad("second", "/b.mp4", "/shared.png", "/b.png");
        manager.handler.post(new EnqueueAdsTask(manager, Arrays.asList(first, second)));
        Engine.await(() -> ready("/a.png") && ready("/b.png") && ready("/shared.png"));
        assertEquals(1, server.count("/shared.png"));
        assertEquals(0, server.count("/a.mp4") + server.count("/b.mp4"));
        assertArrayEquals(RangeServer.bytes(11000),
                Files.readAllBytes(engine.files.getOrCreate(key("/shared.png")).fileStore.root.cache
                        .getFile(ResourceNames.resourceNameOf(key("/shared.png"))).toPath()));

        // A null icon key is allowed; an ad that arrives through an AdLoadState is also cached
        // without its movie.
        AdData loaded = ad("third", "/c.mp4", "/c.png", null);
        manager.handler.post(new EnqueueLoadedAdTask(manager, new AdLoadState(loaded, new AdEnvironment())));
        Engine.await(() -> ready("/c.png"));
        assertEquals(0, server.count("/c.mp4"));
        assertEquals(Collections.emptyList(), engine.messages);
        assertTrue(first.adKey != null && second.adKey != null && loaded.adKey != null);
    }

    private void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void failingResourceIsRetriedWithBackOffAndReportedOnce() throws Exception {
        server.fail("/broken.png", 500);
        AdData ad = ad("broken", "/broken.mp4", "/broken.png", null);
        manager.handler.post(new EnqueueAdsTask(manager, Collections.singletonList(ad)));
        // pendingToken becoming non-null marks a retry scheduled after the first 500 response.
        Engine.await(() -> manager.pendingToken != null);
        assertEquals(1, server.count("/broken.png"));
        // No retry happens at 29 s; the short real sleep gives the worker thread time to make any
        // early request.
        advance(29000);
        Thread.sleep(300);
        assertEquals(1, server.count("/broken.png"));
        // The retry falls due at 30 s on the main looper's clock.
        advance(1000);
        Engine.await(() -> server.count("/broken.png") == 2 && manager.pendingToken != null);

        // RetryNowTask triggers an attempt at once, without advancing time.
        manager.handler.post(new RetryNowTask(manager));
        Engine.await(() -> server.count("/broken.png") == 3 && manager.pendingToken != null);
        for (int attempt = 4; attempt <= 12; attempt++) {
            // Each step advances by 30 000 ms shifted left by 10, which is 30 720 000 ms, long
            // enough to reach the next backed-off retry, so each step adds exactly one request up
            // to attempt 12.
            advance(30000L << 10);
            final int expected = attempt;
            Engine.await(() -> server.count("/broken.png") == expected && manager.pendingToken != null);
        }
        // Twelve failures still produce one message, and it names the ad.
        assertEquals(1, engine.messages.size());
        assertTrue(engine.messages.get(0).contains("broken"));
        assertTrue(!ready("/broken.png") && ad.adKey != null);
    }
}
