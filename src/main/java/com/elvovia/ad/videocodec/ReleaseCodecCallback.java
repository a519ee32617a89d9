package com.elvovia.ad.videocodec;

import com.elvovia.ad.callback.Callback;

public final class ReleaseCodecCallback implements Callback {
    final VideoDecoder videoDecoder;
    final java.lang.Runnable onReleased;

    @Override
    public void accept(java.lang.Object arg) {
        DecoderState state = (DecoderState) arg;
        // Stop before release; the null codec makes later tasks skip their work.
        if (state.codec != null) {
            state.codec.codec.stop();
            state.codec.codec.release();
            state.codec = null;
        }
        this.onReleased.run();
    }

    public ReleaseCodecCallback(VideoDecoder videoDecoder, java.lang.Runnable onReleased) {
        this.videoDecoder = videoDecoder;
        this.onReleased = onReleased;
    }
}
