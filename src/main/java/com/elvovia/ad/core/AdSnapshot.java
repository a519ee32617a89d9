/*
 * Bundles one session with a media config and an inventory so a selector can query candidates.
 * getAllAds asks the inventory for fresh candidates for the stored session on each call.
 * getCompleteAds filters those by their cache state at that moment, so two calls can differ as
 * caching progresses.
 */
package com.elvovia.ad.core;

import com.elvovia.ad.a.config.MediaInfo;

import java.util.ArrayList;
import java.util.List;

// session info, media config and ad inventory used for ad selection.
public interface AdSnapshot {
    SessionInfo getSessionInfo();
    MediaInfo getMediaConfig();
    AdInventory getInventory();

    List<AdCandidate> getAllAds(long timestampMs);
    // ads whose cache state is COMPLETE or ENOUGH
    List<AdCandidate> getCompleteAds(long timestampMs);


    public final class AdSnapshotImpl implements AdSnapshot {
        private final SessionInfo sessionInfo;
        private final MediaInfo mediaConfig;
        private final AdInventory inventory;
        private final AdValidator validator;


        public AdSnapshotImpl(SessionInfo sessionInfo, MediaInfo mediaConfig, AdInventory inventory, AdValidator validator) {
            this.sessionInfo = sessionInfo;
            this.mediaConfig = mediaConfig;
            this.inventory = inventory;
            this.validator = validator;
        }

        @Override
        public final SessionInfo getSessionInfo() {
            return sessionInfo;
        }

        @Override
        public final MediaInfo getMediaConfig() {
            return mediaConfig;
        }

        @Override
        public final AdInventory getInventory() {
            return inventory;
        }

        @Override
        public final List<AdCandidate> getAllAds(long timestampMs) {
            return inventory.getAdsForSession(sessionInfo, timestampMs);
        }

        @Override
        public final List<AdCandidate> getCompleteAds(long timestampMs) {
            List<AdCandidate> rv = new ArrayList<>();
            // Each call rebuilds every candidate through the inventory and reads its cache state
            // now. INSUFFICIENT and NEVER ads are dropped, and input order is kept.
            for (AdCandidate candidate: getAllAds(timestampMs)) {
                CacheState cacheState = candidate.getState();
                if (cacheState == CacheState.COMPLETE || cacheState == CacheState.ENOUGH) {
                    rv.add(candidate);
                }
            }
            return rv;
        }
    }
}
