/*
 * Pairs a byte array with a separate length value.
 */
package com.elvovia.ad.cache.file;

public final class FileChunk {
    public final byte[] data;
    public final int length;

    FileChunk(final byte[] data, final int length) {
        this.data = data;
        this.length = length;
    }
}
