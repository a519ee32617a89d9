/*
 * Playback states an item's display can be limited to; ALWAYS at code 0 is also the default
 * LayoutConditions uses for a null condition.
 */
package com.elvovia.ad.layout;

import com.elvovia.ad.core.ErrorCode;
import com.elvovia.ad.error.UnknownDetailedErrorCode;

public enum PlaybackCondition {
    ALWAYS(0),
    ONLY_WHEN_PLAYING(1),
    ONLY_WHEN_PAUSED(2);
    public final int value;
    PlaybackCondition(final int value) {
        this.value = value;
    }

    /**
     * Codes other than 0, 1 and 2 throw UnknownDetailedErrorCode with
     * ENUM_UNKNOWN_CUSTOM_LAYOUT_PLAYBACK_CONDITION.
     */
    public static PlaybackCondition fromValue(final int value) throws UnknownDetailedErrorCode {

        for (PlaybackCondition e : PlaybackCondition.values()) {
            if (e.value == value) {
                return e;
            }
        }

        throw new UnknownDetailedErrorCode(ErrorCode.ENUM_UNKNOWN_CUSTOM_LAYOUT_PLAYBACK_CONDITION, value);

    }
}
