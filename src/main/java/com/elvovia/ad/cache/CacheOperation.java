/*
 * Pairs an operation type with the AdKey it targets and a timestamp. OperationType maps integer
 * codes 0–2 to constants.
 */
package com.elvovia.ad.cache;

import com.elvovia.ad.core.ErrorCode;
import com.elvovia.ad.error.UnknownDetailedErrorCode;

public final class CacheOperation {

    public final OperationType operationType;
    public final AdKey asset;

    /**
     * Boxed, so it may be null; the constructor stores it unchecked.
     */
    public final Long timestampMs;

    public CacheOperation(OperationType operationType, AdKey asset, Long timestampMs) {
        this.operationType = operationType;
        this.asset = asset;
        this.timestampMs = timestampMs;
    }

    public enum OperationType {
        NONE(0),
        SET_NEXT_PLAYABLE_TIMESTAMP_MS(1),
        DELETE(2);

        public final int code;

        OperationType(int code) {
            this.code = code;
        }

        /**
         * Scans values() in order; any code other than 0, 1 or 2 throws UnknownDetailedErrorCode
         * with ENUM_UNKNOWN_OPERATION_TYPE.
         */
        public static OperationType fromCode(int code) throws UnknownDetailedErrorCode {
            for (OperationType s : values()) {
                if (s.code == code) {
                    return s;
                }
            }
            throw new UnknownDetailedErrorCode(
                    ErrorCode.ENUM_UNKNOWN_OPERATION_TYPE, code);
        }
    }
}
