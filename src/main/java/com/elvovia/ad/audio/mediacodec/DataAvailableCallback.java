/*
 * Reacts to new data from the chunk source in one of two modes. While a pending callback waits for
 * a target timestamp, it skips chunks before that time and then runs the callback. Otherwise it
 * tops up the queue and releases a waiting drain callback once enough is buffered.
 */
package com.elvovia.ad.audio.mediacodec;

import com.elvovia.ad.callback.Callback;
import com.elvovia.ad.movie.io.MediaChunk;

public final class DataAvailableCallback implements Callback<DecoderState> {

    @Override
    public final void accept(DecoderState state) {
        if (state.pendingCallback != null) {
            // drop chunks until one reaches the target timestamp
            // first, take from the existing queue
            while (!state.queue.isEmpty()) {
                MediaChunk chunk = state.queue.peekFirst();
                // Example: a target of 1000 with queued stamps 200, 600 and 1000 drops the first
                // two and runs the callback with 1000 at the head.
                if (chunk.endOfStream || chunk.timestampUs >= state.targetTimestampUs) {
                    decoder.runPendingCallback(state);
                    return;
                }
                state.queue.pollFirst();
            }
            // then - load from the source until the target timestamp is reached
            while (true) {
                MediaChunk chunk = decoder.chunkSource.poll();
                // The source is dry for now, so pendingCallback stays set and a later call resumes
                // the search; chunks polled before the target were simply not kept.
                if (chunk == null) return;
                if (chunk.endOfStream || chunk.timestampUs >= state.targetTimestampUs) {
                    state.queue.addLast(chunk);
                    if (chunk.endOfStream) state.endOfStream = true;
                    decoder.runPendingCallback(state);
                    return;
                }
            }
        } else {
            decoder.fillQueue(state);
            if (state.drainCallback != null && state.hasBufferedEnough()) {
                Runnable runnable = state.drainCallback;
                state.drainCallback = null;
                runnable.run();
                return;
            }
        }
    }

    final MediaCodecAudioDecoder decoder;

    public DataAvailableCallback(MediaCodecAudioDecoder decoder) {
        this.decoder = decoder;
    }
}
