/*
 * Maps integer codes 1 and 2 to the two lifetime constants.
 */
package com.elvovia.ad.cache;

import com.elvovia.ad.core.ErrorCode;
import com.elvovia.ad.error.UnknownDetailedErrorCode;

public enum LifetimeType {
    /** Defined by the server */
    INSTRUCTURED_BY_SERVER(1),
    UNTIL_IMPRESSION(2);

    /** Internal numeric code that represents this type */
    public final int code;

    LifetimeType(int code) {
        this.code = code;
    }

    /**
     * Scans values() linearly; any other code, including 0, throws UnknownDetailedErrorCode with
     * ENUM_UNKNOWN_LIFETIME_TYPE.
     */
    public static LifetimeType fromCode(int code) throws UnknownDetailedErrorCode {
        for (LifetimeType s : values()) {
            if (s.code == code) {
                return s;
            }
        }
        throw new UnknownDetailedErrorCode(
                ErrorCode.ENUM_UNKNOWN_LIFETIME_TYPE, code);
    }
}
