/*
 * Flushes a live decoder, drops decoded output and requeues submitted chunks so they are fed
 * again. onFlushed runs whether or not a decoder exists.
 */
package com.elvovia.ad.videocodec;

import com.elvovia.ad.callback.Callback;

public final class FlushCallback implements Callback<DecoderState> {
    final VideoDecoder decoder;
    final Runnable onFlushed;

    @Override
    public void accept(DecoderState state) {
        if (state.codec != null) {
            state.codec.codec.flush();
            state.outputQueue.clear();

            // Move submitted inputs back to the pending queue so they are fed again.
            InputQueue inputQueue = state.inputQueue;
            // Moving from the tail of submitted to the head of pending keeps the order: submitted
            // [a,b] with pending [c] becomes [a,b,c].
            while (!inputQueue.submittedInputs.isEmpty()) {
                inputQueue.pendingInputs.addFirst(inputQueue.submittedInputs.pollLast());
            }
        }
        this.onFlushed.run();
    }

    public FlushCallback(VideoDecoder decoder, Runnable onFlushed) {
        this.decoder = decoder;
        this.onFlushed = onFlushed;
    }
}
