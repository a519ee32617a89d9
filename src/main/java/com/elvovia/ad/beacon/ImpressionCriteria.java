/*
 * States when an event counts: the clock to measure on, how time is measured, the minimum duration
 * and the visible-area ratio, with value equality so matching criteria compare equal.
 */
package com.elvovia.ad.beacon;

public final class ImpressionCriteria {
    // 計測に使う時計の種別 (動画の再生時間または実時間)
    public final ClockType clockType;
    // 合計時間や連続時間など
    public final MeasurementStrategy strategy;
    // 何s以上など
    public final long duration;
    // メディアに対する有効表示面積の割合
    public final double ratio;
    // ↑の値を 10^-6 単位の整数にしたもの
    private final int ratioMicros;

    public ImpressionCriteria(final ClockType clockType, final MeasurementStrategy strategy, final long duration, final double ratio) {
        this.clockType = clockType;
        this.strategy = strategy;
        this.duration = duration;
        this.ratio = ratio;
        // Truncates toward zero at six decimals, and equals compares this value: 0.5 and 0.5000001
        // both give 500000, so they are equal.
        this.ratioMicros = (int) (ratio * 1e6);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ImpressionCriteria)) {
            return false;
        }
        ImpressionCriteria other = (ImpressionCriteria)obj;
        return (
                clockType == other.clockType &&
                        strategy == other.strategy &&
                        duration == other.duration &&
                        ratioMicros == other.ratioMicros
        );
    }

    @Override
    public int hashCode() {
        int r = 2969 + clockType.value;
        r = 2969 * r + strategy.value;
        // The long duration is cast to int, so only its low 32 bits enter the hash.
        r = 2969 * r + (int)duration;
        r = 2969 * r + ratioMicros;
        return r;
    }
}
