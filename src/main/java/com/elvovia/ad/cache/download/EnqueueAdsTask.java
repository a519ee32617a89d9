/*
 * Turns a batch of ads into DEFAULT-priority download requests for the manager. For each ad still
 * reachable, it lists the ad's event resources, leaving out the video of a movie ad. It appends
 * one AdRequestState per ad with anything to fetch to the default queue. If anything was added, it
 * cancels the timed retry, then either frees slots for playing ads during an active round or calls
 * retryFailed. It changes the manager's fields directly, locking only each download's lock.
 */
package com.elvovia.ad.cache.download;

import com.elvovia.ad.AdType;
import com.elvovia.ad.cache.AdData;
import com.elvovia.ad.cache.CacheKey;
import com.elvovia.ad.cache2.AdReference;
import com.elvovia.ad.cache2.AdState;
import com.elvovia.ad.httpdownload.HttpDownloadClient;

import java.util.ArrayList;
import java.util.List;

public final class EnqueueAdsTask implements Runnable {
    final List<AdData> ads;
    final AuxiliaryResourceCacheDownloadManager manager;

    @Override
    public final void run() {
        boolean changed = false;

        for (final AdData adData : ads) {
            // The reference holds the ad weakly. If the ad is collected before downloading starts,
            // its request hands out nothing and leaves the queue.
            final AdReference adRef = AdReference.ofAd(adData);

            final AdData ad = adRef.getAd();
            final AdRequestState req;
            if (ad != null) {
                // collect resources to download; the movie of a movie ad is skipped.
                final List<CacheKey> resourcesToDownload = new ArrayList<>();
                for (final CacheKey eventResource : ad.eventTypes) {
                    // Only the key equal to the video key of a movie ad is skipped; every other
                    // event key is kept, repeats included.
                    if (eventResource.equals(ad.videoKey) && ad.adType == AdType.MOVIE) {
                        continue;
                    }
                    resourcesToDownload.add(eventResource);
                }

                if (!resourcesToDownload.isEmpty()) {
                    req = new AdRequestState(adRef,
                                             manager.cacheFiles,
                                             resourcesToDownload,
                                             manager.errorListener);
                } else {
                    req = null;
                }
            } else {
                req = null;
            }

            // null means the ad was released or it has nothing to download.
            if (req != null) {
                changed = true;
                this.manager.defaultQueue.requests.addLast(req);
            }
        }

        if (changed) {
            // The timed retry is dropped because this run either starts a round now or joins the
            // active one, which sets a new timer when it drains.
            this.manager.pendingToken = null;
            // Otherwise retryFailed runs. If a round is already active it returns at once, and the
            // new requests start as removeDownload frees slots.
            if (this.manager.filling && !this.manager.playingQueue.requests.isEmpty()) {
                for (final DownloadRequest download : this.manager.downloads) {
                    boolean notNeededByPlaying = true;
                    for (final AdRequestState requester : download.requesters) {
                        // A download shared with any playing ad keeps running.
                        if (requester.adRef.state == AdState.PLAYING) {
                            notNeededByPlaying = false;
                            break;
                        }
                    }
                    if (notNeededByPlaying) {
                        final HttpDownloadClient clientToCancel;
                        synchronized (download.lock) {
                            if (download.cancelled) {
                                continue;
                            }
                            clientToCancel = download.client;
                            // The flag stops a later task from cancelling the same download again.
                            // The cancel reports success, so its key returns to pending for every
                            // requester.
                            download.cancelled = true;
                        }
                        if (clientToCancel != null) {
                            // cancel downloads not needed by a playing ad so those go first.
                            clientToCancel.cancel();
                        }
                    }
                }
            } else {
                // Otherwise retryFailed() requeues retries and fills slots right away.
                this.manager.retryFailed();
            }
        }
    }

    public EnqueueAdsTask(AuxiliaryResourceCacheDownloadManager manager, List<AdData> ads) {
        this.manager = manager;
        this.ads = ads;
    }
}
