/*
 * Owns the chunk source and a DecoderState and runs callbacks against that state through the
 * HandlerExecutor base. It offers the queue-filling, channel-mask and track-teardown helpers that
 * the other callbacks use. Its public calls stop, flush or feed the codec by submitting callbacks.
 * feedInput also links the decode loop, pushing queued chunks into the codec before the next
 * DecodeStepCallback runs.
 */
package com.elvovia.ad.audio.mediacodec;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.os.Build;

import com.elvovia.ad.callback.Callback;
import com.elvovia.ad.callback.HandlerExecutor;
import com.elvovia.ad.movie.io.MediaChunk;
import com.elvovia.ad.movie.io.MediaChunkSource;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MediaCodecAudioDecoder extends HandlerExecutor<DecoderState> {

    static final String TAG = "com.elvovia.ad.a.k.a.a.a";

    final MediaChunkSource chunkSource;

    public MediaCodecAudioDecoder(
            Thread.UncaughtExceptionHandler uncaughtExceptionHandler,
            long maxBufferedDurationUs,
            MediaChunkSource chunkSource
    ) {
        // The state, with its buffering limit, is created once here and handed to the executor
        // base; callbacks receive a DecoderState when accepted.
        super("com.elvovia.ad.MediaCodecAudio", new DecoderState(maxBufferedDurationUs), uncaughtExceptionHandler);
        this.chunkSource = chunkSource;
    }

    /**
     * Queuing an end-of-stream chunk sets endOfStream, which makes hasBufferedEnough return true.
     */
    private static void enqueue(DecoderState state, MediaChunk chunk) {
        state.queue.addLast(chunk);
        if (chunk.endOfStream) state.endOfStream = true;
    }

    /**
     * Polls the source until the buffering test passes or the source returns null, so afterwards
     * the queue is either full enough or the source is dry for now.
     */
    final void fillQueue(DecoderState state) {
        while (!state.hasBufferedEnough()) {
            MediaChunk chunk = chunkSource.poll();
            if (chunk == null) break;
            enqueue(state, chunk);
        }
    }

    /**
     * Expects pendingCallback to be set. It is cleared before running, so the runnable may set a
     * new one without it being overwritten.
     */
    final void runPendingCallback(DecoderState state) {
        fillQueue(state);
        Runnable runnable = state.pendingCallback;
        state.pendingCallback = null;
        runnable.run();
    }

    // Counts from 1 to 8 are mapped; any other count keeps the mono mask.
    static int channelMask(int channelCount) {
        // Example: 3 channels give stereo plus front center.
        int channel = AudioFormat.CHANNEL_OUT_MONO;
        if (channelCount == 1) channel = AudioFormat.CHANNEL_OUT_MONO;
        else if (channelCount == 2) channel = AudioFormat.CHANNEL_OUT_STEREO;
        else if (channelCount == 3) channel = AudioFormat.CHANNEL_OUT_STEREO | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
        else if (channelCount == 4) channel = AudioFormat.CHANNEL_OUT_QUAD;
        else if (channelCount == 5) channel = AudioFormat.CHANNEL_OUT_QUAD | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
        else if (channelCount == 6) channel = AudioFormat.CHANNEL_OUT_5POINT1;
        else if (channelCount == 7) channel = AudioFormat.CHANNEL_OUT_5POINT1 | AudioFormat.CHANNEL_OUT_BACK_CENTER;
        else if (channelCount == 8) channel = AudioFormat.CHANNEL_OUT_7POINT1_SURROUND;
        return channel;
    }

    static void stopAudioTrack(DecoderState state) {
        // The null check makes repeated calls a no-op. DecodeStepCallback checks the cleared field
        // before building a new track.
        if (state.audioTrack != null) {
            state.audioTrack.stop();
            state.audioTrack.release();
            state.audioTrack = null;
        }
    }

    public final void stopDecoder(final Runnable runnable) {
        // Submitted with executeAtFront rather than execute. The track is torn down and the codec
        // is flushed but stays configured.
        executeAtFront(new Callback<DecoderState>() {
            @Override
            public final void accept(DecoderState state) {
                stopAudioTrack(state);
                if (state.codec != null) {
                    state.codec.flush();
                }
                runnable.run();
            }
        });
    }

    public final void flush(final boolean needSeek, final Runnable runnable) {
        execute(new Callback<DecoderState>() {
            @Override
            public final void accept(DecoderState state) {
                if (state.codec != null) {
                    state.codec.flush();
                    // Queued chunks are discarded only when a seek is needed and a codec exists;
                    // without a codec nothing is cleared, but the runnable still runs.
                    if (needSeek) state.queue.clear();
                }
                runnable.run();
            }
        });
    }

    // feeds queued chunks into the codec's free input buffers, then hands the state to the callback
    public final void feedInput(final Callback<DecoderState> callback) {
        execute(new Callback<DecoderState>() {
            @Override
            public final void accept(DecoderState state) {
                if (state.codec != null) {
                    fillQueue(state);
                    while (!state.queue.isEmpty()) {
                        // A zero timeout never blocks the executor thread; try-again-later means
                        // no input buffer is free, and the remaining chunks wait for the next call.
                        int inputBufferIndex = state.codec.dequeueInputBuffer(0);
                        if (inputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) break;
                        // The chunk is removed only after a free buffer is found, so no chunk is
                        // lost when none is free.
                        MediaChunk chunk = state.queue.pollFirst();
                        ByteBuffer inputBuffer = state.codec.getInputBuffers()[inputBufferIndex];
                        ((Buffer) inputBuffer).rewind();
                        inputBuffer.put(chunk.data, chunk.offset, chunk.size);
                        ((Buffer) inputBuffer).rewind();
                        state.codec.queueInputBuffer(inputBufferIndex, 0, chunk.size, chunk.timestampUs, chunk.flags);
                    }
                }
                // The callback runs even without a codec; a DecodeStepCallback then ends the loop.
                callback.accept(state);
            }
        });
    }

}
