package com.elvovia.ad.httpdownload;

import com.elvovia.ad.core.AdError;

/**
 * Callbacks run on the download client's thread. Exactly one of onDownloadError, onComplete or
 * onCancelled ends a download.
 */
public interface DownloadListener {
    void onData(byte[] chunk, int size);
    void onRangeResponse(int start, int end, int totalLength);
    void onRangeUnsatisfiable(int totalLength);
    void onFullResponse();
    void onDownloadError(AdError error);
    void onComplete();
    void onCancelled();
}
