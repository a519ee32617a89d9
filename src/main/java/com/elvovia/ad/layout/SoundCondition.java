/*
 * Sound states an item's display can be limited to; ALWAYS at code 0 is also the default
 * LayoutConditions uses for a null condition.
 */
package com.elvovia.ad.layout;

import com.elvovia.ad.core.ErrorCode;
import com.elvovia.ad.error.UnknownDetailedErrorCode;

public enum SoundCondition {
    ALWAYS(0),
    ONLY_WHEN_ENABLED(1),
    ONLY_WHEN_DISABLED(2);
    public final int value;
    SoundCondition(final int value) {
        this.value = value;
    }

    /**
     * Codes other than 0, 1 and 2 throw UnknownDetailedErrorCode with
     * ENUM_UNKNOWN_CUSTOM_LAYOUT_SOUND_CONDITION.
     */
    public static SoundCondition fromValue(final int value) throws UnknownDetailedErrorCode {

        for (SoundCondition e : SoundCondition.values()) {
            if (e.value == value) {
                return e;
            }
        }

        throw new UnknownDetailedErrorCode(ErrorCode.ENUM_UNKNOWN_CUSTOM_LAYOUT_SOUND_CONDITION, value);

    }
}
