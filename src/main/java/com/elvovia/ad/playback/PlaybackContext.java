/*
 * Record of one ad playback. The constructor fixes the ad state, session, beacon type, mode,
 * autoplay flag, duration and visibility ratio. The impression criteria, custom parameters and the
 * started and completed flags stay at Java defaults (null or false) until assigned.
 */
package com.elvovia.ad.playback;

import com.elvovia.ad.beacon.BeaconType;
import com.elvovia.ad.beacon.ImpressionCriteria;
import com.elvovia.ad.core.AdLoadState;
import com.elvovia.ad.core.SessionInfo;

import java.util.Map;

public final class PlaybackContext {

    public final AdLoadState adInfo;
    public final SessionInfo playerConfig;
    public final BeaconType assetInfo;
    public final PlaybackMode mode;
    public final boolean autoPlay;
    public final long durationMs;
    public final double visibilityRatio;
    public ImpressionCriteria adMedia;
    public Map<String, String> customParams;
    public boolean started;
    public boolean completed;

    public PlaybackContext(AdLoadState adInfo, SessionInfo playerConfig, BeaconType assetInfo, PlaybackMode mode,
                           boolean autoPlay, long durationMs, double visibilityRatio) {
        this.adInfo = adInfo;
        this.playerConfig = playerConfig;
        this.assetInfo = assetInfo;
        this.mode = mode;
        this.autoPlay = autoPlay;
        this.durationMs = durationMs;
        this.visibilityRatio = visibilityRatio;
    }
}
