package com.elvovia.ad.cache;

/**
 * How much of a partial-cache movie must be on disk before it may play.
 */
public final class PlaybackWindow {
    /**
     * Counted in bytes of the file on disk, not as a fraction.
     */
    public final long minBytes;

    public PlaybackWindow(long minBytes) {
        this.minBytes = minBytes;
    }
}
