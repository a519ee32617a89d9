/*
 * Ends decoding by releasing the audio track and the codec. Clearing the codec makes later decode
 * steps do nothing, and feedInput only passes the state on.
 */
package com.elvovia.ad.audio.mediacodec;

import com.elvovia.ad.callback.Callback;

final class ReleaseOnEndCallback implements Callback<DecoderState> {

    @Override
    public final void accept(DecoderState state) {
        MediaCodecAudioDecoder.stopAudioTrack(state);
        if (state.codec != null) {
            state.codec.stop();
            state.codec.release();
            state.codec = null;
        }
    }

    final DecodeStepCallback outer;

    ReleaseOnEndCallback(DecodeStepCallback outer) {
        this.outer = outer;
    }
}
