/*
 * Detailed error for a numeric code with no matching constant. The message records the fallback
 * code's name and value and the unknown number, and there is no cause.
 */
package com.elvovia.ad.error;

import com.elvovia.ad.core.ErrorCode;

public final class UnknownDetailedErrorCode extends DetailedError {
    public UnknownDetailedErrorCode(ErrorCode defaultErrorCode, int unknownDetailedErrorCode) {
        super(defaultErrorCode,
                String.format("DetailedErrorCode name %s: DetailedErrorCode enum value: %d, " +
                                "unknown enum value %d",
                        defaultErrorCode.name(), defaultErrorCode.value, unknownDetailedErrorCode), null);
    }
}
