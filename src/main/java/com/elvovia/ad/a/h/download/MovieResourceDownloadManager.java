package com.elvovia.ad.a.h.download;

import android.os.Handler;
import android.os.HandlerThread;

import com.elvovia.ad.AdType;
import com.elvovia.ad.cache.AdData;
import com.elvovia.ad.cache.CacheKey;
import com.elvovia.ad.image.CacheEntry;
import com.elvovia.ad.image.CacheFileCollection;
import com.elvovia.ad.cache2.AdReference;
import com.elvovia.ad.cache2.AdState;
import com.elvovia.ad.httpconnection.HttpConnectionFactory;
import com.elvovia.ad.httpdownload.HttpDownloadClient;
import com.elvovia.ad.util.Result;

import java.util.ArrayList;
import java.util.List;

/**
 * Schedules progressive movie downloads, keeping at most maxActive running at once. The lists are
 * touched only from the handler thread; each downloader's fields are guarded by its lock.
 */
public final class MovieResourceDownloadManager {
    final CacheFileCollection movieCache;

    private final int maxActive;
    private final HttpConnectionFactory connectionFactory;

    List<ProgressiveDownloader> downloads;
    List<ProgressiveDownloader> activeDownloads;

    public int maxBufferSize;

    Object pendingToken = null;
    public Handler handler;
    public final HandlerThread thread = new HandlerThread("MovieResourceCacheDownloadManager");

    /**
     * Returns true when the callbacks were attached to a download. Downloads are shared per movie
     * key, so several callers of one URL reuse one downloader.
     */
    final Result<Boolean> requestDownload(final CacheKey movieUrl,
                                          CacheEntry cacheEntry, DownloadCallbacks callbacks) {
        if (!callbacks.isActive() || cacheEntry.isReady()) {
            // no need to download.
            return Result.success(false);
        }
        // find the existing download (the one with the same movie url)
        ProgressiveDownloader existingDl = null;
        for (ProgressiveDownloader dl : this.downloads) {
            if (dl.source.equals(movieUrl)) {
                existingDl = dl;
                break;
            }
        }
        if (existingDl == null) {
            // new ProgressiveDownloader
            Result<Integer> result = cacheEntry.readSizeBytes();
            if (!result.success) {
                return Result.failure(result.error);
            }
            existingDl = new ProgressiveDownloader(movieUrl, cacheEntry, result.value,
                this.connectionFactory, this, this.maxBufferSize);
            this.downloads.add(existingDl);
        }
        // register the callbacks to the existing ProgressiveDownloader
        final boolean downloadable = callbacks.isDownloadable();
        final int totalSize;
        final boolean progressive;
        final boolean error;
        synchronized (existingDl.lock) {
            // The observer list is replaced rather than mutated, so a thread iterating the old
            // list under the lock snapshot is not disturbed. Inactive observers are dropped here.
            List<DownloadCallbacks> newObs = new ArrayList<>();
            // copy the active subscriber to the new list.
            for (DownloadCallbacks obs : existingDl.observers) {
                if (obs.isActive()) {
                    newObs.add(obs);
                }
            }
            // add the new subscriber.
            newObs.add(callbacks);
            existingDl.observers = newObs;
            // copy the download state
            if (!existingDl.rangeSupported && downloadable) {
                existingDl.rangeSupported = true;
            }
            error = (existingDl.state == ProgressiveDownloader.DownloadState.FAILED);
            totalSize = existingDl.totalSize;
            progressive = existingDl.progressive;
        }
        // notify the ready / error status to the callback, and ask to download (if needed)
        if (!error) {
            // dl is still ongoing, return true
            callbacks.onRangeReady(totalSize, progressive, existingDl.canceller, false);
        } else {
            // A failed download is retried only if this caller still wants more bytes; otherwise
            // the caller is told of the error with what is already cached.
            if (callbacks.shouldDownloadMore(totalSize)) {
                // dl is error but we need to continue downloading
                // notify the current data without the error flag
                callbacks.onRangeReady(totalSize, progressive, existingDl.canceller, false);
                // retry the download
                existingDl.onRetryTimeout();
            } else {
                // dl is error but we have enough resource, so notify the error
                callbacks.onRangeReady(totalSize, progressive, existingDl.canceller, true);
            }
        }
        return Result.success(true);
    }

    // admin functions.

    final void refresh() {
        List<ProgressiveDownloader> newList = new ArrayList<>();
        for (ProgressiveDownloader dl : this.downloads) {
            if (dl.canFetch()) {
                newList.add(dl);
            }
        }
        // remove the download that no longer involves download.
        this.downloads = newList;
        // start new downloads if needed & possible
        while (this.activeDownloads.size() < this.maxActive) {
            // find the best new candidate
            ProgressiveDownloader candidate = this.findBestCandidate();
            if (candidate == null) {
                break;
            }
            // tryStart fails only for a candidate that has already left IDLE, so the next pass
            // does not pick it again.
            if (candidate.tryStart()) {
                this.activeDownloads.add(candidate);
            }
        }
        if (this.activeDownloads.isEmpty()) {
            // active download is empty. we will schedule the refresh into future.
            this.scheduleRefresh();
        }
        return;
    }

