/*
 * Integer codes 1 to 7 for the content kinds a LayoutObject can hold; each LayoutObject factory
 * fixes one of these constants.
 */
package com.elvovia.ad.layout;

import com.elvovia.ad.core.ErrorCode;
import com.elvovia.ad.error.UnknownDetailedErrorCode;

public enum LayoutObjectType {
    TEXT(1),
    IMAGE(2),
    MOVIE(3),
    HTML(4),
    ANIMATED_IMAGE(5),
    PROGRESS_BAR(6),
    COUNT_CIRCLE(7);
    public final int value;
    LayoutObjectType(final int value) {
        this.value = value;
    }

    /**
     * Codes outside 1 to 7 throw UnknownDetailedErrorCode with
     * ENUM_UNKNOWN_CUSTOM_LAYOUT_OBJECT_TYPE.
     */
    public static LayoutObjectType fromValue(final int value) throws UnknownDetailedErrorCode {

        for (LayoutObjectType e : LayoutObjectType.values()) {
            if (e.value == value) {
                return e;
            }
        }

        throw new UnknownDetailedErrorCode(ErrorCode.ENUM_UNKNOWN_CUSTOM_LAYOUT_OBJECT_TYPE, value);

    }
}
