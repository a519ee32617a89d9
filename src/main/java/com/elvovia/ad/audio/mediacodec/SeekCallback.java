package com.elvovia.ad.audio.mediacodec;

import com.elvovia.ad.callback.Callback;
import com.elvovia.ad.movie.io.MediaChunk;

/**
 * Seeks forward by discarding chunks before timestampUs, then runs the runnable once a chunk at or
 * after the target, or end of stream, is at the head.
 */
public final class SeekCallback implements Callback<DecoderState> {

    @Override
    public final void accept(DecoderState state) {
        // Without a codec there is nothing to seek, so the runnable completes at once.
        if (state.codec == null) { runnable.run(); return; }
        // set up the callback
        state.pendingCallback = runnable;
        // A new seek replaces any unfinished one, because both the callback and the target are
        // overwritten.
        state.targetTimestampUs = timestampUs;
        // False only when runnable is null. In that case the target is stored but nothing is
        // dropped.
        if (state.pendingCallback != null) {
            // drop chunks until one reaches the target timestamp
            // first, take from the existing queue
            while (!state.queue.isEmpty()) {
                // A target at or before the head drops nothing, because the head already satisfies
                // it.
                MediaChunk chunk = state.queue.peekFirst();
                if (chunk.endOfStream || chunk.timestampUs >= state.targetTimestampUs) {
                    decoder.runPendingCallback(state);
                    return;
                }
                // Queued chunks before the target are dropped and never decoded.
                state.queue.pollFirst();
            }
            // then - load from the source until the target timestamp is reached
            while (true) {
                MediaChunk chunk = decoder.chunkSource.poll();
                // The source has no more data yet; the callback stays pending so a later pass (see
                // DataAvailableCallback) can finish the seek.
                if (chunk == null) return;
                if (chunk.endOfStream || chunk.timestampUs >= state.targetTimestampUs) {
                    // The chunk that satisfies the target is kept as the new head; chunks before
                    // it are dropped without being queued.
                    state.queue.addLast(chunk);
                    // Recorded so the decode loop can finish once the codec's output has ended.
                    if (chunk.endOfStream) state.endOfStream = true;
                    decoder.runPendingCallback(state);
                    return;
                }
            }
        }
    }

    final MediaCodecAudioDecoder decoder;
    final Runnable runnable;
    final long timestampUs;

    public SeekCallback(MediaCodecAudioDecoder decoder, Runnable runnable, long timestampUs) {
        this.decoder = decoder;
        this.runnable = runnable;
        this.timestampUs = timestampUs;
    }
}
