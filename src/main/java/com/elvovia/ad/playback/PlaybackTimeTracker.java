/*
 * Decides when one impression threshold has been reached and reports it once through the listener.
 * Under the MOVIE clock it follows player positions, either firing as soon as the position reaches
 * the threshold or summing forward steps. Under the REAL clock it sums wall-time steps while
 * visibility meets the required ratio. With SUCCESSION, any break resets the sum; with the other
 * summing strategy, progress carries across breaks. After firing, every later update is ignored.
 */
package com.elvovia.ad.playback;

import com.elvovia.ad.core.listener.ErrorListener;
import com.elvovia.ad.beacon.ClockType;
import com.elvovia.ad.beacon.ImpressionCriteria;
import com.elvovia.ad.beacon.MeasurementStrategy;
import com.elvovia.ad.cache.AdKey;

public final class PlaybackTimeTracker {

    public interface ThresholdListener {
        void onThreshold(long threshold, ImpressionCriteria media);
    }

    private final ErrorListener logger;
    private final ImpressionCriteria media;
    private final ThresholdListener context;
    private final AdKey contentId;
    private long lastPositionMs;
    private long accumulatedMs;
    private boolean hasLastSample;
    private boolean fired;

    public PlaybackTimeTracker(ErrorListener logger, ImpressionCriteria media, ThresholdListener context, AdKey contentId) {
        this.logger = logger;
        this.media = media;
        this.context = context;
        this.contentId = contentId;
        this.lastPositionMs = 0L;
        this.accumulatedMs = 0L;
        this.hasLastSample = false;
        this.fired = false;
    }

    private void fire(long value) {
        this.fired = true;
        context.onThreshold(value, media);
    }

    /**
     * Marks a break in MOVIE tracking: the next position starts a new segment, and under
     * SUCCESSION the sum restarts at zero.
     */
    public final void stop() {
        if (fired || media.clockType != ClockType.MOVIE) {
            return;
        }
        if (!hasLastSample) {
            return;
        }
        if (media.strategy == MeasurementStrategy.SUCCESSION) {
            accumulatedMs = 0L;
        }
        hasLastSample = false;
    }

    public final void updateMoviePosition(long posMs) {
        if (fired || media.clockType != ClockType.MOVIE) {
            return;
        }
        // Only the position matters here. For example, a 2000 ms threshold fires at the first
        // position of 2000 or more, and that position is the reported value.
        if (media.strategy == MeasurementStrategy.MOVIE_POSITION) {
            // ビューアビリティに関わらず更新
            if (posMs >= media.duration) {
                fire(posMs); // 指定された時間以降
            }
            return;
        }
        // A forward step adds time, so positions 1000 then 1500 add 500. A backward seek, such as
        // 5000 to 1000, adds nothing and only re-anchors at the new position.
        if (hasLastSample && posMs >= lastPositionMs) {
            long deltaMs = posMs - lastPositionMs;
            accumulatedMs += deltaMs;
        } else {
            // begin to count
            hasLastSample = true;
        }
        // Checked on the first sample as well, so a zero threshold fires immediately with 0.
        if (accumulatedMs >= media.duration) {
            fire(accumulatedMs);
        }
        lastPositionMs = posMs;
    }

    // ClockType == REAL の場合に呼び出される
    public final void updateRealPlayback(long timestampMs, double viewabilitySatisfiedRatio) {
        if (fired || media.clockType != ClockType.REAL) {
            return;
        }
        // While visible, time since the previous visible sample is added; visible samples at 1000
        // and 1200 add 200.
        if (ViewabilityUtil.isVisibleEnough(viewabilitySatisfiedRatio, media.ratio)) {
            if (hasLastSample) {
                long deltaMs = timestampMs - lastPositionMs;
                accumulatedMs += deltaMs;
            } else {
                // begin to count
                hasLastSample = true;
            }
            if (accumulatedMs >= media.duration) {
                fire(accumulatedMs);
            }
        } else if (hasLastSample) {
            if (media.strategy == MeasurementStrategy.SUCCESSION) {
                accumulatedMs = 0L;
            }
            hasLastSample = false;
        }
        // Stored even while not visible; the next visible sample starts a new segment, so the
        // hidden gap is never counted.
        lastPositionMs = timestampMs;
    }

    /**
     * Only MOVIE_POSITION uses the media length. It fires with the estimated length even when that
     * is shorter than the threshold, which is only logged; for example, a 10000 estimate against a
     * 15000 threshold fires with 10000.
     */
    public final void checkDuration(long estimatedMediaDurationMs) {
        if (fired || media.clockType != ClockType.MOVIE) {
            return;
        }
        if (media.strategy != MeasurementStrategy.MOVIE_POSITION) {
            return;
        }
        if (estimatedMediaDurationMs < media.duration) {
            // this is not fatal
            logger.onMessage(
                    String.format("eventThresholdMs is larger than movie duration. ccid = %s, thresholdMs = %d, (estimated) movie duration = %d",
                            contentId.getKey(), media.duration, estimatedMediaDurationMs));
        }
        // use entire period if possible
        fire(estimatedMediaDurationMs);
    }
}
