/*
 * Continues the decode loop by feeding input and then running a new DecodeStepCallback. The skip
 * flag is ORed, so once a step sets it, every later step in that chain keeps it.
 */
package com.elvovia.ad.audio.mediacodec;

import com.elvovia.ad.callback.Callback;

final class NextDecodeStepCallback implements Callback<DecoderState> {

    @Override
    public final void accept(DecoderState state) {
        outer.decoder.feedInput(new DecodeStepCallback(
                outer.decoder,
                outer.skipTrackSetup || skipTrackSetup
        ));
    }

    final DecodeStepCallback outer;
    final boolean skipTrackSetup;

    NextDecodeStepCallback(DecodeStepCallback outer, boolean skipTrackSetup) {
        this.outer = outer;
        this.skipTrackSetup = skipTrackSetup;
    }
}
