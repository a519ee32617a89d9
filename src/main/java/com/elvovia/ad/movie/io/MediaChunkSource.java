package com.elvovia.ad.movie.io;

/**
 * Hands encoded samples to a decoder, in order.
 */
public interface MediaChunkSource {
    /** The next sample, or null when none is ready yet. */
    MediaChunk poll();
}
