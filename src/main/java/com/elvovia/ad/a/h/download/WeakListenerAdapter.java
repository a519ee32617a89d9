/*
 * Adapts a MovieListener to DownloadCallbacks. It holds the listener only through a weak reference
 * and builds its own AdReference in PLAYING state for the loaded ad. Each progress event is
 * forwarded if the listener has not been collected and is dropped otherwise. isActive,
 * isDownloadable and getState come from the session, while shouldDownloadMore defers to the
 * listener.
 */
package com.elvovia.ad.a.h.download;

import com.elvovia.ad.core.AdLoadState;
import com.elvovia.ad.cache.AdData;
import com.elvovia.ad.cache2.AdReference;
import com.elvovia.ad.cache2.AdState;

import java.lang.ref.WeakReference;

final class WeakListenerAdapter implements DownloadCallbacks {

    private final AdReference session;
    private final WeakReference<MovieListener> listenerRef;

    WeakListenerAdapter(AdLoadState loaded, MovieListener listener) {
        // The session is created in PLAYING state, which getState reports to the manager.
        this.session = new AdReference(null, loaded, AdState.PLAYING);
        this.listenerRef = new WeakReference<>(listener);
    }

    @Override
    public final void onStart() {
        // Each callback rereads the reference, since the listener can be collected between calls.
        MovieListener listener = this.listenerRef.get();
        if (listener != null) {
            listener.onStart();
        }
    }

    @Override
    public final void onRangeReady(int start, boolean ready, DoneCallback canceller, boolean error) {
        MovieListener listener = this.listenerRef.get();
        if (listener != null) {
            listener.onRangeReady(start, ready, canceller, error);
        }
    }

    @Override
    public final void onData(byte[] source, int offset, int size, int progress) {
        MovieListener listener = this.listenerRef.get();
        if (listener != null) {
            listener.onData(source, offset, size, progress);
        }
    }

    @Override
    public final boolean shouldDownloadMore(int currentSize) {
        // asks for the listener. if the listener is dead, no need to continue.
        MovieListener listener = this.listenerRef.get();
        if (listener != null) {
            return listener.shouldContinue();
        }
        // A collected listener answers false, so requestDownload reports a failed download with
        // the error flag set instead of retrying it.
        return false;
    }

    @Override
    public final void onStop() {
        MovieListener listener = this.listenerRef.get();
        if (listener != null) {
            listener.onStop();
        }
    }

    /**
     * Depends only on the session, so a collected listener still leaves this subscriber active.
     */
    @Override
    public final boolean isActive() {
        // active only while the session still holds its reference
        return this.session.hasReference();
    }

    @Override
    public final boolean isDownloadable() {
        AdData ad = this.session.getAd();
        // Partial-cache movies answer false and so do not set the downloader's rangeSupported
        // flag.
        return ad != null && this.session.hasReference() && !ad.isPartialCacheMovie();
    }

    @Override
    public final AdState getState() {
        // the session is always created for a playing ad
        return this.session.state;
    }
}
