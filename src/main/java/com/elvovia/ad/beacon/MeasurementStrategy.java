/*
 * Enumerates how an impression criterion measures time, each constant tied to an integer code that
 * ImpressionCriteria also feeds into its hash.
 */
package com.elvovia.ad.beacon;

import com.elvovia.ad.core.ErrorCode;
import com.elvovia.ad.error.UnknownDetailedErrorCode;

public enum MeasurementStrategy {
    ACCUMULATION(1),
    SUCCESSION(2),
    MOVIE_POSITION(3);
    public final int value;
    MeasurementStrategy(int value) {
        this.value = value;
    }

    /**
     * Codes outside 1 to 3 throw UnknownDetailedErrorCode with ENUM_UNKNOWN_MEASUREMENT_STRATEGY.
     */
    public static MeasurementStrategy fromValue(final int value) throws UnknownDetailedErrorCode {

        for (MeasurementStrategy e : MeasurementStrategy.values()) {
            if (e.value == value) {
                return e;
            }
        }

        throw new UnknownDetailedErrorCode(ErrorCode.ENUM_UNKNOWN_MEASUREMENT_STRATEGY, value);

    }
}
