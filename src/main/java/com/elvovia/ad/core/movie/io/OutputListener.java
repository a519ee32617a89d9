package com.elvovia.ad.core.movie.io;

/**
 * Told each time the video decoder releases a frame for rendering.
 */
public interface OutputListener {
    /**
     * Called once per released frame, so it may run many times.
     */
    void onOutput();
}
