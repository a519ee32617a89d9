/*
 * Movie download progress receiver; WeakListenerAdapter forwards DownloadCallbacks events to it.
 */
package com.elvovia.ad.a.h.download;

public interface MovieListener {
    void onStart();
    void onRangeReady(int start, boolean ready, DoneCallback canceller, boolean error);
    void onData(byte[] source, int offset, int size, int progress);
    void onStop();
    boolean shouldContinue();
}
