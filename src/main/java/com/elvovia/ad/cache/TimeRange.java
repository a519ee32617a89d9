package com.elvovia.ad.cache;

/** Describes a time-range */
public final class TimeRange {
    /** Start of the range */
    public final long startMs;
    /** End of the range */
    public final long endMs;

    public TimeRange(long startMs, long endMs) {
        this.startMs = startMs;
        this.endMs = endMs;
    }
}
