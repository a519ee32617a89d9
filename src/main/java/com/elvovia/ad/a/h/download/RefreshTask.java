package com.elvovia.ad.a.h.download;

// a task that simply refresh the movie resource manager.

public final class RefreshTask implements Runnable {
    final MovieResourceDownloadManager manager;

    @Override
    public final void run() {
        MovieResourceDownloadManager.refreshStale(this.manager);
    }

    public RefreshTask(MovieResourceDownloadManager manager) {
        this.manager = manager;
    }
}
