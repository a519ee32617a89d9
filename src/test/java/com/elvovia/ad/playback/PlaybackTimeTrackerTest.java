/*
 * Checks PlaybackTimeTracker through TrackerGroup, which passes position, duration,
 * visibility-ratio and stop updates on to each tracker it holds. Each tracker is built from
 * ImpressionCriteria giving a clock, a measurement strategy, a duration threshold and a minimum
 * ratio. When it fires, it adds the value it reports to fired, and it logs messages through
 * logger. MOVIE_POSITION fires when the position reaches the threshold, ACCUMULATION sums played
 * time across interruptions, and SUCCESSION needs the time to be uninterrupted.
 */
package com.elvovia.ad.playback;

import static org.junit.Assert.assertEquals;

import com.elvovia.ad.beacon.ClockType;
import com.elvovia.ad.beacon.ImpressionCriteria;
import com.elvovia.ad.beacon.MeasurementStrategy;
import com.elvovia.ad.cache.AdKey;
import com.elvovia.ad.core.listener.ErrorListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTimeTrackerTest {
    private final List<Long> fired = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final ErrorListener logger = new ErrorListener() {
        @Override public void onMessage(String message) { messages.add(message); }
        @Override public void onError(Throwable throwable) {}
    };

    /**
     * The fire callback ignores the media key and records only the reported value, so each
     * assertion shows the order and values of every firing.
     */
    private PlaybackTimeTracker tracker(ClockType clock, MeasurementStrategy strategy, long duration, double ratio) {
        return new PlaybackTimeTracker(logger, new ImpressionCriteria(clock, strategy, duration, ratio),
                (threshold, media) -> fired.add(threshold), new AdKey("ad", 1, "movie"));
    }

    @Test
    public void movieClockTrackersFireOnceByTheirStrategy() {
        PlaybackTimeTracker position = tracker(ClockType.MOVIE, MeasurementStrategy.MOVIE_POSITION, 2000, 0);
        PlaybackTimeTracker accumulation = tracker(ClockType.MOVIE, MeasurementStrategy.ACCUMULATION, 1000, 0);
        PlaybackTimeTracker succession = tracker(ClockType.MOVIE, MeasurementStrategy.SUCCESSION, 1000, 0);
        TrackerGroup group = new TrackerGroup(Arrays.asList(position, accumulation, succession));

        group.updatePosition(0);
        group.updatePosition(600);
        group.stopAll();           // succession starts over, accumulation keeps its 600
        // After a stop, the first update only sets a new baseline, so the 600 to 700 jump is not
        // counted by either counting strategy.
        group.updatePosition(700);
        group.updatePosition(1100);
        assertEquals(Arrays.asList(1000L), fired);  // accumulation: 600 + 400
        group.updatePosition(500); // a seek back only moves the baseline
        group.updatePosition(1400);
        assertEquals(Arrays.asList(1000L, 1300L), fired);  // succession: 400 + 900
        // The position tracker fires at 2000, its threshold, and the update to 2500 fires nothing
        // more; the other two trackers have already fired once.
        group.updatePosition(2000);
        group.updatePosition(2500);
        assertEquals(Arrays.asList(1000L, 1300L, 2000L), fired);
    }

    @Test
    public void positionTrackerUsesTheMovieDurationWhenItIsShorter() {
        TrackerGroup group = new TrackerGroup(Arrays.asList(
                tracker(ClockType.MOVIE, MeasurementStrategy.MOVIE_POSITION, 5000, 0)));
        // A duration of 3000, shorter than the 5000 threshold, fires at once with 3000. The
        // repeated update neither fires again nor adds a second log message.
        group.updateDuration(3000);
        group.updateDuration(3000);
        assertEquals(Arrays.asList(3000L), fired);
        assertEquals(1, messages.size());
    }

    @Test
    public void realClockCountsOnlyVisibleTime() {
        // On the real clock, time counts only while the ratio is at least the 0.5 minimum. Updates
        // at exactly 0.5 count, since succession fires on the uninterrupted 20000 to 21000
        // stretch.
        PlaybackTimeTracker accumulation = tracker(ClockType.REAL, MeasurementStrategy.ACCUMULATION, 1000, 0.5);
        PlaybackTimeTracker succession = tracker(ClockType.REAL, MeasurementStrategy.SUCCESSION, 1000, 0.5);
        // A movie-clock tracker with a threshold of 1 never fires here, because ratio updates do
        // not move the movie position.
        PlaybackTimeTracker movie = tracker(ClockType.MOVIE, MeasurementStrategy.ACCUMULATION, 1, 0);
        TrackerGroup group = new TrackerGroup(Arrays.asList(accumulation, succession, movie));

        group.updateRatio(10000, 0.6);
        group.updateRatio(10600, 0.6);
        group.updateRatio(10700, 0.4);   // hidden: succession starts over
        group.updateRatio(20000, 0.5);
        group.updateRatio(20400, 0.5);
        assertEquals(Arrays.asList(1000L), fired);
        group.updateRatio(21000, 0.9);
        assertEquals(Arrays.asList(1000L, 1000L), fired);
    }
}
