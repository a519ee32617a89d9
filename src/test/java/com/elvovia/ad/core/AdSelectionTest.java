/*
 * Tests ad selection over a real on-disk cache. CacheFileCollection scans a temporary directory on
 * its own handler thread, and AdInventory and AdSnapshot wrap the ads, the slot weights and a test
 * AdValidator. WeightedAdSelector then picks one ad per call. writeCached places files where
 * CacheRoot looks, so files.initialize sees them as partial or complete. The tests check which ads
 * may be chosen and at what rates, the order in which error codes come back, and when a
 * partial-cache movie has enough bytes to play.
 */
package com.elvovia.ad.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;

import com.elvovia.ad.AdEnvironment;
import com.elvovia.ad.a.config.MediaInfo;
import com.elvovia.ad.cache.AdData;
import com.elvovia.ad.cache.AdKey;
import com.elvovia.ad.cache.AdResponseBuilder;
import com.elvovia.ad.cache.CacheKey;
import com.elvovia.ad.cache.PlaybackWindow;
import com.elvovia.ad.cache.PlayerType;
import com.elvovia.ad.cache.PriorityEntry;
import com.elvovia.ad.cache.file.CacheManager;
import com.elvovia.ad.cache.file.CacheRoot;
import com.elvovia.ad.cache.file.ResourceNames;
import com.elvovia.ad.core.listener.ErrorListener;
import com.elvovia.ad.image.CacheFileCollection;
import com.elvovia.ad.util.Result;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdSelectionTest {
    /**
     * Swallows the cache root's messages and errors so that they do not affect the results.
     */
    static final ErrorListener SILENT = new ErrorListener() {
        @Override public void onMessage(String message) {}
        @Override public void onError(Throwable throwable) {}
    };

    /** The caller's rules: a set of ads that may play, and an optional precondition error. */
    static class Validator implements AdValidator {
        final Set<AdKey> allowed = new HashSet<>();
        /**
         * Returned as is by checkPreconditions; null means no precondition error.
         */
        ErrorCode precondition;

        @Override public ErrorCode checkPreconditions(String slotId, AdEnvironment environment, MediaInfo mediaInfo) { return precondition; }
        @Override public boolean isPlayable(AdData ad, long lastPlayTimestampMs) { return allowed.contains(ad.adKey); }
        @Override public boolean canPlay(AdData ad, String slotId, AdEnvironment environment) { return allowed.contains(ad.adKey); }
        @Override public boolean canPlayAt(AdData ad, String slotId, AdEnvironment environment, long ts) { return allowed.contains(ad.adKey); }
        @Override public boolean canPlayWithin(AdData ad, String slotId, AdEnvironment environment, long npt, long ts) {
            return allowed.contains(ad.adKey) && npt <= ts;
        }
    }

    private File cacheDir;
    private CacheFileCollection files;
    private final Validator validator = new Validator();

    @Before
    public void setUp() throws Exception {
        File dir = Files.createTempDirectory("cache").toFile();
        // CacheRoot keeps its files in this subdirectory of the given directory, so writeCached
        // writes there directly.
        cacheDir = new File(dir, "com.elvovia");
        files = new CacheFileCollection(new CacheManager(new CacheRoot(dir, SILENT)));
        files.thread.start();
        // The handler can be made only after the thread starts and has a looper.
        files.handler = new Handler(files.thread.getLooper());
    }

    static AdData movie(String id, String url, PlayerType player, Long minBytes) {
        AdResponseBuilder builder = new AdResponseBuilder();
        builder.mediaInfo = new AdKey(id, 1, "movie");
        builder.videoKey = CacheKey.ofPrimary(url);
        builder.playerType = player;
        // Null leaves the ad without a playback window.
        builder.playbackWindow = minBytes == null ? null : new PlaybackWindow(minBytes);
        return builder.build();
    }

    /**
     * Writes a zero-filled file of the given size under the video key's resource name; the success
     * marker beside it, not the file's size, is what makes the file complete.
     */
    private void writeCached(AdData ad, int bytes, boolean complete) throws Exception {
        cacheDir.mkdirs();
        String name = ResourceNames.resourceNameOf(ad.videoKey);
        try (FileOutputStream out = new FileOutputStream(new File(cacheDir, name))) {
            out.write(new byte[bytes]);
        }
        if (complete) {
            new File(cacheDir, ResourceNames.successName(name)).createNewFile();
        }
    }

    private AdSnapshot snapshot(List<AdData> ads, Map<String, List<PriorityEntry>> caps) {
        // No next-play times are given, so only the validator and the slot caps limit what can be
        // chosen.
        AdInventory inventory = new AdInventory.AdInventoryImpl(ads, new HashMap<AdKey, Long>(), caps, files, validator);
        // The session's "slot" string matches the key of the caps map built in the weighted test.
        return new AdSnapshot.AdSnapshotImpl(new SessionInfo("salt", "slot", new AdEnvironment(), false), null, inventory, validator);
    }

    @Test
    public void selectsCachedAllowedWeightedAdsFollowingTheWeights() throws Exception {
        AdData heavy = movie("heavy", "http://cdn/heavy.mp4", PlayerType.FULL_CACHE_PLAYER, null);
        AdData light = movie("light", "http://cdn/light.mp4", PlayerType.FULL_CACHE_PLAYER, null);
        AdData uncached = movie("uncached", "http://cdn/uncached.mp4", PlayerType.FULL_CACHE_PLAYER, null);
        AdData unweighted = movie("unweighted", "http://cdn/unweighted.mp4", PlayerType.FULL_CACHE_PLAYER, null);
        AdData refused = movie("refused", "http://cdn/refused.mp4", PlayerType.FULL_CACHE_PLAYER, null);
        for (AdData ad : Arrays.asList(heavy, light, unweighted, refused)) {
            writeCached(ad, 10, true);
        }
        // This ad's file exists but has no success marker, so it is not cached as complete.
        writeCached(uncached, 10, false);
        assertTrue(files.initialize().success);
        for (AdData ad : Arrays.asList(heavy, light, uncached, unweighted)) {
            validator.allowed.add(ad.adKey);
        }
        // Weights are heavy 3, light 1, and uncached and refused 5 each, while unweighted has no
        // entry. Uncached lacks a complete file, refused is not allowed and unweighted has no
        // weight, so only heavy and light can win.
        Map<String, List<PriorityEntry>> caps = new HashMap<>();
        caps.put("slot", Arrays.asList(new PriorityEntry(heavy.adKey, 3), new PriorityEntry(light.adKey, 1),
                new PriorityEntry(uncached.adKey, 5), new PriorityEntry(refused.adKey, 5)));
        AdSnapshot snapshot = snapshot(Arrays.asList(heavy, light, uncached, unweighted, refused), caps);
        // getCompleteAds at timestamp 1000 returns four of the five ads.
        assertEquals(4, snapshot.getCompleteAds(1000).size());

        // A fixed seed makes the 4000 draws repeatable.
        WeightedAdSelector selector = new WeightedAdSelector(validator, new Random(42), new AtomicReference<ErrorCode>());
        int heavyCount = 0;
        for (int i = 0; i < 4000; i++) {
            Result<AdData> chosen = selector.select(snapshot, 1000);
            assertTrue(chosen.success);
            assertTrue(chosen.value == heavy || chosen.value == light);
            if (chosen.value == heavy) {
                heavyCount++;
            }
        }
        // With weights of 3 to 1, heavy should win about 3000 of 4000 draws; the bounds allow 150
        // either way.
        assertTrue("heavy chosen " + heavyCount, heavyCount > 2850 && heavyCount < 3150);
    }

    @Test
    public void errorsComeBackAsTheCodeSays() throws Exception {
        AdData ad = movie("a", "http://cdn/a.mp4", PlayerType.FULL_CACHE_PLAYER, null);
        // Null caps and an uncached ad leave nothing to select.
        AdSnapshot snapshot = snapshot(Collections.singletonList(ad), null);
        AtomicReference<ErrorCode> lastError = new AtomicReference<>(ErrorCode.HTTP_URL_CONNECTION_CONNECT_FAIL);
        WeightedAdSelector selector = new WeightedAdSelector(validator, new Random(1), lastError);

        validator.precondition = ErrorCode.ENUM_UNKNOWN_POSITION;
        // A precondition error comes back ahead of anything else.
        assertEquals(ErrorCode.ENUM_UNKNOWN_POSITION, selector.select(snapshot, 0).error.code);
        validator.precondition = null;
        // The stored last error is returned once; the next call gives the no-cached-ad code.
        assertEquals(ErrorCode.HTTP_URL_CONNECTION_CONNECT_FAIL, selector.select(snapshot, 0).error.code);
        assertEquals(ErrorCode.NO_CACHED_AD, selector.select(snapshot, 0).error.code);
    }

    @Test
    public void partialCacheMovieIsEnoughAtItsByteThreshold() throws Exception {
        AdData partial = movie("p", "http://cdn/p.mp4", PlayerType.PARTIAL_CACHE_PLAYER, 100L);
        AdData full = movie("f", "http://cdn/f.mp4", PlayerType.FULL_CACHE_PLAYER, 100L);
        // The partial-cache movie has one byte less than its 100-byte threshold.
        writeCached(partial, 99, false);
        writeCached(full, 500, false);
        assertTrue(files.initialize().success);
        AdCandidate candidate = AdCandidate.create(partial, 0, 1, files, true);
        assertEquals(CacheState.INSUFFICIENT, candidate.getState());
        // Rewriting the file to 100 bytes makes the same candidate report enough, so its state is
        // read afresh on each call.
        writeCached(partial, 100, false);
        assertEquals(CacheState.ENOUGH, candidate.getState());
        // A full-cache movie stays insufficient even at 500 bytes, because it has no success
        // marker.
        assertEquals(CacheState.INSUFFICIENT, AdCandidate.create(full, 0, 1, files, true).getState());
        // The candidate holds the collection's own status entry, which is not ready because no
        // success marker was written.
        assertSame(files.getOrCreate(partial.videoKey), candidate.cacheStatus);
        assertFalse(candidate.cacheStatus.isReady());
    }
}
