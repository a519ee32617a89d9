package com.elvovia.ad.testing;

import com.elvovia.ad.movie.io.AudioChunk;
import com.elvovia.ad.movie.io.AudioDataSource;

import java.util.ArrayDeque;

/** Samples handed to a decoder in the order they are added. */
public class ChunkSource implements AudioDataSource {
    private final ArrayDeque<AudioChunk> chunks = new ArrayDeque<>();

    @Override
    public synchronized AudioChunk poll() {
        return chunks.pollFirst();
    }

    public synchronized void add(AudioChunk chunk) {
        chunks.addLast(chunk);
    }
}
