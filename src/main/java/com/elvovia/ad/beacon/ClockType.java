/*
 * Selects the clock an ImpressionCriteria counts against, stored as an integer code that fromValue
 * turns back into a constant.
 */
package com.elvovia.ad.beacon;

import com.elvovia.ad.core.ErrorCode;
import com.elvovia.ad.error.UnknownDetailedErrorCode;

public enum ClockType {
    // ビーコンの ImpressionCriteria のカウントタイプ
    // 広告の再生時間とリアルタイムの2種類がある。
    MOVIE(1),
    REAL(2);

    public final int value;
    ClockType(int value) {
        this.value = value;
    }

    /**
     * Only 1 and 2 match; any other code, such as 0, throws UnknownDetailedErrorCode tagged
     * ENUM_UNKNOWN_EVENT_CLOCK_TYPE.
     */
    public static ClockType fromValue(final int value) throws UnknownDetailedErrorCode {
        for (ClockType e : ClockType.values()) {
            if (e.value == value) {
                return e;
            }
        }

        throw new UnknownDetailedErrorCode(ErrorCode.ENUM_UNKNOWN_EVENT_CLOCK_TYPE, value);
    }
}
