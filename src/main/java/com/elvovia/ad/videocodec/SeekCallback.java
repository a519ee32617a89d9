/*
 * Records the seek target and its completion in state, then decodes forward. If the seek is left
 * pending, later pump callbacks resume it before doing anything else.
 */
package com.elvovia.ad.videocodec;

import com.elvovia.ad.callback.Callback;

public final class SeekCallback implements Callback<DecoderState> {
    final VideoDecoder decoder;
    final long timeUs;
    final Runnable onSeekDone;

    @Override
    public void accept(DecoderState state) {
        state.seekTimeUs = timeUs;
        state.seekDone = onSeekDone;
        VideoDecoder.decodeUntilSeekTime(decoder, state);
    }

    public SeekCallback(VideoDecoder decoder, long timeUs, Runnable onSeekDone) {
        this.decoder = decoder;
        this.timeUs = timeUs;
        this.onSeekDone = onSeekDone;
    }
}
