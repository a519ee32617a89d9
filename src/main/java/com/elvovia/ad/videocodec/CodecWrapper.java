/*
 * Wraps one decoder created for a MIME type and passes output dequeue and release straight through
 * to it. Other callbacks reach the raw codec through the field to configure, feed, flush and stop
 * it.
 */
package com.elvovia.ad.videocodec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.os.Build;

import java.io.IOException;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
final class CodecWrapper {
    final MediaCodec codec;

    CodecWrapper(String mime) throws IOException {
        codec = MediaCodec.createDecoderByType(mime);
    }

    final int dequeueOutput(MediaCodec.BufferInfo bufferInfo, long timeoutUs) {
        return codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
    }

    final void releaseOutput(int bufferIndex, boolean render) {
        codec.releaseOutputBuffer(bufferIndex, render);
    }
}
