/*
 * DownloadCallbacks for an ad session that ignores every progress event. It answers only the
 * manager's questions: whether the session still holds its reference, whether the whole movie may
 * be fetched, and whether more bytes are needed after a failed download.
 */
package com.elvovia.ad.a.h.download;

import com.elvovia.ad.cache.AdData;
import com.elvovia.ad.cache2.AdReference;
import com.elvovia.ad.cache2.AdState;

final class SessionCallbacks implements DownloadCallbacks {
    private AdReference session;

    SessionCallbacks(AdReference session) {
        this.session = session;
    }

    @Override
    public final void onStart() {
        // do nothing.
    }

    @Override
    public final void onRangeReady(int from, boolean existing, DoneCallback canceller, boolean error) {
        // do nothing
    }

    @Override
    public final void onData(byte[] source, int offset, int size, int progress) {
        // do nothing
    }

    /**
     * Example: for a partial-cache movie with minBytes 250000, a size of 200000 returns true and
     * 250000 returns false.
     */
    @Override
    public final boolean shouldDownloadMore(int currentSize) {
        AdData ad = this.session.getAd();
        if (ad == null || !this.session.hasReference()) {
            // cancelled
            return false;
        }
        if (!ad.isPartialCacheMovie()) {
            // complete cache ad
            return true;
        }
        if (currentSize < ad.playbackWindow.minBytes) {
            // partial cache ad, not loaded yet
            return true;
        }
        return false;
    }

    @Override
    public final void onStop() {

    }

    @Override
    public final boolean isActive() {
        return this.session.hasReference();
    }

    /**
     * True only for a referenced full-cache ad; in requestDownload a true answer sets the
     * downloader's rangeSupported flag.
     */
    @Override
    public final boolean isDownloadable() {
        AdData ad = this.session.getAd();
        return ad != null && this.session.hasReference() && !ad.isPartialCacheMovie();
    }

    @Override
    public final AdState getState() {
        return this.session.state;
    }
}
