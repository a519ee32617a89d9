/*
 * Maps integer codes 1 and 2 to the full-cache and partial-cache player types.
 */
package com.elvovia.ad.cache;

import com.elvovia.ad.core.ErrorCode;
import com.elvovia.ad.error.UnknownDetailedErrorCode;

public enum PlayerType {
    FULL_CACHE_PLAYER(1),
    PARTIAL_CACHE_PLAYER(2);

    /** Internal numeric code that represents this type */
    public final int code;

    PlayerType(int code) {
        this.code = code;
    }

    /**
     * Scans values() linearly; any other code throws UnknownDetailedErrorCode with
     * ENUM_UNKNOWN_MOVIE_PLAYER_TYPE.
     */
    public static PlayerType fromCode(int code) throws UnknownDetailedErrorCode {
        for (PlayerType s : values()) {
            if (s.code == code) {
                return s;
            }
        }
        throw new UnknownDetailedErrorCode(
                ErrorCode.ENUM_UNKNOWN_MOVIE_PLAYER_TYPE, code);
    }
}
