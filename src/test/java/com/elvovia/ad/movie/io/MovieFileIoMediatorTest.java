/*
 * Checks MovieFileIoMediator, which feeds a player callback with movie bytes from the disk cache.
 * For a partial file it then continues from a range download run by MovieResourceDownloadManager.
 * RangeServer serves a 20000-byte movie, and onDisk seeds the cache with a prefix of it and
 * optionally a success marker. Each case calls seek, which reports readiness through
 * onReadyToLoad, before start. The Player stub checks that every chunk continues where the
 * previous one ended.
 */
package com.elvovia.ad.movie.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;

import com.elvovia.ad.AdEnvironment;
import com.elvovia.ad.a.h.download.MovieResourceDownloadManager;
import com.elvovia.ad.cache.AdData;
import com.elvovia.ad.cache.AdKey;
import com.elvovia.ad.cache.AdResponseBuilder;
import com.elvovia.ad.cache.CacheKey;
import com.elvovia.ad.cache.file.ResourceNames;
import com.elvovia.ad.core.AdError;
import com.elvovia.ad.core.AdLoadState;
import com.elvovia.ad.core.ErrorCode;
import com.elvovia.ad.httpconnection.HttpUrlConnectionFactory;
import com.elvovia.ad.image.CacheEntry;
import com.elvovia.ad.testing.Engine;
import com.elvovia.ad.testing.RangeServer;

import java.io.ByteArrayOutputStream;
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
public class MovieFileIoMediatorTest {
    private RangeServer server;
    private Engine engine;
    private MovieResourceDownloadManager downloader;
    private final byte[] movie = RangeServer.bytes(20000);

    /** The player's side: collects the bytes in order and checks that they follow on. */
    static class Player implements MovieFileReader.Callback {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final List<Object> events = Collections.synchronizedList(new ArrayList<Object>());
        /**
         * Set from a callback and polled by the test thread, hence volatile.
         */
        volatile boolean ready;

        @Override public void onReadyToLoad() { ready = true; }
        @Override public void onError(AdError error) { events.add(error.code); }
        /**
         * Each chunk's pos must equal the number of bytes already received. For example, after
         * 5000 bytes from disk, the first live chunk must report pos 5000, or a gap is recorded.
         */
        @Override public synchronized void onData(MovieFileReader reader, byte[] src, int ofs, int len, int pos) {
            if (pos != bytes.size()) {
                events.add("gap at " + pos);
            }
            bytes.write(src, ofs, len);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new RangeServer();
        server.put("/movie.mp4", movie);
        engine = new Engine();
        downloader = new MovieResourceDownloadManager(engine.files, new HttpUrlConnectionFactory());
        // The manager's thread is started and its handler assigned here, before any mediator uses
        // the downloader.
        downloader.thread.start();
        downloader.handler = new Handler(downloader.thread.getLooper());
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Builds a load state whose video key points at the server's movie, so any download the
     * mediator starts goes to RangeServer.
     */
    private AdLoadState loaded() {
        AdResponseBuilder builder = new AdResponseBuilder();
        builder.mediaInfo = new AdKey("movie", 1, "movie");
        builder.videoKey = CacheKey.ofPrimary(server.url("/movie.mp4"));
        return new AdLoadState(builder.build(), new AdEnvironment());
    }

    /**
     * Writes the first length bytes of the movie under the key's resource name, plus a success
     * marker when complete. Re-initializing the files afterwards makes the returned entry reflect
     * what is on disk.
     */
    private CacheEntry onDisk(AdData ad, int length, boolean complete) throws Exception {
        String name = ResourceNames.resourceNameOf(ad.videoKey);
        engine.manager.root.cache.createFile(name, Arrays.copyOf(movie, length));
        if (complete) {
            engine.manager.root.cache.createFile(ResourceNames.successName(name), new byte[0]);
        }
        assertTrue(engine.files.initialize().success);
        return engine.files.getOrCreate(ad.videoKey);
    }

    @Test
    public void fullyCachedMovieIsReadFromDiskToTheEnd() throws Exception {
        AdLoadState loaded = loaded();
        Player player = new Player();
        MovieFileIoMediator mediator = new MovieFileIoMediator(onDisk(loaded.ad, movie.length, true), loaded, player, downloader);
        // For a fully cached file, readiness is reported before seek returns, as the next
        // assertion checks without waiting.
        assertTrue(mediator.seek(0).success);
        assertTrue(player.ready);
        mediator.start();
        Engine.await(() -> player.bytes.size() == movie.length);
        Engine.drain(engine.files.handler);
        assertArrayEquals(movie, player.bytes.toByteArray());
        assertEquals(Collections.emptyList(), player.events);
        // No request reached the server, so all 20000 bytes came from disk.
        assertEquals(0, server.requests.size());

        Player late = new Player();
        // On a complete 20000-byte file, seeking to 20001 fails with the over-length code and
        // never reports readiness.
        assertEquals(ErrorCode.MOVIE_FILE_IO_MEDIATOR_PREPARE_REQUESTED_OFFSET_EXCEED_DOWNLOADED_LENGTH_FULL_CACHED,
                new MovieFileIoMediator(engine.files.getOrCreate(loaded.ad.videoKey), loaded, late, downloader)
                        .seek(movie.length + 1).error.code);
        assertFalse(late.ready);
    }

    @Test
    public void downloadingMovieGivesTheBytesOnDiskThenTheLiveBytes() throws Exception {
        AdLoadState loaded = loaded();
        Player player = new Player();
        // The gate holds back the server's response, so the test can observe the 5000 bytes from
        // disk being delivered on their own.
        server.gate = new CountDownLatch(1);
        MovieFileIoMediator mediator = new MovieFileIoMediator(onDisk(loaded.ad, 5000, false), loaded, player, downloader);
        assertTrue(mediator.seek(0).success);
        Engine.await(() -> player.ready);
        mediator.start();
        Engine.await(() -> player.bytes.size() == 5000);
        Engine.await(() -> server.requests.size() == 1);
        // The download resumes at 5000, the length already on disk.
        assertEquals(Arrays.asList("/movie.mp4 bytes=5000-"), server.requests);
        assertEquals(5000, player.bytes.size());
        server.gate.countDown();
        Engine.await(() -> player.bytes.size() == movie.length);
        assertArrayEquals(movie, player.bytes.toByteArray());
        assertEquals(Collections.emptyList(), player.events);
        // Once the download ends, the entry becomes ready.
        Engine.await(() -> engine.files.getOrCreate(loaded.ad.videoKey).isReady());

        // Data claiming position 100 while the file already holds 20000 bytes is reported to the
        // player as a length mismatch.
        mediator.onData(new byte[10], 0, 10, 100);
        assertEquals(Arrays.asList((Object) ErrorCode.MOVIE_FILE_IO_MEDIATOR_ON_DOWNLOAD_DATA_DOWNLOADED_FILE_LENGTH_MISMATCH), player.events);
    }
}
