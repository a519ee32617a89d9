/*
 * Schedules downloads of ads' auxiliary resources on one handler thread, with at most three
 * running at a time, favouring playing ads, then loaded ads, then the rest. Enqueue tasks add
 * AdRequestState objects to the three DownloadQueues, and removeDownload fills free slots from the
 * highest non-empty queue. DownloadRequest callbacks post back here to move each key between a
 * request's pending, started and failed sets. When nothing is queued or running, failed requests
 * wait for a delayed retry whose delay grows with the retry round; replacing or clearing the token
 * cancels that wait.
 */
package com.elvovia.ad.cache.download;

import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.core.AdError;
import com.elvovia.ad.cache.CacheKey;
import com.elvovia.ad.httpconnection.HttpConnectionFactory;
import com.elvovia.ad.image.CacheEntry;
import com.elvovia.ad.image.CacheFileCollection;
import com.elvovia.ad.core.listener.ErrorListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// downloads auxiliary resources of ads by priority of their state.
// requests for same resource from different ads are merged.

public final class AuxiliaryResourceCacheDownloadManager {
    /**
     * Must be bound to a started looper before any task, callback or retry runs, because every
     * callback and timeout posts through it. This constructor neither starts the thread nor
     * assigns the handler.
     */
    public Handler handler;
    public final HandlerThread thread;
    final ErrorListener errorListener;
    final CacheFileCollection cacheFiles;
    private final HttpConnectionFactory connectionFactory;
    /**
     * Holds one download per resource. Other ads asking for the same resource join it as extra
     * requesters instead of opening another connection.
     */
    List<DownloadRequest> downloads;
    private final int maxConcurrent;

    DownloadQueue defaultQueue;
    DownloadQueue loadedQueue;
    DownloadQueue playingQueue;
    /**
     * Identity token of the scheduled retry. Only the runnable holding this same object fires, so
     * setting the field to null or to a new object cancels it.
     */
    Object pendingToken;
    /**
     * True from retryFailed until scheduleRetry runs once all queues are empty and no download is
     * active. While it is true, retryFailed does nothing.
     */
    boolean filling;

    public AuxiliaryResourceCacheDownloadManager(
            @NonNull final ErrorListener errorListener,
            @NonNull final CacheFileCollection cacheFiles,
            @NonNull final HttpConnectionFactory connectionFactory) {
        this.thread = new HandlerThread("AuxiliaryResourceCacheDownloadManager");
        this.errorListener = errorListener;
        this.cacheFiles = cacheFiles;
        this.connectionFactory = connectionFactory;
        this.maxConcurrent = 3;
        this.pendingToken = null;
        this.filling = false;

        downloads = new ArrayList<>();
        // Base retry delays in milliseconds, as postDelayed uses them: 30 seconds for default and
        // loaded ads and half a second for playing ads, doubled per retry round.
        defaultQueue = new DownloadQueue(30000);
        loadedQueue = new DownloadQueue(30000);
        playingQueue = new DownloadQueue(500);
    }

    final void retryFailed() {
        if (filling) {
            return;
        }
        // Set before filling, so any retryFailed call during this round returns early.
        filling = true;
        defaultQueue.requeueFailed();
        loadedQueue.requeueFailed();
        playingQueue.requeueFailed();
        // Passing null removes nothing and only fills free slots from the queues.
        removeDownload(null);
    }

    // private methods.

    private void scheduleRetry() {
        // Reached only when every queue is empty and no download runs, so the fill round is over.
        filling = false;

        final DownloadQueue queue;
        // The playing queue's interval is used whenever it has failed requests, for example 500 ms
        // rather than 30000 ms.
        if (!playingQueue.failedRequests.isEmpty()) {
            queue = playingQueue;
        } else if (!loadedQueue.failedRequests.isEmpty()) {
            queue = loadedQueue;
        } else if (!defaultQueue.failedRequests.isEmpty()) {
            queue = defaultQueue;
        } else {
            // No failures are left, so no timer is set. A new round starts only when a task calls
            // retryFailed.
            return;
        }

        this.scheduleTimeout(queue.computeTimeout());
    }

    private DownloadQueue selectQueue() {
        if (!playingQueue.requests.isEmpty()) {
            return playingQueue;
        } else if (!loadedQueue.requests.isEmpty()) {
            return loadedQueue;
        } else if (!defaultQueue.requests.isEmpty()) {
            return defaultQueue;
        } else {
            return null;
        }
    }

