/*
 * Starts the decode loop with skipTrackSetup false when a codec exists but no AudioTrack does, so
 * the first step builds the track from the codec's output format. Otherwise it does nothing.
 */
package com.elvovia.ad.audio.mediacodec;

import com.elvovia.ad.callback.Callback;

public final class StartDecodingCallback implements Callback<DecoderState> {

    @Override
    public final void accept(DecoderState state) {
        if (state.codec != null) {
            if (state.audioTrack == null) {
                // start the decode loop while no AudioTrack has been set up yet
                decoder.feedInput(new DecodeStepCallback(
                        decoder,
                        false
                ));
            }
        }
    }

    final MediaCodecAudioDecoder decoder;

    public StartDecodingCallback(MediaCodecAudioDecoder decoder) {
        this.decoder = decoder;
    }
}
