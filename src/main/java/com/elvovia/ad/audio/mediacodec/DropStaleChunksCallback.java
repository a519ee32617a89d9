/*
 * Tops up the queue from the chunk source, then discards queued chunks that fall before the
 * playback position plus an offset.
 */
package com.elvovia.ad.audio.mediacodec;

import com.elvovia.ad.callback.Callback;
import com.elvovia.ad.movie.io.MediaChunk;

public final class DropStaleChunksCallback implements Callback<DecoderState> {

    @Override
    public final void accept(DecoderState state) {
        if (state.codec != null) {
            // Example: position 2000000 and offset 500000 give 2500000, so a chunk at 2400000 is
            // dropped and one at 2600000 stays at the head.
            long revertTarget = state.playbackPositionUs + offsetUs;
            decoder.fillQueue(state);
            // discard upto revertTarget. We stop at the first buffer whose
            // timestamp >= revertTarget
            while (!state.queue.isEmpty() &&
                    state.queue.peekFirst().timestampUs < revertTarget) {
                MediaChunk chunk = state.queue.pollFirst();
                // Removing the end-of-stream chunk ends the dropping; state.endOfStream stays
                // true.
                if (chunk.endOfStream) {
                    // reached end of stream
                    return;
                }
            }
            if (state.queue.isEmpty()) {
                // the buffer is completely stale
            }
        }
    }

    final MediaCodecAudioDecoder decoder;
    final long offsetUs;

    public DropStaleChunksCallback(MediaCodecAudioDecoder decoder, long offsetUs) {
        this.decoder = decoder;
        this.offsetUs = offsetUs;
    }
}
