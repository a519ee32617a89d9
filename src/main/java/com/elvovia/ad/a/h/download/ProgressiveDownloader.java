/*
 * Downloads one cached media resource in pieces, appending the bytes to a cache file and
 * forwarding them to observers while a manager schedules the work. An instance moves through int
 * states. tryStart opens an HTTP stream at the stored size, and the HTTP client reports headers,
 * data, completion or failure back through the listener methods. onComplete then either finalizes
 * the entry, chains another request or parks the downloader until the canceller's retry timeout.
 * Mutable fields are guarded by lock, while file writes, stream calls, observer callbacks and
 * manager notifications happen outside it.
 */
package com.elvovia.ad.a.h.download;

import com.elvovia.ad.core.AdError;
import com.elvovia.ad.core.ErrorCode;
import com.elvovia.ad.cache.CacheKey;
import com.elvovia.ad.cache.file.FileWriter;
import com.elvovia.ad.cache2.AdState;
import com.elvovia.ad.httpconnection.HttpConnectionFactory;
import com.elvovia.ad.httpdownload.DownloadListener;
import com.elvovia.ad.httpdownload.HttpDownloadClient;
import com.elvovia.ad.image.CacheEntry;
import com.elvovia.ad.util.Result;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Serves as the prepare callback for the cache entry, the listener for each HTTP download client
 * and the error listener for the file writer, so every outcome of those three feeds into the state
 * below.
 */
final class ProgressiveDownloader implements CacheEntry.PrepareCallback, DownloadListener, FileWriter.ErrorListener {
    final CacheKey source;
    private final CacheEntry cacheEntry;
    private final HttpConnectionFactory connectionFactory;
    private final MovieResourceDownloadManager manager;
    /**
     * Length requested per HTTP call when rangeSupported is not set; see tryStart and onComplete.
     */
    private final int chunkSize;
    /**
     * Guards the mutable fields below; methods copy what they need under it and act on the copies
     * outside it.
     */
    final Object lock;
    HttpDownloadClient currentStream;
    private FileWriter writer;
    /**
     * Read under the lock, but iterated without it after the reference is copied.
     */
    List<DownloadCallbacks> observers;
    /**
     * Set once a response shows the end of the resource has been reached; onComplete reads it to
     * choose between finishing and fetching more.
     */
    private boolean complete;
    int retryCount;
    boolean rangeSupported;
    /**
     * Bytes already stored in the cache entry and the offset for the next request; after
     * construction it is only raised, in onData.
     */
    int totalSize;

    /**
     * True once the entry holds the whole resource, either at construction via isReady or after a
     * complete response.
     */
    boolean progressive;
    int state;
    /**
     * Absolute end position of the data received from the current response, reset to the
     * response's start by onRangeResponse or onFullResponse.
     */
    private int bytesReceived;
    /**
     * When done, runs onRetryTimeout to move a FAILED downloader back to IDLE.
     */
    final DoneCallback canceller;

    // Download states, kept as int constants
    static final class DownloadState {
        /**
         * The constructor starts at LOADED or IDLE, tryStart moves IDLE to STARTING, and
         * onComplete moves STARTING to LOADED or FAILED. onRetryTimeout moves FAILED to IDLE,
         * markFailed sets FINISHED, and onCancelled moves STARTING back to IDLE.
         */
        public static final int IDLE = 1, STARTING = 2, FAILED = 3, LOADED = 4, FINISHED = 5;

        protected DownloadState() {
        }
    }

