/*
 * Holds the mutable data that the decoder's callbacks share, including the chunk queue and its
 * buffering test.
 */
package com.elvovia.ad.audio.mediacodec;

import android.media.AudioTrack;
import android.media.MediaCodec;

import com.elvovia.ad.movie.io.MediaChunk;

import java.util.ArrayDeque;

public final class DecoderState {

    public boolean prepared = false;
    public ArrayDeque<MediaChunk> queue = new ArrayDeque<>();
    public long playbackPositionUs;
    MediaCodec codec;
    AudioTrack audioTrack;
    final long maxBufferedUs;
    boolean endOfStream;
    boolean outputEnded;
    Runnable pendingCallback;
    long targetTimestampUs;
    Runnable drainCallback;

    DecoderState(long maxBufferedUs) {
        this.maxBufferedUs = maxBufferedUs;
    }

    /**
     * True at end of stream; otherwise the queued span must exceed maxBufferedUs. With a maximum
     * of 500000, stamps 0 to 500000 give false and 0 to 500001 give true; an empty queue gives
     * false.
     */
    final boolean hasBufferedEnough() {
        if (endOfStream) return true;
        return !queue.isEmpty() &&
                queue.peekLast().timestampUs -
                queue.peekFirst().timestampUs > maxBufferedUs;
    }

}
