/*
 * Fans each playback event out to a list of trackers in list order: position, visibility, duration
 * and stop. Each tracker ignores events meant for the other clock type, so one call can update
 * MOVIE and REAL trackers alike.
 */
package com.elvovia.ad.playback;

import java.util.List;

public final class TrackerGroup {

    private List<PlaybackTimeTracker> trackers;

    public TrackerGroup(List<PlaybackTimeTracker> trackers) {
        this.trackers = trackers;
    }

    public final void stopAll() {
        for (PlaybackTimeTracker tracker : trackers) {
            tracker.stop();
        }
    }

    public final void updatePosition(long posMs) {
        for (PlaybackTimeTracker tracker : trackers) {
            tracker.updateMoviePosition(posMs);
        }
    }

    public final void updateRatio(long currentTimeMs, double visibleRatio) {
        for (PlaybackTimeTracker tracker : trackers) {
            tracker.updateRealPlayback(currentTimeMs, visibleRatio);
        }
    }

    public final void updateDuration(long mediaDurationMs) {
        for (PlaybackTimeTracker tracker : trackers) {
            tracker.checkDuration(mediaDurationMs);
        }
    }
}
