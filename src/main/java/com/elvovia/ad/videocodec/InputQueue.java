/*
 * Buffers compressed chunks between the source and the decoder. Pending chunks wait to be
 * submitted, and submitted ones are kept so a flush can requeue them. A time window caps how far
 * ahead the pending chunks may reach.
 */
package com.elvovia.ad.videocodec;

import com.elvovia.ad.movie.io.MediaChunk;

import java.util.ArrayDeque;

public final class InputQueue {
    ArrayDeque<MediaChunk> pendingInputs;
    ArrayDeque<MediaChunk> submittedInputs;
    final long windowUs;
    public long currentTimeUs;
    /**
     * Holds the timestamp of the latest submitted key frame; advanceTo makes it current once
     * output reaches it.
     */
    long pendingTimeUs;

    InputQueue(long windowUs) {
        pendingInputs = new ArrayDeque<MediaChunk>();
        submittedInputs = new ArrayDeque<MediaChunk>();
        this.windowUs = windowUs;
        currentTimeUs = 0L;
        pendingTimeUs = 0L;
    }

    /**
     * Acts only when a newer key frame is recorded and output has reached it. It then drops
     * submitted chunks older than that key frame. For example, pending 2000000 and timeUs 2040000
     * drop the chunks before 2000000 and set the current time to 2000000.
     */
    final void advanceTo(long timeUs) {
        if (pendingTimeUs != currentTimeUs && pendingTimeUs <= timeUs) {
            // Release out of scope resources.
            while (true) {
                if (submittedInputs.isEmpty()) {
                    break;
                }
                MediaChunk chunk = submittedInputs.peekFirst();
                if (chunk.timestampUs < pendingTimeUs) {
                    submittedInputs.pollFirst();
                } else {
                    break;
                }
            }
            currentTimeUs = pendingTimeUs;
        }
    }

    final void addInput(MediaChunk input) {
        pendingInputs.addLast(input);
    }

    final boolean hasPendingInput() {
        return !pendingInputs.isEmpty();
    }

    /**
     * The queue is full when the newest pending timestamp exceeds the oldest by more than the
     * window. For example, a window of 1000000 with pending chunks spanning 0..1033333 is full. An
     * empty queue is never full.
     */
    final boolean isFull() {
        return !pendingInputs.isEmpty() &&
                pendingInputs.peekLast().timestampUs -
                        pendingInputs.peekFirst().timestampUs > windowUs;
    }
}
