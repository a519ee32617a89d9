/*
 * Text alignment codes 1 to 3, decoded by fromValue; TextSettings falls back to CENTER when no
 * gravity is given.
 */
package com.elvovia.ad.layout;

import com.elvovia.ad.core.ErrorCode;
import com.elvovia.ad.error.UnknownDetailedErrorCode;

public enum TextGravity {
    CENTER(1),
    START(2),
    END(3);
    public final int value;
    TextGravity(final int value) {
        this.value = value;
    }

    /**
     * No constant has code 0, so 0 throws UnknownDetailedErrorCode here instead of mapping to the
     * CENTER default.
     */
    public static TextGravity fromValue(final int value) throws UnknownDetailedErrorCode {

        for (TextGravity e : TextGravity.values()) {
            if (e.value == value) {
                return e;
            }
        }

        throw new UnknownDetailedErrorCode(ErrorCode.ENUM_UNKNOWN_TEXT_GRAVITY, value);

    }
}
