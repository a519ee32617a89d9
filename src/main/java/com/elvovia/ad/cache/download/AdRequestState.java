/*
 * Tracks one ad's auxiliary-resource downloads. Each resource key sits in pending until
 * nextPending hands it out, then in started while a download runs, then goes back to pending on
 * success or into failed on error. requeueFailed moves failed keys back to pending and counts a
 * retry round, which feeds the retry delay and the error report.
 */
package com.elvovia.ad.cache.download;

import androidx.annotation.NonNull;

import com.elvovia.ad.cache.AdData;
import com.elvovia.ad.cache.AdKey;
import com.elvovia.ad.cache.CacheKey;
import com.elvovia.ad.cache2.AdReference;
import com.elvovia.ad.image.CacheEntry;
import com.elvovia.ad.image.CacheFileCollection;
import com.elvovia.ad.core.listener.ErrorListener;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class AdRequestState {
    final AdKey adKey;
    final AdReference adRef;
    private final CacheFileCollection cacheFiles;
    final ErrorListener errorListener;
    /**
     * The head is taken first. Successful or cancelled downloads append their key at the tail, so
     * a later nextPending either skips the key because it is cached or resumes it.
     */
    ArrayDeque<CacheKey> pending;
    List<CacheKey> failed;
    List<CacheKey> started;
    /**
     * Holds error messages per resource. It is null before any failure and again after the single
     * report.
     */
    Map<CacheKey, List<String>> errorLog;
    int retryRound;
    boolean reported;

    AdRequestState(
            @NonNull final AdReference adRef,
            @NonNull final CacheFileCollection cacheFiles,
            @NonNull final List<CacheKey> resources,
            @NonNull final ErrorListener errorListener) {
        this.adRef = adRef;
        this.cacheFiles = cacheFiles;
        this.errorListener = errorListener;
        pending = new ArrayDeque<>();
        pending.addAll(resources);
        failed = new ArrayList<>();
        started = new ArrayList<>();
        errorLog = null;
        retryRound = 0;
        reported = false;

        // this can be null if ad is already GC'd.
        final AdData adData = adRef.getAd();
        if (adData != null) {
            this.adKey = adData.adKey;
        } else {
            this.adKey = null;
        }
    }

    final void requeueFailed() {
        // Counted before the move, so the first requeue gives round 1, which doubles the queue's
        // retry delay.
        retryRound++;
        for (CacheKey resource : failed) {
            pending.addLast(resource);
        }
        failed = new ArrayList<>();
    }

    final CacheKey nextPending() {
        if (!adRef.hasReference()) {
            // the ad is no longer referenced, so nothing more is downloaded for it.
            return null;
        }
        // skip resources that are already cached.
        while (!pending.isEmpty()) {
            final CacheKey pendingResource = pending.pollFirst();
            // Keys whose entry is already ready are dropped without a download, and several may be
            // consumed in one call.
            final CacheEntry entry = cacheFiles.getOrCreate(pendingResource);
            if (!entry.isReady()) {
                started.add(pendingResource);
                return pendingResource;
            }
        }
        return null;
    }

    static String joinErrors(@NonNull List<String> errors) {
        final StringBuilder result = new StringBuilder();
        result.append("[");
        for (final String item : errors) {
            // Each item is followed by a comma, so ["a","b"] gives "[a,b,]" and an empty list
            // gives "[]".
            result.append(item).append(",");
        }
        result.append("]");
        return result.toString();
    }
}
