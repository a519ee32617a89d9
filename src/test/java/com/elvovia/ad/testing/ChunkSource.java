package com.elvovia.ad.testing;

import com.elvovia.ad.movie.io.MediaChunk;
import com.elvovia.ad.movie.io.MediaChunkSource;

import java.util.ArrayDeque;

/** Samples handed to a decoder in the order they are added. */
public class ChunkSource implements MediaChunkSource {
    /**
     * The test thread adds while a decoder thread polls, hence the locking. poll gives null when
     * empty.
     */
    private final ArrayDeque<MediaChunk> chunks = new ArrayDeque<>();

    @Override
    public synchronized MediaChunk poll() {
        return chunks.pollFirst();
    }

    public synchronized void add(MediaChunk chunk) {
        chunks.addLast(chunk);
    }
}
