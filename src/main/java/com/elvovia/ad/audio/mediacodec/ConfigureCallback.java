/*
 * Creates, configures and starts a MediaCodec decoder for the given audio format. Either failure
 * is reported through the error callback; on success the state is marked prepared and the success
 * runnable runs.
 */
package com.elvovia.ad.audio.mediacodec;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.elvovia.ad.core.ErrorCode;
import com.elvovia.ad.callback.Callback;
import com.elvovia.ad.error.DetailedError;

import java.io.IOException;

public final class ConfigureCallback implements Callback<DecoderState> {

    @Override
    public final void accept(DecoderState state) {
        try {
            // The decoder type is chosen by the format's MIME string. If creation throws, the
            // error callback gets a create-failed error and nothing later in this method runs.
            state.codec = MediaCodec.createDecoderByType(
                    format.getString(MediaFormat.KEY_MIME)
            );
        } catch (IOException e) {
            callback.accept(new DetailedError(
                    ErrorCode.AUDIO_PLAYER_ERROR_MEDIA_CODEC_CREATE_FAILED,
                    "MediaCodec.createDecoderByType() failed for audio",
                    e
            ));
            return;
        }

        try {
            // Null surface, null crypto and flags 0 configure a plain decoder whose output is read
            // back as byte buffers rather than rendered.
            state.codec.configure(format, null, null, 0);
            state.codec.start();
        } catch (Exception e) {
            callback.accept(new DetailedError(
                    ErrorCode.AUDIO_PLAYER_ERROR_MEDIA_CODEC_CONFIGURE_FAILED,
                    "Cannot configure AudioDecoder",
                    e
            ));
            // The codec is released and cleared, so later steps see no codec; prepared stays
            // false and the success runnable is not run.
            state.codec.release();
            state.codec = null;
            return;
        }

        // Set only after start() succeeds, so prepared being true means the codec is running.
        state.prepared = true;
        runnable.run();
    }

    final MediaCodecAudioDecoder decoder;
    final MediaFormat format;
    final Callback callback;
    final Runnable runnable;

    public ConfigureCallback(
            MediaCodecAudioDecoder decoder,
            MediaFormat format,
            Callback callback,
            Runnable runnable) {
        this.decoder = decoder;
        this.format = format;
        this.callback = callback;
        this.runnable = runnable;
    }
}
