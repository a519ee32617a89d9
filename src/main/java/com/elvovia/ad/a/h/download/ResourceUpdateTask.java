/*
 * Runnable that subscribes a MovieListener to the movie download for a loaded ad and triggers a
 * stale refresh when it joined a downloader. Unlike requestForReference, it has no partial-cache
 * size check.
 */
package com.elvovia.ad.a.h.download;

import com.elvovia.ad.AdType;
import com.elvovia.ad.core.AdLoadState;
import com.elvovia.ad.cache.AdData;
import com.elvovia.ad.cache.CacheKey;
import com.elvovia.ad.image.CacheEntry;
import com.elvovia.ad.util.Result;

public final class ResourceUpdateTask implements Runnable {

    final MovieResourceDownloadManager manager;
    final AdLoadState loaded;
    final MovieListener listener;

    @Override
    public final void run() {
        final AdData ad = this.loaded.ad;
        if (ad.adType != AdType.MOVIE) {
            return;
        }
        CacheKey movieUrl = ad.videoKey;
        CacheEntry cacheEntry = this.manager.movieCache.getOrCreate(movieUrl);
        // The adapter holds the listener weakly, so the manager's observer list does not keep it
        // alive.
        final WeakListenerAdapter callbacks = new WeakListenerAdapter(this.loaded, this.listener);
        Result<Boolean> result =
            this.manager.requestDownload(movieUrl, cacheEntry, callbacks);
        // A failed cached-size read ends the task with no refresh.
        if (!result.success) {
            return;
        }
        // True means the callbacks joined a new or existing downloader; false means no download
        // was needed.
        if (result.value) {
            MovieResourceDownloadManager.refreshStale(this.manager);
        }
    }

    public ResourceUpdateTask(MovieResourceDownloadManager manager, AdLoadState loaded, MovieListener listener) {
        this.manager = manager;
        this.loaded = loaded;
        this.listener = listener;
    }
}
