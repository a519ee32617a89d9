package com.elvovia.ad.videocodec;

import com.elvovia.ad.callback.Callback;

public final class SeekCallback implements Callback {
    final VideoDecoder decoder;
    final long timeUs;
    final java.lang.Runnable onSeekDone;

    @Override
    public void accept(java.lang.Object arg) {
        DecoderState state = (DecoderState) arg;
        // Stores target and callback before decoding so a later pump can resume an unfinished
        // seek.
        state.seekTimeUs = timeUs;
        state.seekDone = onSeekDone;
        VideoDecoder.decodeUntilSeekTime(decoder, state);
    }

    public SeekCallback(VideoDecoder decoder, long timeUs, java.lang.Runnable onSeekDone) {
        this.decoder = decoder;
        this.timeUs = timeUs;
        this.onSeekDone = onSeekDone;
    }
}
