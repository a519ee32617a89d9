package com.elvovia.ad.movie.io;

/**
 * Hands encoded samples to a decoder, in order.
 */
public interface AudioDataSource {
    /** The next sample, or null when none is ready yet. */
    AudioChunk poll();
}