    @Override
    public final void onData(byte[] data, int length) {
        int start;
        int position;
        FileWriter fileWriter;
        List<DownloadCallbacks> callbacks;
        synchronized(this.lock) {
            position = this.bytesReceived;
            start = this.totalSize;
            this.bytesReceived += length;
            // A chunk that does not pass the stored size holds bytes written earlier, so it is
            // dropped; the counter still advances so that later chunks line up.
            if (this.bytesReceived <= this.totalSize) {
                return;
            }

            fileWriter = this.writer;
            // Claims the new bytes under the lock before writing, so totalSize becomes the new end
            // position.
            this.totalSize = this.bytesReceived;
            callbacks = this.observers;
        }

        // The writer is opened lazily at the old stored size on the first chunk that adds new
        // bytes; if opening fails, the download is aborted.
        if (fileWriter == null) {
            Result<FileWriter> result = this.cacheEntry.openWriter(start, this);
            if (!result.success) {
                this.abortDownload();
                return;
            }

            fileWriter = result.value;
            synchronized(this.lock) {
                this.writer = fileWriter;
            }
        }

        // Skip the part of the chunk that has already been stored
        length = length - (start - position);
        fileWriter.write(data, start - position, length);
        Iterator<DownloadCallbacks> iterator = callbacks.iterator();

        while(iterator.hasNext()) {
            DownloadCallbacks callback = iterator.next();
            callback.onData(data, start - position, length, start);
        }

    }

    ProgressiveDownloader(CacheKey source, CacheEntry cacheEntry, int totalSize, HttpConnectionFactory connectionFactory, MovieResourceDownloadManager manager, int chunkSize) {
        this.source = source;
        this.cacheEntry = cacheEntry;
        this.connectionFactory = connectionFactory;
        this.manager = manager;
        this.chunkSize = chunkSize;
        this.lock = new Object();
        this.currentStream = null;
        this.writer = null;
        this.observers = new ArrayList<>();
        this.complete = false;
        this.retryCount = 0;
        this.rangeSupported = false;
        this.totalSize = totalSize;
        this.progressive = cacheEntry.isReady();
        // An entry that is already ready needs no download, so it starts LOADED and canFetch
        // reports false.
        this.state = this.progressive ? DownloadState.LOADED : DownloadState.IDLE;
        this.canceller = new DoneCallback() {
            @Override
            public final void onDone() {
                ProgressiveDownloader.this.onRetryTimeout();
            }
        };
    }

    /**
     * Returns the greatest state among active observers by AdState.compare, or DEFAULT when none
     * is active or the list is empty.
     */
    private static AdState highestPriority(List<DownloadCallbacks> callbacks) {
        AdState priority = AdState.DEFAULT;
        Iterator<DownloadCallbacks> iterator = callbacks.iterator();

        while(iterator.hasNext()) {
            DownloadCallbacks callback = iterator.next();
            if (callback.isActive() && AdState.compare(priority, callback.getState()) < 0) {
                priority = callback.getState();
            }
        }

        return priority;
    }

    private void abortDownload() {
        // Setting FINISHED before cancelling makes onComplete's STARTING check ignore any later
        // completion of this stream.
        this.markFailed();
        HttpDownloadClient stream;
        synchronized(this.lock) {
            stream = this.currentStream;
        }

        if (stream != null) {
            stream.cancel();
        }

    }

    /**
     * Sets FINISHED, a state that isFinished reports and tryStart will not leave.
     */
    private void markFailed() {
        synchronized(this.lock) {
            this.state = DownloadState.FINISHED;
        }
    }

    @Override
    public final void onPrepared() {
        // Reached after the cacheEntry.prepare call in onComplete, with this object as the
        // callback.
        this.manager.onDownloadStopped(this);
    }

    @Override
    public final void onRangeUnsatisfiable(int length) {
        synchronized(this.lock) {
            // If the stored size already reaches the reported length, the file is whole and the
            // download is only marked complete; otherwise the sizes disagree and the download
            // aborts.
            if (this.totalSize >= length) {
                this.complete = true;
                return;
            }
        }

        new AdError(ErrorCode.MOVIE_CACHE_PROGRESSIVE_DOWNLOADER_RANGE_RESPONSE_ERROR_MISMATCH_DOWNLOADED_FILE_SIZE);
        this.abortDownload();
    }

