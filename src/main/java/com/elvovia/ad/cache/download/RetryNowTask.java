package com.elvovia.ad.cache.download;

/**
 * Clears any pending timeout and forces an immediate requeue and refill.
 */
public final class AuxiliaryResourceCacheDownloadManager$3 implements Runnable {
    final AuxiliaryResourceCacheDownloadManager manager;

    public AuxiliaryResourceCacheDownloadManager$3(AuxiliaryResourceCacheDownloadManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        this.manager.pendingToken = null;
        this.manager.stop();
    }
}
