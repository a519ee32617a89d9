/*
 * Creates and starts the video decoder on the decoder thread and stores it in the shared state. A
 * failure to create the codec and a failure to configure or start it are each reported to the
 * callback as a different error code. onConfigured runs only after start succeeds.
 */
package com.elvovia.ad.videocodec;

import android.media.MediaFormat;
import android.view.Surface;

import com.elvovia.ad.callback.Callback;
import com.elvovia.ad.core.ErrorCode;
import com.elvovia.ad.error.DetailedError;

import java.io.IOException;

public final class ConfigureCallback implements Callback<DecoderState> {
    final VideoDecoder videoDecoder;
    final MediaFormat mediaFormat;
    final Callback callback;
    final Surface outputSurface;
    final Runnable onConfigured;

    @Override
    public void accept(DecoderState state) {
        try {
            // state.codec is assigned before configure, so a configure or start failure leaves
            // this codec in state.
            state.codec = new CodecWrapper(mediaFormat.getString(MediaFormat.KEY_MIME));
        } catch (IOException e) {
            callback.accept(new DetailedError(ErrorCode.VIDEO_PLAYER_ERROR_MEDIA_CODEC_CREATE_FAILED, "MediaCodec.createDecoderByType() failed for video", e));
            return;
        }
        try {
            // The codec is bound to outputSurface, so buffers released with render true are drawn
            // there. The null crypto argument and flags of 0 select a plain decoder.
            state.codec.codec.configure(mediaFormat, outputSurface, null, 0);
            state.codec.codec.start();
        } catch (Exception e) {
            callback.accept(new DetailedError(ErrorCode.VIDEO_PLAYER_ERROR_MEDIA_CODEC_CONFIGURE_FAILED, "Cannot configure VideoDecoder " + outputSurface, e));
            return;
        }

        this.onConfigured.run();
    }

    public ConfigureCallback(VideoDecoder videoDecoder, MediaFormat mediaFormat, Callback callback, Surface outputSurface, Runnable onConfigured) {
        this.videoDecoder = videoDecoder;
        this.mediaFormat = mediaFormat;
        this.callback = callback;
        this.outputSurface = outputSurface;
        this.onConfigured = onConfigured;
    }
}
