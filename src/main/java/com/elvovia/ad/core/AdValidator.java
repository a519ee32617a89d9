/*
 * Checks used during selection. WeightedAdSelector treats a non-null result of checkPreconditions
 * as a failure and filters candidates with canPlayWithin. AdInventoryImpl sets eligibility from
 * canPlayAt.
 */
package com.elvovia.ad.core;

import com.elvovia.ad.AdEnvironment;
import com.elvovia.ad.cache.AdData;
import com.elvovia.ad.a.config.MediaInfo;

public interface AdValidator {
    ErrorCode checkPreconditions(String slotId, AdEnvironment environment, MediaInfo mediaInfo);
    boolean isPlayable(AdData ad, long lastPlayTimestampMs);
    boolean canPlay(AdData ad, String slotId, AdEnvironment environment);
    boolean canPlayAt(AdData ad, String slotId, AdEnvironment environment, long adCandidatePlayTimestampMs);
    boolean canPlayWithin(AdData ad, String slotId, AdEnvironment environment, long nextPlayableTimestampMs, long timestampMs);
}
