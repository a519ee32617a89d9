/*
 * Enumerates beacon event kinds, each tied to a fixed integer code that fromValue maps back to its
 * constant.
 */
package com.elvovia.ad.beacon;

import com.elvovia.ad.core.ErrorCode;
import com.elvovia.ad.error.UnknownDetailedErrorCode;

public enum BeaconType {
    // ビーコンの種別

    // 広告がインプレッションしたことを表す。
    IMPRESSION(1),
    VIEW_THROUGH(2),
    REDIRECT(3),
    PLAY_TIME(4),
    QUESTIONNAIRE(5),
    /**
     * Codes skip 6, 12 and 13, so fromValue rejects those values.
     */
    LOAD(7),
    CLOSE(8),
    PAUSE(9),
    RESUME(10),
    REPLAY(11),
    PROXY_SEND(14),

    // 全画面表示の開始・終了を表す。
    ENTER_FULL_SCREEN(15),
    EXIT_FULL_SCREEN(16),

    // シーク時に送られるビーコン
    SEEK(17),

    // ViewableImpressionを表すタイプ
    VIMP(18),
    OPEN_URL(19),
    READY(20),
    STALLED(21),
    RECOVERED(22);
    public final int value;
    BeaconType(int value) {
        this.value = value;
    }

    /**
     * Scans every constant in turn; a code with no match throws UnknownDetailedErrorCode carrying
     * ENUM_UNKNOWN_BEACON_TYPE and the rejected value.
     */
    public static BeaconType fromValue(final int value) throws UnknownDetailedErrorCode {

        for (BeaconType e : BeaconType.values()) {
            if (e.value == value) {
                return e;
            }
        }

        throw new UnknownDetailedErrorCode(ErrorCode.ENUM_UNKNOWN_BEACON_TYPE, value);

    }
}
