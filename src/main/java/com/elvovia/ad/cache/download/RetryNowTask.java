/*
 * Starts a retry round at once. Clearing the token cancels any timed retry before retryFailed
 * requeues failed requests and fills slots.
 */
package com.elvovia.ad.cache.download;

public final class RetryNowTask implements Runnable {
    final AuxiliaryResourceCacheDownloadManager manager;

    public RetryNowTask(AuxiliaryResourceCacheDownloadManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        this.manager.pendingToken = null;
        this.manager.retryFailed();
    }
}
