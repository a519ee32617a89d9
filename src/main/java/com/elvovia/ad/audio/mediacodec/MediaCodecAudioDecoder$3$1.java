package com.elvovia.ad.audio.mediacodec;

import com.elvovia.ad.callback.Callback;

/**
 * Releases both the track and the codec; used by the decode loop when output ends.
 */
final class MediaCodecAudioDecoder$3$1 implements Callback<DecoderState> {

    @Override
    public final void accept(DecoderState state) {
        MediaCodecAudioDecoder.stopAudioTrack(state);
        if (state.codec != null) {
            state.codec.stop();
            state.codec.release();
            state.codec = null;
        }
    }

    final MediaCodecAudioDecoder$3 outer;

    MediaCodecAudioDecoder$3$1(MediaCodecAudioDecoder$3 outer) {
        this.outer = outer;
    }
}
