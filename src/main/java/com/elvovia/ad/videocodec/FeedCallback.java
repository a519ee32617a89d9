/*
 * Submits pending chunks to the decoder until the queue empties or no input buffer is free, then
 * runs onFed.
 */
package com.elvovia.ad.videocodec;

import com.elvovia.ad.callback.Callback;

public final class FeedCallback implements Callback<DecoderState> {
    final VideoDecoder decoder;
    final Runnable onFed;

    @Override
    public void accept(DecoderState state) {
        VideoDecoder.feedInputs(state);
        this.onFed.run();
    }

    public FeedCallback(VideoDecoder decoder, Runnable onFed) {
        this.decoder = decoder;
        this.onFed = onFed;
    }
}
