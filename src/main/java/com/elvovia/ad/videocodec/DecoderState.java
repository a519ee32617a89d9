package com.elvovia.ad.videocodec;

import android.annotation.TargetApi;

import java.util.PriorityQueue;

@TargetApi(16)
public final class DecoderState {
    boolean endOfStream;
    CodecWrapper codec;
    public long presentationTimeUs;
    final PriorityQueue<OutputEntry> outputQueue = new PriorityQueue<>();
    java.lang.Runnable drainDone;
    long lastInputTimeUs = 0;
    long lastOutputTimeUs = 0;
    long baseTimeUs;
    long seekTimeUs;
    Runnable seekDone;
    public com.elvovia.ad.videocodec.InputQueue inputQueue;

    DecoderState(long windowUs) {
        inputQueue = new com.elvovia.ad.videocodec.InputQueue(windowUs);
    }

    /**
     * Ordered by presentation time so the output queue always yields the earliest decoded frame
     * first.
     */
    static final class OutputEntry implements Comparable {
        final int bufferIndex;
        final android.media.MediaCodec.BufferInfo bufferInfo;

        OutputEntry(int bufferIndex, android.media.MediaCodec.BufferInfo bufferInfo) {
            this.bufferIndex = bufferIndex;
            this.bufferInfo = bufferInfo;
        }

        @Override
        public final int compareTo(Object other) {
            com.elvovia.ad.videocodec.DecoderState.OutputEntry outputEntry = (com.elvovia.ad.videocodec.DecoderState.OutputEntry)other;
            // The difference is cast to int, so only gaps within the int range give a correct
            // sign.
            long times = this.bufferInfo.presentationTimeUs - outputEntry.bufferInfo.presentationTimeUs;
            return (int)times;
        }
    }
}
