/*
 * Turns one loaded ad into a LOADED-priority download request for the manager. It reads the ad
 * through a weak reference to its load state and gathers its event resources, leaving out the
 * video of a movie ad. It appends the request to the loaded queue, drops the timed retry, and then
 * either cancels downloads no playing ad needs during an active round or calls retryFailed.
 */
package com.elvovia.ad.cache.download;

import com.elvovia.ad.AdType;
import com.elvovia.ad.core.AdLoadState;
import com.elvovia.ad.cache.AdData;
import com.elvovia.ad.cache.CacheKey;
import com.elvovia.ad.cache2.AdReference;
import com.elvovia.ad.cache2.AdState;
import com.elvovia.ad.httpdownload.HttpDownloadClient;

import java.util.ArrayList;
import java.util.List;

public final class EnqueueLoadedAdTask implements Runnable {
    final AdLoadState loaded;
    final AuxiliaryResourceCacheDownloadManager manager;

    @Override
    public final void run() {
        // The load state is held weakly. Once it is collected, nextPending returns nothing and the
        // request leaves the queue.
        final AdReference adRef = AdReference.ofLoaded(loaded);

        AdRequestState adRequest = null;
        final AdData ad = adRef.getAd();
        if (ad != null) {
            // collect resources to download; the movie of a movie ad is skipped.
            final List<CacheKey> resourcesToDownload = new ArrayList<>();
            for (final CacheKey eventResource : ad.eventTypes) {
                if (eventResource.equals(ad.videoKey) && ad.adType == AdType.MOVIE) {
                    continue;
                }
                resourcesToDownload.add(eventResource);
            }

            if (!resourcesToDownload.isEmpty()) {
                adRequest = new AdRequestState(adRef,
                                               this.manager.cacheFiles,
                                               resourcesToDownload,
                                               this.manager.errorListener);
            }
        }

        // Nothing changes in the manager when the ad is gone or has no keys to fetch.
        if (adRequest != null) {
            this.manager.loadedQueue.requests.addLast(adRequest);
            this.manager.pendingToken = null;
            if (this.manager.filling && !this.manager.playingQueue.requests.isEmpty()) {
                // cancel downloads that no playing ad needs
                for (final DownloadRequest download : this.manager.downloads) {
                    boolean notNeededByPlaying = true;
                    for (final AdRequestState requester : download.requesters) {
                        if (requester.adRef.state == AdState.PLAYING) {
                            notNeededByPlaying = false;
                            break;
                        }
                    }
                    if (notNeededByPlaying) {
                        final HttpDownloadClient clientToCancel;
                        synchronized (download.lock) {
                            // Skips downloads an earlier task already cancelled; a cancel returns
                            // the key to pending for every requester.
                            if (download.cancelled) {
                                continue;
                            }
                            clientToCancel = download.client;
                            download.cancelled = true;
                        }
                        if (clientToCancel != null) {
                            // cancel downloads not needed by a playing ad so those go first.
                            clientToCancel.cancel();
                        }
                    }
                }
            } else {
                // If a round is already active, this returns at once and the request starts as
                // slots free.
                this.manager.retryFailed();
            }
        }
    }

    public EnqueueLoadedAdTask(AuxiliaryResourceCacheDownloadManager manager, AdLoadState loaded) {
        this.manager = manager;
        this.loaded = loaded;
    }
}