    /**
     * Waits for the smallest retry delay among finished downloaders; if there is none, nothing is
     * scheduled.
     */
    private void scheduleRefresh() {
        long retryTime = Long.MAX_VALUE;
        for (ProgressiveDownloader dl : this.downloads) {
            if (dl.canFetch() && dl.isFinished()) {
                retryTime = Math.min(retryTime, dl.getRetryDelay());
            }
        }
        if (retryTime != Long.MAX_VALUE) {
            // A new token replaces any earlier pending refresh, so only the latest delayed run
            // acts.
            final Object token = new Object();
            this.pendingToken = token;
            this.handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    if (!token.equals(MovieResourceDownloadManager.this.pendingToken)) {
                        // a new refresh request has arised. ignore the current request
                        return;
                    }
                    refreshStale(MovieResourceDownloadManager.this);
                }
            }, retryTime);
        }
        return;
    }

    final void onRefreshDue() {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                MovieResourceDownloadManager.this.pendingToken = null;
                MovieResourceDownloadManager.this.refresh();
            }
        });
    }

    final void onDownloadStopped(final ProgressiveDownloader download) {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                MovieResourceDownloadManager.this.activeDownloads.remove(download);
                MovieResourceDownloadManager.this.refresh();
            }
        });
    }

    // private functions

    private ProgressiveDownloader findBestCandidate() {
        // Picks the idle downloader whose priority is highest by AdState.compare; ties keep the
        // earlier one in the list.
        ProgressiveDownloader bestDownload = null;
        for (ProgressiveDownloader dl : this.downloads) {
            if (!dl.isIdle()) {
                // skip active download
                continue;
            }
            if ((bestDownload == null) || AdState.compare(dl.getPriority(),
                bestDownload.getPriority()) > 0) {
                bestDownload = dl;
            }
        }
        return bestDownload;
    }

    // relatively low level functions for the manager host

    public MovieResourceDownloadManager(CacheFileCollection movieCache,
                                        HttpConnectionFactory connectionFactory) {
        this.movieCache = movieCache;
        this.connectionFactory = connectionFactory;
        // Two concurrent downloads at most.
        this.maxActive = 2;
        this.downloads = new ArrayList<>();
        this.activeDownloads = new ArrayList<>();
        this.maxBufferSize = 250_000; // 250KB by default.
    }

    static Result<Boolean> requestForReference(MovieResourceDownloadManager manager, AdReference session) {
        AdData ad = session.getAd();
        if (ad == null || !session.hasReference() || ad.adType != AdType.MOVIE) {
            return Result.success(false);
        }
        CacheKey movieUrl = ad.videoKey;
        CacheEntry cacheEntry = manager.movieCache.getOrCreate(movieUrl);
        if (cacheEntry.isReady()) {
            return Result.success(false);
        }
        Result<Integer> result = cacheEntry.readSizeBytes();
        if (!result.success) {
            return Result.failure(result.error);
        }
        // A partial-cache ad needs only playbackWindow.minBytes; for example, 300000 bytes cached
        // against a minBytes of 250000 skips downloading.
        if (ad.isPartialCacheMovie() && result.value >= ad.playbackWindow.minBytes) {
            // partial cache ad, and enough
            return Result.success(false);
        }
        // state is okay (active ad) and ad is ready, but not cached yet
        return manager.requestDownload(movieUrl, cacheEntry, new SessionCallbacks(session));
    }

    /**
     * A playing ad that is waiting preempts active non-playing downloads, but only those still in
     * STARTING. Finished downloads are reset to IDLE with retryCount incremented, so they become
     * candidates again.
     */
    static void refreshStale(MovieResourceDownloadManager manager) {
        manager.pendingToken = null;
        boolean playing = false;
        for (ProgressiveDownloader download : manager.downloads) {
            if (download.getPriority() == AdState.PLAYING && download.canFetch() && download.isIdle()) {
                playing = true;
                break;
            }
        }
        if (playing) {
            // playing download found. cancel active downloads that are not playing and are still starting
            for (ProgressiveDownloader dl : manager.activeDownloads) {
                if (dl.getPriority() != AdState.PLAYING) {
                    final HttpDownloadClient client;
                    synchronized (dl.lock) {
                        // only STARTING download can be cancelled
                        if (dl.state != ProgressiveDownloader.DownloadState.STARTING) {
                            continue;
                        }
                        client = dl.currentStream;
                    }
                    // cancel() is called outside the lock so the client's thread is not blocked on
                    // it.
                    client.cancel();
                }
            }
        }
        for (ProgressiveDownloader dl : manager.downloads) {
            synchronized (dl.lock) {
                if (dl.state == ProgressiveDownloader.DownloadState.FINISHED) {
                    dl.state = ProgressiveDownloader.DownloadState.IDLE;
                    dl.retryCount++;
                }
            }
        }
        manager.refresh();
    }
}
