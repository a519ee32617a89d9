package com.elvovia.ad.movie.io;

import java.nio.ByteBuffer;

/**
 * Byte range of a shared buffer, given by a starting offset and a length.
 */
final class BufferSlice {

    // offset from the beginning of the buffer.
    final int offset;
    // size of the slice.
    final int size;
    // backing buffer
    final ByteBuffer buffer;

    BufferSlice(int offset, int size, ByteBuffer src) {
        this.offset = offset;
        this.size = size;
        this.buffer = src;
    }
}
