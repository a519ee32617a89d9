/*
 * Per-subscriber hooks of the download manager: status queries on registration, progress events,
 * and shouldDownloadMore after a failed download.
 */
package com.elvovia.ad.a.h.download;

import com.elvovia.ad.cache2.AdState;

interface DownloadCallbacks {
    void onStart();
    void onRangeReady(int from, boolean existing, DoneCallback canceller, boolean error);
    void onData(byte[] source, int offset, int size, int progress);
    boolean shouldDownloadMore(int currentSize);
    void onStop();
    boolean isActive();
    boolean isDownloadable();
    AdState getState();
}
