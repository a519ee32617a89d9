package com.elvovia.ad.movie.io;

/**
 * One encoded sample for a decoder: its bytes, time, MediaCodec buffer flags, and whether it ends
 * the stream.
 */
public final class MediaChunk {
    public final byte[] data;
    public final int offset;
    public final int size;
    public final long timestampUs;
    public final int flags;
    public final boolean endOfStream;

    /**
     * The sample is data[offset, offset + size); the array is stored as passed, not copied.
     */
    public MediaChunk(byte[] data, int offset, int size, long timestampUs, int flags, boolean endOfStream) {
        this.data = data;
        this.offset = offset;
        this.size = size;
        this.timestampUs = timestampUs;
        this.flags = flags;
        this.endOfStream = endOfStream;
    }
}
