/*
 * Performs one step of the audio decode loop. It makes sure an AudioTrack exists, takes at most
 * one output buffer from the codec and writes its PCM bytes to the track. It then submits a
 * NextDecodeStepCallback, which feeds more input and runs a fresh step. The loop stops when there
 * is no codec, when a step finds no track while told to skip track setup, or when end of stream
 * releases the codec.
 */
package com.elvovia.ad.audio.mediacodec;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import com.elvovia.ad.callback.Callback;

import java.nio.Buffer;
import java.nio.ByteBuffer;

final class DecodeStepCallback implements Callback<DecoderState> {

    @Override
    public final void accept(DecoderState state) {
        // Without a codec the step returns without submitting a successor, which ends the loop.
        if (state.codec != null) {
            boolean trackSetupChanged = false;
            if (state.audioTrack == null) {
                // Once a loop has created a track, later steps carry skipTrackSetup true. If the
                // track is then torn down elsewhere, the loop stops here instead of building a new
                // one.
                if (skipTrackSetup) return;
                MediaCodecAudioDecoder.stopAudioTrack(state);
                // setup AudioTrack with the output buffer format
                MediaFormat format = state.codec.getOutputFormat();
                int encoding = AudioFormat.ENCODING_PCM_16BIT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // the PCM encoding key is only read on Android N and later
                    if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                        encoding = format.getInteger(MediaFormat.KEY_PCM_ENCODING);
                    }
                }
                int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                int channel = MediaCodecAudioDecoder.channelMask(channelCount);
                int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                int minBufferSize = AudioTrack.getMinBufferSize(
                        sampleRate,
                        channel,
                        encoding
                );
                // The minimum buffer size for this rate, mask and encoding becomes the track's
                // buffer size, in streaming mode.
                state.audioTrack = new AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        sampleRate,
                        channel,
                        encoding,
                        minBufferSize,
                        AudioTrack.MODE_STREAM
                );
                state.audioTrack.play();
                // Passed on to the next step, so that step and its successors skip creating a
                // track when none exists.
                trackSetupChanged = true;
            }
            Callback<DecoderState> releaseCodec = new ReleaseOnEndCallback(this);
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // A zero timeout polls without waiting; a negative result is one of the info codes
            // handled below.
            int outputBufferIndex = state.codec.dequeueOutputBuffer(bufferInfo, 0);
            if (outputBufferIndex >= 0) {
                if (state.audioTrack != null) {
                    // Only the end-of-stream flag ends decoding; an empty buffer without it is
                    // released like any other.
                    state.outputEnded = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    // Example: an empty final buffer with the end flag releases the codec and
                    // returns without a successor. A final buffer with data is written first, and
                    // the loop ends on a later try-again result once endOfStream is also set.
                    if (bufferInfo.size <= 0 && state.outputEnded) {
                        releaseCodec.accept(state);
                        return;
                    }
                    ByteBuffer bb = state.codec.getOutputBuffers()[outputBufferIndex];
                    ((Buffer) bb).position(bufferInfo.offset);
                    byte[] data = new byte[bufferInfo.size];
                    bb.get(data, 0, bufferInfo.size);
                    state.audioTrack.write(data, 0, bufferInfo.size);
                    // false returns the buffer to the codec without rendering it to a surface.
                    state.codec.releaseOutputBuffer(outputBufferIndex, false);
                }
            } else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // The codec has given its end-of-stream output and has nothing more, so decoding is
                // finished.
                if (state.endOfStream && state.outputEnded) {
                    releaseCodec.accept(state);
                    return;
                }
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // nothing to do
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The old track is stopped and released before a new one is built from the changed
                // output format; this rebuild happens even when skipTrackSetup is set.
                MediaCodecAudioDecoder.stopAudioTrack(state);
                // setup AudioTrack with the output buffer format
                MediaFormat format = state.codec.getOutputFormat();
                int encoding = AudioFormat.ENCODING_PCM_16BIT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // the PCM encoding key is only read on Android N and later
                    if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                        encoding = format.getInteger(MediaFormat.KEY_PCM_ENCODING);
                    }
                }
                int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                int channel = MediaCodecAudioDecoder.channelMask(channelCount);
                int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                int minBufferSize = AudioTrack.getMinBufferSize(
                        sampleRate,
                        channel,
                        encoding
                );
                state.audioTrack = new AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        sampleRate,
                        channel,
                        encoding,
                        minBufferSize,
                        AudioTrack.MODE_STREAM
                );
                state.audioTrack.play();
                trackSetupChanged = true;
            }
            // Each step submits the next through execute instead of calling it directly, and that
            // successor feeds input before decoding again.
            decoder.execute(new NextDecodeStepCallback(
                    this,
                    trackSetupChanged
            ));
        }
    }

    final MediaCodecAudioDecoder decoder;
    final boolean skipTrackSetup;

    DecodeStepCallback(MediaCodecAudioDecoder decoder, boolean skipTrackSetup) {
        this.decoder = decoder;
        this.skipTrackSetup = skipTrackSetup;
    }
}
