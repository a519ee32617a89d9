package com.elvovia.ad.videocodec;

import com.elvovia.ad.callback.Callback;

public final class ResetCallback implements Callback {
    final VideoDecoder decoder;
    final java.lang.Runnable onReset;

    @Override
    public void accept(java.lang.Object arg) {
        DecoderState state = (DecoderState) arg;
        if (state.codec != null) {
            // Unlike a flush, all queued chunks are discarded by a fresh queue with the same
            // window.
            state.codec.codec.flush();
            state.outputQueue.clear();
            InputQueue inputQueue = state.inputQueue;
            state.inputQueue = new InputQueue(inputQueue.windowUs);
        }
        this.onReset.run();
    }

    public ResetCallback(VideoDecoder decoder, java.lang.Runnable onReset) {
        this.decoder = decoder;
        this.onReset = onReset;
    }
}
