/*
 * Enumerates the click actions for a custom layout element, with NONE at code 0 and codes running
 * without gaps up to 7.
 */
package com.elvovia.ad.layout;

import com.elvovia.ad.core.ErrorCode;
import com.elvovia.ad.error.UnknownDetailedErrorCode;

public enum CustomLayoutClickType {
    NONE(0),
    PAUSE_RESUME(1),
    REDIRECT(2),
    PLAY_IN_FULLSCREEN(3),
    TOGGLE_SOUND(4),
    REPLAY(5),
    CLOSE(6),
    OPEN_URL(7);
    public final int value;
    CustomLayoutClickType(final int value) {
        this.value = value;
    }

    /**
     * Returns the constant whose code matches; any other code, such as 8 or -1, throws
     * UnknownDetailedErrorCode with ENUM_UNKNOWN_CUSTOM_LAYOUT_CLICK_TYPE.
     */
    public static CustomLayoutClickType fromValue(final int value) throws UnknownDetailedErrorCode {

        for (CustomLayoutClickType e : CustomLayoutClickType.values()) {
            if (e.value == value) {
                return e;
            }
        }

        throw new UnknownDetailedErrorCode(ErrorCode.ENUM_UNKNOWN_CUSTOM_LAYOUT_CLICK_TYPE, value);

    }
}
