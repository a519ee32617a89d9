package com.elvovia.ad.core;

import com.elvovia.ad.AdType;
import com.elvovia.ad.cache.AdData;
import com.elvovia.ad.cache.CacheKey;
import com.elvovia.ad.cache.PlayerType;
import com.elvovia.ad.image.CacheEntry;
import com.elvovia.ad.image.CacheFileCollection;
import com.elvovia.ad.util.Result;

import java.util.ArrayList;
import java.util.List;

// an ad together with its stats and cache entries for one snapshot.
public final class AdCandidate {
    public final AdData ad;
    // if this ad has no recorded next playable timestamp, this is 0.
    final long nextPlayableTimestampMs;
    // the cache state is computed from the current cache entries on each call.
    public CacheState getState() {
        // Secondary resources are checked first, so an uncached secondary resource gives NEVER
        // even when the main resource is fully cached.
        for (CacheEntry e : otherCacheStatuses) {
            // every secondary resource has to be cached.
            if (!e.isReady()) {
                return CacheState.NEVER;
            }
        }
        if (cacheStatus.isReady()) {
            // main resource is cached completely.
            return CacheState.COMPLETE;
        }
        // A ready main resource has already returned COMPLETE, so the partial-cache rules below
        // only apply to a main resource still being cached.
        if (ad.adType != AdType.MOVIE || ad.playerType != PlayerType.PARTIAL_CACHE_PLAYER ||
                ad.playbackWindow == null) {
            // only movies played by the partial cache player can be playable while partially cached.
            return CacheState.INSUFFICIENT;
        }
        Result<Integer> rs = cacheStatus.readSizeBytes();
        // A failed size read counts as insufficient. The size must be at least the threshold, so a
        // size equal to the threshold gives ENOUGH.
        if (!rs.success || rs.value < ad.playbackWindow.minBytes) {
            return CacheState.INSUFFICIENT;
        }
        return CacheState.ENOUGH;
    }

    /**
     * Selection weight from the slot caps. WeightedAdSelector skips candidates with a weight of 0
     * or below.
     */
    final int weight;
    public final boolean isEligible;

    CacheEntry cacheStatus;
    List<CacheEntry> otherCacheStatuses;

    private AdCandidate(AdData ad, long nextPlayableTimestampMs, int weight,
                        boolean isEligible, CacheEntry cacheStatus, List<CacheEntry> otherCacheStatuses) {
        this.ad = ad;
        this.nextPlayableTimestampMs = nextPlayableTimestampMs;
        this.weight = weight;
        this.isEligible = isEligible;
        this.cacheStatus = cacheStatus;
        this.otherCacheStatuses = otherCacheStatuses;
    }

    /**
     * Cache entries are taken, or created, from the shared collection, so candidates for the same
     * key share one entry.
     */
    public static AdCandidate create(AdData ad, long nextPlayableTimestampMs, int weight, CacheFileCollection cacheStatusCollection, boolean isEligible) {
        CacheEntry cacheStatus = cacheStatusCollection.getOrCreate(ad.videoKey);
        List<CacheEntry> otherCacheStatuses = new ArrayList<>();
        for(CacheKey key: ad.eventTypes) {
            // The main key is compared by reference. Only a key that is the same object as videoKey
            // is left out of the secondary list.
            if (ad.videoKey != key) {
                otherCacheStatuses.add(cacheStatusCollection.getOrCreate(key));
            }
        }

        return new AdCandidate(ad, nextPlayableTimestampMs, weight, isEligible, cacheStatus, otherCacheStatuses);
    }
}
