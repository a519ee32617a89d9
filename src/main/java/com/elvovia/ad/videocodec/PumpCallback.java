/*
 * Advances decoding unless the codec is gone. A pending seek comes first, then a pending drain,
 * which only refills the input queue and checks completion. Otherwise the call reads chunks and
 * feeds them to the codec.
 */
package com.elvovia.ad.videocodec;

import com.elvovia.ad.callback.Callback;

public final class PumpCallback implements Callback<DecoderState> {
    final VideoDecoder decoder;

    @Override
    public void accept(DecoderState state) {
        if (state.codec == null) {
            return;
        }
        if (state.seekDone != null) {
            VideoDecoder.decodeUntilSeekTime(decoder, state);
            return;
        } else if (state.drainDone != null) {
            decoder.fillInputQueue(state);
            VideoDecoder.runDrainDoneIfReady(state);
            return;
        }

        decoder.pump(state);
    }

    public PumpCallback(VideoDecoder decoder) {
        this.decoder = decoder;
    }
}