    @Override
    public final void onRangeResponse(int rangeStart, int rangeEnd, int totalLength) {
        AdError error = null;
        synchronized(this.lock) {
            // A range starting past the stored size would leave a gap in the file, so the download
            // aborts.
            if (this.totalSize < rangeStart) {
                error = new AdError(ErrorCode.MOVIE_CACHE_PROGRESSIVE_DOWNLOADER_DISCONTINUOUS_RESPONSE_DATA);
            }

            // For example, bytes 0 to 999 of a 1000-byte resource give 999 + 1 == 1000, so this
            // response finishes the file.
            this.complete = rangeEnd + 1 == totalLength;
            // onData measures positions from here, which lets it skip the bytes below totalSize.
            this.bytesReceived = rangeStart;
        }

        if (error != null) {
            this.abortDownload();
        }

    }

    @Override
    public final void onPrepareError(AdError error) {
        this.markFailed();
        this.manager.onDownloadStopped(this);
    }

    final AdState getPriority() {
        List<DownloadCallbacks> callbacks;
        synchronized(this.lock) {
            callbacks = this.observers;
        }

        return highestPriority(callbacks);
    }

    @Override
    public final void onDownloadError(AdError error) {
        FileWriter fileWriter;
        // Drops the stream and writer under the lock so no later callback reuses them, then closes
        // the writer outside it.
        synchronized(this.lock) {
            this.currentStream = null;
            fileWriter = this.writer;
            this.writer = null;
        }

        if (fileWriter != null) {
            fileWriter.closeAsync();
        }

        this.markFailed();
        this.manager.onDownloadStopped(this);
    }

    @Override
    public final void onFullResponse() {
        synchronized(this.lock) {
            this.complete = true;
            // A full response restarts at byte 0, so onData discards everything up to the stored
            // size.
            this.bytesReceived = 0;
        }

    }

    @Override
    public final void onError(AdError error) {
        this.abortDownload();
    }

    @Override
    public final void onCancelled() {
        FileWriter fileWriter;
        synchronized(this.lock) {
            this.currentStream = null;
            fileWriter = this.writer;
            this.writer = null;
            // Only a download in progress returns to IDLE so it can be restarted; FINISHED and the
            // other states are kept.
            if (this.state == DownloadState.STARTING) {
                this.state = DownloadState.IDLE;
            }
        }

        if (fileWriter != null) {
            fileWriter.closeAsync();
        }

        this.manager.onDownloadStopped(this);
    }

    @Override
    public final void onComplete() {
        FileWriter fileWriter;
        int size;
        boolean finished;
        boolean ranged;
        List<DownloadCallbacks> callbacks;
        synchronized(this.lock) {
            // Completions arriving after an abort or cancel are ignored because the state has
            // already left STARTING.
            if (this.state != DownloadState.STARTING) {
                return;
            }

            fileWriter = this.writer;
            size = this.totalSize;
            finished = this.complete;
            ranged = this.rangeSupported;
            callbacks = this.observers;
            // Clearing the stream and writer under the same lock as the state change keeps other
            // callbacks from using them once LOADED.
            if (this.complete) {
                this.state = DownloadState.LOADED;
                this.progressive = true;
                this.currentStream = null;
                this.writer = null;
            }
        }

        if (finished) {
            if (fileWriter != null) {
                fileWriter.closeAsync();
            }

            Iterator<DownloadCallbacks> iterator = callbacks.iterator();

            while(iterator.hasNext()) {
                DownloadCallbacks callback = iterator.next();
                callback.onStop();
            }

            // The entry is prepared with this object as callback; onPrepared and onPrepareError
            // then notify the manager.
            this.cacheEntry.prepare(this);
            return;
        }

        // Fetch the next chunk only while an active observer still needs more data
        boolean wantsMore = false;

        DownloadCallbacks callback;
        // The update clause runs after each step, so the loop stops at the first active observer
        // whose shouldDownloadMore accepts the stored size.
        for(Iterator<DownloadCallbacks> iterator = callbacks.iterator(); !wantsMore && iterator.hasNext(); wantsMore = callback.isActive() && callback.shouldDownloadMore(size)) {
            callback = iterator.next();
        }

        if (wantsMore) {
            HttpDownloadClient stream = new HttpDownloadClient(this.source, this, this.connectionFactory);
            synchronized(this.lock) {
                this.currentStream = stream;
            }

            // The next request starts at the stored size, with a chunk length of 0 when
            // rangeSupported is set and chunkSize otherwise.
            stream.start(size, ranged ? 0 : this.chunkSize);
        } else {
            synchronized(this.lock) {
                // FAILED parks the downloader until the canceller's retry timeout returns it to
                // IDLE.
                this.state = DownloadState.FAILED;
                this.currentStream = null;
                this.writer = null;
            }

            if (fileWriter != null) {
                fileWriter.closeAsync();
            }

            Iterator<DownloadCallbacks> iterator = callbacks.iterator();

            while(iterator.hasNext()) {
                DownloadCallbacks observer = iterator.next();
                observer.onStart();
            }

            this.manager.onDownloadStopped(this);
        }

    }

