/*
 * Stops and releases the decoder if one exists, then clears it from state so later callbacks see
 * no codec. onReleased runs in both cases.
 */
package com.elvovia.ad.videocodec;

import com.elvovia.ad.callback.Callback;

public final class ReleaseCodecCallback implements Callback<DecoderState> {
    final VideoDecoder videoDecoder;
    final Runnable onReleased;

    @Override
    public void accept(DecoderState state) {
        if (state.codec != null) {
            state.codec.codec.stop();
            state.codec.codec.release();
            state.codec = null;
        }
        this.onReleased.run();
    }

    public ReleaseCodecCallback(VideoDecoder videoDecoder, Runnable onReleased) {
        this.videoDecoder = videoDecoder;
        this.onReleased = onReleased;
    }
}
