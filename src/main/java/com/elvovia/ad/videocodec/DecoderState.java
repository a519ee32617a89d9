/*
 * Holds the mutable state that every decoder task shares on the decoder thread. This covers the
 * codec, the end-of-stream flag, timing marks, pending seek and drain completions, decoded output
 * ordered by presentation time, and the input window.
 */
package com.elvovia.ad.videocodec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.os.Build;

import java.util.PriorityQueue;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public final class DecoderState {
    boolean endOfStream;
    CodecWrapper codec;
    public long presentationTimeUs;
    final PriorityQueue<OutputEntry> outputQueue = new PriorityQueue<>();
    /**
     * drainDone and seekDone are one-shot completions: a callback sets them, and a helper runs and
     * clears them once their condition holds.
     */
    Runnable drainDone;
    long lastInputTimeUs = 0;
    long lastOutputTimeUs = 0;
    long baseTimeUs;
    long seekTimeUs;
    Runnable seekDone;
    public InputQueue inputQueue;

    DecoderState(long windowUs) {
        inputQueue = new InputQueue(windowUs);
    }

    /**
     * Orders decoded buffers by presentation time, so the queue head is the earliest frame. For
     * example, 40000 comes before 73333.
     */
    static final class OutputEntry implements Comparable<OutputEntry> {
        final int bufferIndex;
        final MediaCodec.BufferInfo bufferInfo;

        OutputEntry(int bufferIndex, MediaCodec.BufferInfo bufferInfo) {
            this.bufferIndex = bufferIndex;
            this.bufferInfo = bufferInfo;
        }

        @Override
        public final int compareTo(OutputEntry outputEntry) {
            long times = this.bufferInfo.presentationTimeUs - outputEntry.bufferInfo.presentationTimeUs;
            return (int)times;
        }
    }
}
