/*
 * Picks one ad at random with a probability proportional to its weight. select checks
 * preconditions and keeps only sufficiently cached candidates with positive weight that the
 * validator allows at the given time. It lays their weights end to end on one line and picks the
 * interval hit by a random point. lastError is shared state: when nothing qualifies, its stored
 * code is returned and cleared.
 */
package com.elvovia.ad.core;

import com.elvovia.ad.cache.AdData;
import com.elvovia.ad.cache.AdKey;
import com.elvovia.ad.a.config.MediaInfo;
import com.elvovia.ad.util.Result;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

// selects an ad from sufficiently cached ads with respect to their weights.
public final class WeightedAdSelector implements AdSelector {
    private AdValidator validator;
    private Random random;
    private AtomicReference<ErrorCode> lastError;

    public WeightedAdSelector(AdValidator validator, Random random, AtomicReference<ErrorCode> lastError) {
        this.validator = validator;
        this.random = random;
        this.lastError = lastError;
    }

    @Override
    public final Result<AdData> select(AdSnapshot snapshot, long timestampMs) {
        SessionInfo session = snapshot.getSessionInfo();
        MediaInfo mediaInfo = snapshot.getMediaConfig();
        ErrorCode precondtionError = validator.checkPreconditions(session.slotId, session.environment, mediaInfo);
        if (precondtionError != null) {
            return Result.failure(precondtionError);
        }
        Map<AdKey, Long> nextPlayableTimestamps = snapshot.getInventory().getNextPlayableTimestamps();
        Collection<AdCandidate> candidates = snapshot.getCompleteAds(timestampMs);
        Double total = 0.0;
        int i = 0;
        // Sized for all candidates, but only the first i entries are filled, because skipped ads
        // take no slot.
        double[] lowerBounds = new double[candidates.size()];
        ArrayList<AdData> candidateList = new ArrayList<>();
        for (AdCandidate candidate : candidates) {
            AdData ad = candidate.ad;
            Long npt = nextPlayableTimestamps.get(ad.adKey);
            long nextPlayableTimestampMs = npt != null ? npt : 0L;
            // A weight of zero marks an ad not listed for the slot, so such an ad can never be
            // drawn.
            if (candidate.weight <= 0) {
                continue;
            }
            // is this ad in its caps?
            if (!validator.canPlayWithin(ad, session.slotId, session.environment, nextPlayableTimestampMs, timestampMs)) {
                continue;
            }
            // Example: weights 2 and 3 give lower bounds 0 and 2 and a total of 5.
            lowerBounds[i] = total;
            candidateList.add(ad);
            total = total + candidate.weight;
            i++;
        }

        int size = i;
        if (size <= 0) {
            // nothing can be selected. report the stored error, if any.
            ErrorCode lastErrorValue = lastError.getAndSet(null);
            return Result.failure(lastErrorValue != null ? lastErrorValue : ErrorCode.NO_CACHED_AD);
        }

        // weighted random choice over the cumulative lower bounds
        Double target = total * random.nextDouble();
        // With bounds 0 and 2, a target of 1.4 returns the first ad. Only intervals before the
        // last are checked, so 3.7 falls through to the last ad.
        for(i = 0; i < size - 1; i++) {
            if (lowerBounds[i] <= target && target < lowerBounds[i+1]) {
                return Result.success(candidateList.get(i));
            }
        }
        return Result.success(candidateList.get(size - 1));
    }
}
