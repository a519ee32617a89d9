/*
 * Tears down the audio track, then stops, releases and clears the codec, and finally runs the
 * runnable. Each part is skipped when already gone, so the runnable runs even if nothing was set
 * up.
 */
package com.elvovia.ad.audio.mediacodec;

import com.elvovia.ad.callback.Callback;

public final class ReleaseCodecCallback implements Callback<DecoderState> {

    @Override
    public final void accept(DecoderState state) {
        MediaCodecAudioDecoder.stopAudioTrack(state);
        if (state.codec != null) {
            state.codec.stop();
            state.codec.release();
            state.codec = null;
        }
        runnable.run();
    }

    final MediaCodecAudioDecoder decoder;
    final Runnable runnable;

    public ReleaseCodecCallback(MediaCodecAudioDecoder decoder, Runnable runnable) {
        this.decoder = decoder;
        this.runnable = runnable;
    }
}