    private void scheduleTimeout(long timeout) {
        // A fresh object per call makes any earlier scheduled runnable stale.
        final Object token = new Object();
        pendingToken = token;
        handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                if (!token.equals(pendingToken)) {
                    // the token was replaced or cleared.
                    return;
                }
                // Cleared before retryFailed, so this token cannot fire again and the next round
                // can set its own.
                pendingToken = null;
                retryFailed();
            }
        }, timeout);
    }

    private void startDownload(
            @NonNull final CacheKey resourceFile,
            @NonNull final AdRequestState adRequest) {
        // try to attach to existing download.
        for (final DownloadRequest download : downloads) {
            if (download.resource.equals(resourceFile)) {
                // The requester now shares this download's outcome, since every callback loops
                // over all requesters.
                download.addRequester(adRequest);
                return;
            }
        }

        // start a new download request.
        final CacheEntry entry = cacheFiles.getOrCreate(resourceFile);
        final DownloadRequest newDownload =
                new DownloadRequest(resourceFile, entry, adRequest, connectionFactory, this);
        // The outcome callbacks post to the handler, so they run only after this add, and
        // removeDownload can then find the download in the list.
        newDownload.start();
        downloads.add(newDownload);
    }

    // callbacks.
    final void onDownloadSuccess(@NonNull final DownloadRequest request) {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                for (final AdRequestState adRequest : request.requesters) {
                    // the request had nothing pending, so it is queued again.
                    if (adRequest.pending.isEmpty()) {
                        final DownloadQueue enqueueTarget;
                        switch (adRequest.adRef.state) {
                            case DEFAULT:
                                enqueueTarget = defaultQueue;
                                break;
                            case LOADED:
                                enqueueTarget = loadedQueue;
                                break;
                            case PLAYING:
                                enqueueTarget = playingQueue;
                                break;
                            default:
                                throw new RuntimeException(String.format(
                                        "Unknown DownloadRequesterPriority: %s",
                                        adRequest.adRef.state.name()));
                        }
                        enqueueTarget.requests.addFirst(adRequest);
                    }
                    adRequest.started.remove(request.resource);
                    // The key goes back to pending rather than being dropped. If the entry is now
                    // ready, nextPending skips it; otherwise a later download resumes from the
                    // bytes already written.
                    adRequest.pending.addLast(request.resource);
                }
                // Frees this slot and refills it, possibly with the key just re-added.
                removeDownload(request);
            }
        });
    }

    final void onDownloadFailed(@NonNull final DownloadRequest request,
                                @NonNull final AdError error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (final AdRequestState adRequest : request.requesters) {
                    adRequest.started.remove(request.resource);
                    // The key is now in neither started nor pending, so it waits in failed until
                    // requeueFailed.
                    adRequest.failed.add(request.resource);

                    // error reporting. report only once when too many errors are observed for an
                    // ad.
                    if (!adRequest.reported) {
                        if (adRequest.errorLog == null) {
                            adRequest.errorLog = new HashMap<>();
                        }
                        if (!adRequest.errorLog.containsKey(request.resource)) {
                            adRequest.errorLog.put(request.resource, new ArrayList<String>());
                        }
                        final List<String> errors = adRequest.errorLog.get(request.resource);
                        errors.add(String.format("[Download %s failed with DetailedError: %s]",
                                request.resource.primary,
                                error.toString()));

                        // report once the errors for a resource reach the limit.
                        final int maxRetry = 10;
                        // Counts are kept per resource: ten failures of one key trigger the
                        // report, while five failures on each of two keys do not.
                        if (errors.size() >= maxRetry) {
                            final String errString = String.format(
                                    "auxiliary resource cache download error is occurred %d times for ad %s. errors: %s",
                                    adRequest.retryRound,
                                    adRequest.adKey,
                                    AdRequestState.joinErrors(errors));
                            // The message carries the retry round reached, the ad key captured at
                            // construction (which may be null) and all ten joined messages.
                            adRequest.errorListener.onMessage(errString);
                            adRequest.reported = true;
                            // Setting reported and dropping the log stops any further logging for
                            // this ad.
                            adRequest.errorLog = null;
                        }
                    }

                    // failed download is enqueued to active task set. this is requeue'd
                    final DownloadQueue enqueueTarget;
                    switch (adRequest.adRef.state) {
                        case DEFAULT:
                            enqueueTarget = defaultQueue;
                            break;
                        case LOADED:
                            enqueueTarget = loadedQueue;
                            break;
                        case PLAYING:
                            enqueueTarget = playingQueue;
                            break;
                        default:
                            throw new RuntimeException(String.format(
                                    "Unknown DownloadRequesterPriority: %s",
                                    adRequest.adRef.state.name()));
                    }
                    // The request waits here until a timeout or retryFailed puts it back.
                    enqueueTarget.failedRequests.add(adRequest);
                }
                removeDownload(request);
            }
        });
    }

    final void removeDownload(@Nullable DownloadRequest downloadToRemove) {
        downloads.remove(downloadToRemove);

        //noinspection WhileLoopSpinsOnField
        while (downloads.size() < maxConcurrent) {
            final DownloadQueue queue = selectQueue();
            if (queue != null) {
                // The head ad stays queued while it still hands out keys, so one ad's resources
                // start before the next ad's.
                final AdRequestState nextAd = queue.requests.peekFirst();
                final CacheKey next = nextAd.nextPending();
                if (next != null) {
                    // next is null once the ad is released or nothing is pending.
                    startDownload(next, nextAd);
                } else {
                    // The ad is exhausted or released. Dropping it lets the next ad or a lower
                    // queue be tried.
                    queue.requests.pollFirst();
                }
            } else {
                // A retry is scheduled only after the last download ends, so the failures of this
                // round are retried together.
                if (downloads.size() == 0) {
                    scheduleRetry();
                }
                break;
            }
        }
    }
}
