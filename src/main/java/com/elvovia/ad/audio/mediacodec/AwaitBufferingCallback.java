/*
 * Runs a runnable once the decoder has buffered enough input. It runs at once when there is no
 * codec or when filling the queue already meets the buffering test. Otherwise it is kept as the
 * state's drain callback for DataAvailableCallback to run later.
 */
package com.elvovia.ad.audio.mediacodec;

import com.elvovia.ad.callback.Callback;

public final class AwaitBufferingCallback implements Callback<DecoderState> {

    @Override
    public final void accept(DecoderState state) {
        if (state.codec == null) { runnable.run(); return; }
        state.drainCallback = runnable;
        decoder.fillQueue(state);
        if (state.drainCallback != null && state.hasBufferedEnough()) {
            Runnable runnable = state.drainCallback;
            // Cleared before running, so the same runnable cannot run a second time.
            state.drainCallback = null;
            runnable.run();
            return;
        }
    }

    final MediaCodecAudioDecoder decoder;
    final Runnable runnable;

    public AwaitBufferingCallback(MediaCodecAudioDecoder decoder, Runnable runnable) {
        this.decoder = decoder;
        this.runnable = runnable;
    }
}
