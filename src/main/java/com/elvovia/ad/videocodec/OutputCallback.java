/*
 * Runs one output step per call. It dequeues at most one decoded buffer without waiting and
 * renders the earliest queued frame if that frame falls before the window deadline. At end of
 * output it stops the decoder; otherwise it may ask the listener for another step. Each dequeued
 * buffer also schedules a pump so input keeps flowing.
 */
package com.elvovia.ad.videocodec;

import android.media.MediaCodec;

import com.elvovia.ad.callback.Callback;
import com.elvovia.ad.core.movie.io.OutputListener;
import com.elvovia.ad.util.NoOpRunnable;

public final class OutputCallback implements Callback<DecoderState> {
    final VideoDecoder videoDecoder;
    final VideoDecoder.StopCallback stopCallback;
    final OutputListener listener;
    final long windowUs;
    /**
     * This value becomes the presentation time stored in state when output runs out.
     */
    final int fallbackTimeUs;

    /**
     * stopCallback receives true only when this call released a live codec, and false when none
     * was left.
     */
    private void stopCodec(DecoderState state) {
        boolean sendResult;

        if (state.codec != null) {
            sendResult = true;
            state.codec.codec.stop();
            state.codec.codec.release();
            state.codec = null;
        } else {
            sendResult = false;
        }
        stopCallback.onStopped(sendResult);
    }

    @Override
    public void accept(DecoderState decoderState) {
        // Frames at or after baseTimeUs plus windowUs are held back. For example, a base of
        // 1000000 and a window of 500000 render only frames before 1500000.
        long deadlineUs = decoderState.baseTimeUs + this.windowUs;

        if (decoderState.codec == null) {
            stopCodec(decoderState);
            return;
        }

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int dequeueResult = decoderState.codec.dequeueOutput(bufferInfo, 0L);
        if (dequeueResult >= 0) {
            decoderState.outputQueue.add(new DecoderState.OutputEntry(dequeueResult, bufferInfo));

            // The pump runs as a separate task, and it checks the codec again because the codec
            // may be released before the task runs.
            videoDecoder.execute(new Callback<DecoderState>() {
                @Override
                public final void accept(DecoderState state) {
                    if (state.codec != null) {
                        videoDecoder.pump(state);
                    }

                    NoOpRunnable.INSTANCE.run();
                }
            });
        } else if (dequeueResult == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            // Queued indices refer to the old buffer set, so they are discarded.
            decoderState.outputQueue.clear();
        }
        // This is computed before rendering. Output has ended once end of stream is set and the
        // queue is empty or its head carries no data.
        boolean endOfOutput = decoderState.endOfStream && (decoderState.outputQueue.isEmpty() || decoderState.outputQueue.peek().bufferInfo.size <= 0);
        if (!decoderState.outputQueue.isEmpty()) {
            DecoderState.OutputEntry entry = decoderState.outputQueue.peek();
            // At end of stream, a zero-size head is never rendered.
            if (!decoderState.endOfStream || entry.bufferInfo.size > 0) {
                if (entry.bufferInfo.presentationTimeUs < deadlineUs) {
                    entry = decoderState.outputQueue.remove();
                    decoderState.codec.releaseOutput(entry.bufferIndex, true);
                    decoderState.presentationTimeUs = entry.bufferInfo.presentationTimeUs;
                    decoderState.lastOutputTimeUs = entry.bufferInfo.presentationTimeUs;
                    decoderState.inputQueue.advanceTo(decoderState.lastOutputTimeUs);
                }
            }
        }
        if (endOfOutput) {
            decoderState.presentationTimeUs = this.fallbackTimeUs;
            stopCodec(decoderState);
            return;
        } else {
            // The listener is asked for another step only while input is still arriving, nothing
            // is queued and the last input lies before the deadline. Otherwise the step ends until
            // something else triggers one.
            if (!decoderState.endOfStream && decoderState.outputQueue.isEmpty() && decoderState.lastInputTimeUs < deadlineUs) {
                this.listener.onOutput();
                return;
            }
            return;
        }
    }

    public OutputCallback(VideoDecoder videoDecoder, VideoDecoder.StopCallback stopCallback, OutputListener listener, long windowUs, int fallbackTimeUs) {
        this.videoDecoder = videoDecoder;
        this.stopCallback = stopCallback;
        this.listener = listener;
        this.windowUs = windowUs;
        this.fallbackTimeUs = fallbackTimeUs;
    }
}
