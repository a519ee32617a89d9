/*
 * Describes a media source that reports its track count and its audio and video formats, checks
 * and loads a sample list from a ByteChainReader through two loading methods, and converts between
 * presentation times in microseconds and sample indexes.
 */
package com.elvovia.ad.movie.io;

import android.annotation.TargetApi;
import android.media.MediaFormat;
import android.os.Build;

import com.elvovia.ad.util.ByteChainReader;
import com.elvovia.ad.util.Result;

import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
interface MediaTrackSource {

    int getTrackCount();

    Result<List<MediaChunk>> loadSampleList(ByteChainReader brc);

    Result<List<MediaChunk>> loadSampleListAsync(ByteChainReader src);

    // check if this media source is supported
    boolean isSupported(ByteChainReader src);

    MediaFormat getAudioFormat();

    MediaFormat getVideoFormat();

    int getSampleIndex(long presentationTimeUs);

    long getSampleTimeUs(long idx);
}
