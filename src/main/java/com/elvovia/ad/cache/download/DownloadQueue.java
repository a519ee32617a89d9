/*
 * Holds one priority level: a deque of ad requests waiting for slots and a set of requests with
 * failures waiting for the next retry round. requeueFailed moves the set into the deque, and
 * computeTimeout derives the retry delay from the set.
 */
package com.elvovia.ad.cache.download;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

final class DownloadQueue {
    ArrayDeque<AdRequestState> requests;
    Set<AdRequestState> failedRequests;
    private final long interval;
    final long computeTimeout() {
        // the shift is the lowest retry round of the active requests, at most 10.
        int shift = 10;
        for (final AdRequestState adRequestState : failedRequests) {
            shift = Math.min(shift, adRequestState.retryRound);
        }
        // For example, interval 500 with lowest round 2 gives 2000 ms; the cap of 10 limits the
        // delay to 1024 times the interval.
        return interval << shift;
    }

    DownloadQueue(long interval) {
        this.interval = interval;
        this.requests = new ArrayDeque<>();
        failedRequests = new HashSet<>();
    }

    final void requeueFailed() {
        for (final AdRequestState adRequestState : failedRequests) {
            adRequestState.requeueFailed();
            requests.addLast(adRequestState);
        }
        failedRequests = new HashSet<>();
    }
}
