/*
 * Builds per-session ad candidates from a fixed list of ads. For each ad, getAdsForSession looks
 * up its next playable timestamp, derives a weight from the slot caps and asks the validator
 * whether it may play at the given time. It then wraps these with live cache entries in an
 * AdCandidate. The getters return the stored list and maps themselves.
 */
package com.elvovia.ad.core;

import com.elvovia.ad.cache.AdData;
import com.elvovia.ad.cache.AdKey;
import com.elvovia.ad.cache.PriorityEntry;
import com.elvovia.ad.image.CacheFileCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// contains ads, and stats about them.
public interface AdInventory {
    List<AdCandidate> getAdsForSession(SessionInfo session, long timestampMs);

    List<AdData> getAds();
    Map<AdKey, Long> getNextPlayableTimestamps();
    Map<String, List<PriorityEntry>> getSlotCaps();

    final class AdInventoryImpl implements AdInventory {
        private final List<AdData> ads;
        private Map<AdKey, Long> nextPlayableTimestamps;
        private Map<String, List<PriorityEntry>> slotCaps;
        // used to retrieve actual cache status.
        private final CacheFileCollection cacheStatusProvider;

        // used to check whether an ad can be played at a given timestamp
        private AdValidator validator;


        public AdInventoryImpl(List<AdData> ads, Map<AdKey, Long> nextPlayableTimestamps, Map<String, List<PriorityEntry>> slotCaps, CacheFileCollection cacheStatusProvider, AdValidator validator) {
            this.ads = ads;
            this.nextPlayableTimestamps = nextPlayableTimestamps;
            this.slotCaps = slotCaps;
            this.cacheStatusProvider = cacheStatusProvider;
            this.validator = validator;
        }

        @Override
        public final List<AdCandidate> getAdsForSession(SessionInfo session, long timestampMs) {
            List<AdCandidate> rv = new ArrayList<>();
            for (AdData ad : ads) {
                // Ads with no recorded timestamp get 0.
                Long npt = nextPlayableTimestamps.get(ad.adKey);
                long nextPlayableTimestampMs = npt != null ? npt : 0L;
                // The weight depends on the session's slot, so the same ad can weigh differently
                // per slot.
                int weight = findCap(session.slotId, ad.adKey);
                boolean isEligible = validator.canPlayAt(ad, session.slotId, session.environment, timestampMs);
                // A new candidate is built for every ad on every call, in the order of ads;
                // ineligible ads are included with isEligible false.
                rv.add(AdCandidate.create(ad, nextPlayableTimestampMs, weight, cacheStatusProvider, isEligible));
            }
            return rv;
        }

        // 1 if the slot has no caps, 0 if the ad is not listed for the slot.
        private int findCap(String slotId, AdKey adKey) {
            if (slotCaps == null) {
                return 1;
            }
            // Example: caps for slot s1 of [(A, 3), (B, 0)] give A weight 3 and B weight 0, and an
            // unlisted C gets 0. A slot with no list gives every ad 1.
            List<PriorityEntry> caps = slotCaps.get(slotId);
            if (caps == null) {
                return 1;
            }
            // Matching uses equals on AdKey, and if an ad appears twice the first entry wins.
            for(PriorityEntry e: caps) {
                if (e.entry.equals(adKey)) {
                    return e.index;
                }
            }
            return 0;
        }

        @Override
        public final List<AdData> getAds() {
            return ads;
        }
        @Override
        public final Map<AdKey, Long> getNextPlayableTimestamps() {
            return nextPlayableTimestamps;
        }
        @Override
        public final Map<String, List<PriorityEntry>> getSlotCaps() {
            return slotCaps;
        }
    }

}
