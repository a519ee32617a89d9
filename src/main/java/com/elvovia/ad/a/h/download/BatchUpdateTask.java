/*
 * Runnable that asks the movie download manager to handle each ad in a list. It runs one stale
 * refresh after the loop only if at least one request joined a downloader.
 */
package com.elvovia.ad.a.h.download;

import com.elvovia.ad.cache.AdData;
import com.elvovia.ad.cache2.AdReference;
import com.elvovia.ad.util.Result;

import java.util.List;

public final class BatchUpdateTask implements Runnable {
    final MovieResourceDownloadManager manager;
    final List<AdData> ads;

    @Override
    public final void run() {
        boolean activeDownloadFound = false;
        for (AdData ad : this.ads) {
            AdReference reference = AdReference.ofAd(ad);
            Result<Boolean> result =
                MovieResourceDownloadManager.requestForReference(this.manager, reference);
            // A failed request is skipped rather than ending the batch.
            if (result.success && result.value) {
                activeDownloadFound = true;
            }
        }
        // An empty list, or results that are all false or failed, skip the refresh.
        if (activeDownloadFound) {
            MovieResourceDownloadManager.refreshStale(this.manager);
        }
    }

    public BatchUpdateTask(MovieResourceDownloadManager manager, List<AdData> ads) {
        this.manager = manager;
        this.ads = ads;
    }
}