    final boolean canFetch() {
        List<DownloadCallbacks> callbacks;
        synchronized(this.lock) {
            if (this.state == DownloadState.LOADED) {
                return false;
            }

            callbacks = this.observers;
        }

        Iterator<DownloadCallbacks> iterator = callbacks.iterator();

        // The do-while returns true at the first active observer and false on reaching the end of
        // the list.
        do {
            if (!iterator.hasNext()) {
                return false;
            }
        } while(!iterator.next().isActive());

        return true;
    }

    final boolean isFinished() {
        synchronized(this.lock) {
            return this.state == DownloadState.FINISHED;
        }
    }

    final boolean isIdle() {
        synchronized(this.lock) {
            return this.state == DownloadState.IDLE;
        }
    }

    final boolean tryStart() {
        int offset;
        boolean ranged;
        synchronized(this.lock) {
            // Only an IDLE downloader starts, and switching to STARTING under the lock keeps two
            // callers from both opening streams.
            if (this.state != DownloadState.IDLE) {
                return false;
            }

            offset = this.totalSize;
            ranged = this.rangeSupported;
            this.state = DownloadState.STARTING;
        }

        // The stream is built outside the lock and stored afterwards; abortDownload can cancel it
        // only once it is stored.
        HttpDownloadClient stream = new HttpDownloadClient(this.source, this, this.connectionFactory);
        synchronized(this.lock) {
            this.currentStream = stream;
        }

        stream.start(offset, ranged ? 0 : this.chunkSize);
        return true;
    }

    final long getRetryDelay() {
        List<DownloadCallbacks> callbacks;
        int attempts;
        synchronized(this.lock) {
            callbacks = this.observers;
            attempts = this.retryCount;
        }

        long delay;
        // The base delay depends on the top active observer state: 200 for PLAYING, 1000 for
        // LOADED and 15000 otherwise.
        switch(highestPriority(callbacks)) {
            case LOADED:
                delay = 1000;
                break;
            case PLAYING:
                delay = 200;
                break;
            default:
                delay = 15000;
        }

        // Doubles once per recorded attempt, capped at ten shifts. With LOADED and 3 attempts,
        // 1000 << 3 = 8000; the default base at the cap gives 15000 << 10 = 15360000.
        return delay << Math.min(attempts, 10);
    }

    final void onRetryTimeout() {
        synchronized(this.lock) {
            // Only a FAILED downloader is reset; in any other state nothing changes and the
            // manager is not notified.
            if (this.state != DownloadState.FAILED) {
                return;
            }

            this.state = DownloadState.IDLE;
        }

        this.manager.onRefreshDue();
    }
}
