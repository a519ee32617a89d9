/*
 * Runnable that wraps one loaded ad in an AdReference and requests its movie from the manager. It
 * refreshes stale downloads only when the request joined a downloader.
 */
package com.elvovia.ad.a.h.download;

import com.elvovia.ad.core.AdLoadState;
import com.elvovia.ad.cache2.AdReference;
import com.elvovia.ad.util.Result;

public final class SingleUpdateTask implements Runnable {
    final MovieResourceDownloadManager manager;
    final AdLoadState loaded;

    @Override
    public final void run() {
        AdReference reference = AdReference.ofLoaded(this.loaded);
        Result<Boolean> result =
            MovieResourceDownloadManager.requestForReference(this.manager, reference);
        // Errors from reading the cached size are dropped without a refresh.
        if (!result.success) {
            return;
        }
        if (result.value) {
            MovieResourceDownloadManager.refreshStale(this.manager);
        }
    }

    public SingleUpdateTask(MovieResourceDownloadManager manager, AdLoadState loaded) {
        this.manager = manager;
        this.loaded = loaded;
    }
}
