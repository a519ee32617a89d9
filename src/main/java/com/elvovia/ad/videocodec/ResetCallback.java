/*
 * Flushes a live decoder and discards all output and input, replacing the input queue with an
 * empty one of the same window. Unlike a flush, no submitted chunk is fed again. onReset always
 * runs.
 */
package com.elvovia.ad.videocodec;

import com.elvovia.ad.callback.Callback;

public final class ResetCallback implements Callback<DecoderState> {
    final VideoDecoder decoder;
    final Runnable onReset;

    @Override
    public void accept(DecoderState state) {
        if (state.codec != null) {
            state.codec.codec.flush();
            state.outputQueue.clear();
            state.inputQueue = new InputQueue(state.inputQueue.windowUs);
        }
        this.onReset.run();
    }

    public ResetCallback(VideoDecoder decoder, Runnable onReset) {
        this.decoder = decoder;
        this.onReset = onReset;
    }
}
