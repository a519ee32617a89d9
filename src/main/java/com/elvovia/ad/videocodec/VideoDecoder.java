/*
 * Runs every video decoding task on one handler thread against a single DecoderState. Chunks are
 * polled from the source into the input queue, rewritten from length-prefixed to start-code NAL
 * units and submitted to the codec. The callbacks then render the decoded frames. Seek and drain
 * store one-shot completions in state, and the helpers here run and clear them once their
 * condition holds.
 */
package com.elvovia.ad.videocodec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.os.Build;

import com.elvovia.ad.callback.Callback;
import com.elvovia.ad.callback.HandlerExecutor;
import com.elvovia.ad.movie.io.MediaChunk;
import com.elvovia.ad.movie.io.MediaChunkSource;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class VideoDecoder extends HandlerExecutor<DecoderState> {
    static final String TAG = "com.elvovia.ad.a.k.a.b.c";

    public VideoDecoder(Thread.UncaughtExceptionHandler handler, long bufferDurationUs, MediaChunkSource source) {
        super("com.elvovia.ad.MediaCodecVideo", new DecoderState(bufferDurationUs), handler);
        this.source = source;
    }

    /**
     * Sets baseTimeUs to the latest presented time before running the runnable, so the deadline
     * window in OutputCallback counts from the current frame.
     */
    public final void runOnDecoderThread(final Runnable runnable) {
        this.execute(new Callback<DecoderState>() {
            @Override
            public final void accept(DecoderState state) {
                state.baseTimeUs = state.presentationTimeUs;
                runnable.run();
            }
        });
    }

    /**
     * Submits one pending chunk to a free input buffer without waiting, and returns false when no
     * buffer is free. A key frame records its time as pendingTimeUs, and each submitted chunk is
     * kept for a later flush.
     */
    static boolean feedInput(DecoderState state) {
        int bufferIndex = state.codec.codec.dequeueInputBuffer(0L);
        if (bufferIndex >= 0) {
            ByteBuffer inputBuffer;
            // getInputBuffer exists only from API 21, so older devices index the buffer array
            // instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                inputBuffer = state.codec.codec.getInputBuffers()[bufferIndex];
            } else {
                inputBuffer = state.codec.codec.getInputBuffer(bufferIndex);
            }
            InputQueue inputQueue = state.inputQueue;
            MediaChunk chunk = null;
            if (!inputQueue.pendingInputs.isEmpty()) {
                chunk = inputQueue.pendingInputs.pollFirst();
                // The key frame flag is also passed as the queue flags below.
                boolean isKeyFrame = chunk.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME;
                if (isKeyFrame) {
                    inputQueue.pendingTimeUs = chunk.timestampUs;
                }
                inputQueue.submittedInputs.addLast(chunk);
            }
            // Convert length-prefixed NAL units into start-code-prefixed ones.
            byte[] nalu = new byte[]{0, 0, 0, 1};
            ByteBuffer sample = ByteBuffer.wrap(chunk.data, chunk.offset, chunk.size);
            // An array buffer keeps the limit of its last frame, so the whole capacity is freed.
            ((Buffer) inputBuffer).clear();
            // Each unit is a 4-byte big-endian length followed by its bytes. For example, a length
            // of 5 becomes 00 00 00 01 plus those 5 bytes. Copying stops at a negative or
            // truncated length or when the input buffer lacks room.
            while (sample.remaining() >= 4) {
                int naluSize = sample.getInt();
                if (naluSize < 0 || naluSize > sample.remaining()
                        || inputBuffer.remaining() < nalu.length + naluSize) {
                    break;
                }
                inputBuffer.put(nalu);
                // wrap set the sample's position to the chunk offset, so reading the backing array
                // at position() starts at the right byte.
                inputBuffer.put(sample.array(), sample.position(), naluSize);
                ((Buffer) sample).position(sample.position() + naluSize);
            }
            // The bytes written become the submitted size. lastInputTimeUs feeds the deadline
            // check in OutputCallback.
            int bufferLimit = inputBuffer.position();
            ((Buffer) inputBuffer).position(0);
            ((Buffer) inputBuffer).limit(bufferLimit);
            state.codec.codec.queueInputBuffer(bufferIndex, 0, bufferLimit, chunk.timestampUs, chunk.flags);
            state.lastInputTimeUs = chunk.timestampUs;
            return true;
        }
        return false;
    }

    // Feeds input and drops decoded frames until the first frame at or after the seek time is rendered.
    // Gives up after five empty output polls in a row, leaving the seek pending.
    static void decodeUntilSeekTime(VideoDecoder decoder, DecoderState state) {
        if (state.codec == null) {
            runSeekDone(state);
            return;
        }
        // Each outer pass resets the retry count. The inner loop feeds pending input first, then
        // polls the source, and waits on output only when neither made progress. A successful feed
        // starts a new pass.
        while (true) {
            int retryCount = 0;
            while (true) {
                if (state.inputQueue.hasPendingInput()) {
                    if (feedInput(state)) {
                        break;
                    }
                } else if (!state.endOfStream) {
                    MediaChunk chunk = decoder.source.poll();
                    boolean added;
                    if (chunk == null) {
                        added = false;
                    } else {
                        state.inputQueue.addInput(chunk);
                        if (chunk.endOfStream) {
                            state.endOfStream = true;
                        }
                        added = true;
                    }
                    if (added) {
                        continue;
                    }
                }

                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                // Each poll waits up to 10 ms. After five misses retryCount is 5, so the next miss
                // returns and the seek stays pending.
                int outputIndex = state.codec.dequeueOutput(bufferInfo, 10000L);
                if (outputIndex < 0) {
                    if (retryCount >= 5) {
                        state.inputQueue.hasPendingInput();
                        return;
                    }
                    retryCount++;
                    continue;
                }
                // Frames before the target are released without rendering but still advance the
                // input window.
                if (bufferInfo.presentationTimeUs < state.seekTimeUs) {
                    state.codec.releaseOutput(outputIndex, false);
                    state.inputQueue.advanceTo(bufferInfo.presentationTimeUs);
                    break;
                }

                // The first frame at or after the target is rendered and becomes both the
                // presented time and the base time.
                state.codec.releaseOutput(outputIndex, true);
                state.presentationTimeUs = bufferInfo.presentationTimeUs;
                state.lastOutputTimeUs = bufferInfo.presentationTimeUs;
                state.inputQueue.advanceTo(state.lastOutputTimeUs);
                state.baseTimeUs = state.presentationTimeUs;
                runSeekDone(state);
                return;
            }
        }
    }

    /**
     * Callers set drainDone or check it first. It runs once the source has ended or the pending
     * window is full, then it is cleared so it fires only once.
     */
    static void runDrainDoneIfReady(DecoderState state) {
        if (state.endOfStream || state.inputQueue.isFull()) {
            state.drainDone.run();
            state.drainDone = null;
        }
    }

    final void pump(DecoderState state) {
        fillInputQueue(state);
        feedInputs(state);
    }

    /**
     * Polls the source until end of stream, a full window or a null poll. The end-of-stream chunk
     * is itself queued so it reaches the codec.
     */
    final void fillInputQueue(DecoderState state) {
        while (true) {
            if (!state.endOfStream && !state.inputQueue.isFull()) {
                MediaChunk chunk = this.source.poll();
                if (chunk == null) {
                    break;
                }
                state.inputQueue.addInput(chunk);
                if (chunk.endOfStream) {
                    state.endOfStream = true;
                }
            } else {
                break;
            }
        }
    }

    final MediaChunkSource source;

    /**
     * Feeding stops at the first chunk that finds no free input buffer, so this never waits.
     */
    static void feedInputs(DecoderState state) {
        while (state.inputQueue.hasPendingInput() && feedInput(state)) {
        }
    }

    static void runSeekDone(DecoderState state) {
        if (state.seekDone != null) {
            state.seekDone.run();
            state.seekDone = null;
        }
    }

    public static interface StopCallback {
        void onStopped(boolean stopped);
    }
}
