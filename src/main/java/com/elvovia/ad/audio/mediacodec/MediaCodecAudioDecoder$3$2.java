package com.elvovia.ad.audio.mediacodec;

import com.elvovia.ad.callback.Callback;

/**
 * Schedules the next decode round, carrying over the skip flag.
 */
final class MediaCodecAudioDecoder$3$2 implements Callback<DecoderState> {

    @Override
    public final void accept(DecoderState state) {
        outer.decoder.feedInput(new MediaCodecAudioDecoder$3(
                outer.decoder,
                outer.skipTrackSetup || skipTrackSetup
        ));
    }

    final MediaCodecAudioDecoder$3 outer;
    final boolean skipTrackSetup;

    MediaCodecAudioDecoder$3$2(MediaCodecAudioDecoder$3 outer, boolean skipTrackSetup) {
        this.outer = outer;
        this.skipTrackSetup = skipTrackSetup;
    }
}
