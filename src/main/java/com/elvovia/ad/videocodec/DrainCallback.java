/*
 * Records the drain completion and pulls chunks from the source into the input queue. The
 * completion runs at once if the stream ended or the window filled; otherwise later pumps retry
 * it.
 */
package com.elvovia.ad.videocodec;

import com.elvovia.ad.callback.Callback;

public final class DrainCallback implements Callback<DecoderState> {
    final VideoDecoder videoDecoder;
    final Runnable onDrained;

    @Override
    public void accept(DecoderState state) {
        state.drainDone = this.onDrained;
        videoDecoder.fillInputQueue(state);
        VideoDecoder.runDrainDoneIfReady(state);
    }

    public DrainCallback(VideoDecoder videoDecoder, Runnable onDrained) {
        this.videoDecoder = videoDecoder;
        this.onDrained = onDrained;
    }
}
