/*
 * Runs the given runnable when accepted, without reading or changing the decoder state.
 */
package com.elvovia.ad.audio.mediacodec;

import com.elvovia.ad.callback.Callback;

public final class RunInOrderCallback implements Callback<DecoderState> {

    @Override
    public final void accept(DecoderState state) {
        runnable.run();
    }

    final MediaCodecAudioDecoder decoder;
    final Runnable runnable;

    public RunInOrderCallback(MediaCodecAudioDecoder decoder, Runnable runnable) {
        this.decoder = decoder;
        this.runnable = runnable;
    }
}
