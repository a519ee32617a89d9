/*
 * Playback display modes, each carrying a fixed integer value, 0 or 1.
 */
package com.elvovia.ad.playback;

public enum PlaybackMode {
    NORMAL(0),
    FULL_SCREEN(1);

    public final int value;

    PlaybackMode(int value) {
        this.value = value;
    }
}
