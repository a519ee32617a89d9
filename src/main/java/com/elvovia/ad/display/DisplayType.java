/*
 * Display decisions, each tied to a fixed integer code so that a decision can be parsed back from
 * that number.
 */
package com.elvovia.ad.display;

import com.elvovia.ad.core.ErrorCode;
import com.elvovia.ad.error.UnknownDetailedErrorCode;

public enum DisplayType {
    SHOW_NEW_AD(1),
    SHOW_CACHED_AD(2),
    NOT_SHOW(3),
    ;

    public final int code;

    DisplayType(int code) {
        this.code = code;
    }

    /**
     * Does a linear search over all values; a code with no match, such as 0 or 4, throws instead
     * of returning null.
     */
    public static DisplayType fromCode(int code) throws UnknownDetailedErrorCode {
        for (DisplayType entry : DisplayType.values()) {
            if (entry.code == code) {
                return entry;
            }
        }
        throw new UnknownDetailedErrorCode(ErrorCode.ENUM_UNKNOWN_AD_CHECK_RESPONSE_TYPE, code);
    }
}
