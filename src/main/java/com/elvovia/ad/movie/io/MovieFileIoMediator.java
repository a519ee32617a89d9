/*
 * Feeds a movie file's bytes to a MovieFileReader.Callback in offset order, drawing them from a
 * fully cached entry, from disk reads of a partly downloaded file, or straight from download
 * chunks as they arrive. seek stores the position and either takes the size from a ready cache
 * entry or posts a ResourceUpdateTask, whose download manager answers through onStart,
 * onRangeReady, onData and onStop. start opens an AsyncFileReader at the position when bytes
 * beyond it are on disk, and each onRead hands its bytes on and requests the next chunk. One lock
 * guards all counters, and every callback is invoked after the lock is released.
 */
package com.elvovia.ad.movie.io;

import com.elvovia.ad.core.AdError;
import com.elvovia.ad.core.AdLoadState;
import com.elvovia.ad.core.ErrorCode;
import com.elvovia.ad.cache.file.AsyncFileReader;
import com.elvovia.ad.cache.file.CloseTask;
import com.elvovia.ad.cache.file.DiskCache;
import com.elvovia.ad.image.CacheEntry;
import com.elvovia.ad.a.h.download.DoneCallback;
import com.elvovia.ad.a.h.download.MovieListener;
import com.elvovia.ad.a.h.download.MovieResourceDownloadManager;
import com.elvovia.ad.a.h.download.ResourceUpdateTask;
import com.elvovia.ad.util.Result;
import com.elvovia.ad.util.Status;

// MovieFileIoMediator provides a file reading interface that combines downloaded data and data
// read from the disk cache.
class MovieFileIoMediator
        implements MovieListener, MovieFileReader, AsyncFileReader.Callback {

    private static final String TAG = "com.elvovia.ad.a.k.a.d";

    // Limit the maximum read length of the disk loader.
    private static final int MAX_TRANSFER_LENGTH = 8192;

    /**
     * Guards every mutable field below, since calls arrive from the player, the disk reader's
     * handler and the downloader's callbacks.
     */
    private final Object lock = new Object();
    private final CacheEntry cacheEntry;
    private final AdLoadState context;
    private final MovieFileReader.Callback callback;
    private final MovieResourceDownloadManager downloader;
    /**
     * Reader opened by start; stop clears it, and onRead compares against it to drop reads from a
     * reader that is no longer current.
     */
    private AsyncFileReader diskLoader;
    /**
     * True between start and stop; loadNextChunk and shouldContinue read it.
     */
    private boolean started;
    /**
     * Set when the file on disk is complete, by seek on a ready entry, by onRangeReady or by
     * onStop.
     */
    private boolean downloadFinished;
    /**
     * File offset of the next byte to hand to the callback.
     */
    private int currentOffset;
    /**
     * Number of bytes on disk counted from the file start; disk reads never ask past it.
     */
    private int downloadedLength;
    /**
     * While true, download chunks only raise downloadedLength and are left for the disk reader
     * instead of being passed through.
     */
    private boolean loading;
    /**
     * Set once the end of the complete file has been reached; start and loadNextChunk then do
     * nothing.
     */
    private boolean finished;
    /**
     * Marks an owed progressListener.onDone call, held back until the player has started.
     */
    private boolean pendingLoad;
    private DoneCallback progressListener;

    MovieFileIoMediator(
            final CacheEntry cacheEntry,
            final AdLoadState context,
            final MovieFileReader.Callback callback,
            MovieResourceDownloadManager downloader) {
        this.cacheEntry = cacheEntry;
        this.context = context;
        this.callback = callback;
        this.downloader = downloader;

        this.diskLoader = null;
        this.started = false;
        this.downloadFinished = false;
        this.currentOffset = 0;
        this.downloadedLength = 0;
        // Starts true so that download data arriving before start is only counted.
        this.loading = true;
        this.finished = false;
        this.pendingLoad = false;
        this.progressListener = null;
    }

    /*
     * MovieFileReader interfaces
     */
    @Override
    public final Status seek(final int offset) {
        // A ready entry holds the whole file, so its size bounds the read and no download task is
        // posted.
        if (this.cacheEntry.isReady()) {
            final Result<Integer> sizeResult = this.cacheEntry.readSizeBytes();
            if (!sizeResult.success) {
                return Status.failure(sizeResult.error);
            }
            final int size = sizeResult.value;

            // An offset equal to the size is accepted; only one past the end fails, e.g. size 5000
            // with offset 5001.
            if (size < offset) {
                return Status.failure(
                        new AdError(
                                ErrorCode.MOVIE_FILE_IO_MEDIATOR_PREPARE_REQUESTED_OFFSET_EXCEED_DOWNLOADED_LENGTH_FULL_CACHED,
                                String.format("CcId: %s, Requested offset: %d, Downloaded file size: %d",
                                        context.ad.adKey.getKey(), offset, size),
                                null));
            }

            synchronized (this.lock) {
                this.downloadFinished = true;
                this.currentOffset = offset;
                this.downloadedLength = size;
            }
            this.callback.onReadyToLoad();
            return Status.success();
        }

        // Only the position is stored here; the lengths arrive later through onRangeReady from the
        // posted task.
        synchronized (this.lock) {
            this.currentOffset = offset;
        }
        // Post a task to the downloader's handler.
        this.downloader.handler.post(
                new ResourceUpdateTask(this.downloader, this.context, this));
        return Status.success();
    }

    @Override
    public final void start() {
        AdError error = null;
        final boolean shouldLoad;
        final boolean shouldCallOnReadyToPlay;
        synchronized (this.lock) {
            // A second start, or a start after the end of the file, is ignored.
            if (this.started || this.finished) {
                return;
            }
            this.started = true;
            // Bytes beyond the position are on disk, so a reader is opened at that position on the
            // entry's handler, and its reads come back through onRead.
            if (this.downloadFinished || this.currentOffset < this.downloadedLength) {
                this.loading = true;

                final DiskCache diskCache = this.cacheEntry.fileStore.root.cache;
                Result<AsyncFileReader> result = AsyncFileReader.open(
                        diskCache.getFile(this.cacheEntry.key), this.currentOffset, this.cacheEntry.handler, this,
                        diskCache.errorListener);
                if (result.success) {
                    this.diskLoader = result.value;
                } else {
                    error = result.error;
                }
            } else if (this.currentOffset == this.downloadedLength) {
                this.loading = false;
            } else {
                // The position lies beyond the bytes on disk, which cannot be read.
                error = new AdError(
                        ErrorCode.MOVIE_FILE_IO_MEDIATOR_START_LOADING_CURRENT_OFFSET_EXCEED_DOWNLOADED_LENGTH,
                        String.format("CcId: %s, Current offset: %d, Downloaded file size: %d",
                                this.context.ad.adKey.getKey(), this.currentOffset, this.downloadedLength),
                        null);
            }
            // Local var for performing member val access out of synchronized block.
            shouldLoad = this.loading;
            // A done call deferred by onStart or onRangeReady fires only now that the player is
            // started.
            shouldCallOnReadyToPlay = this.pendingLoad && this.started;
            if (shouldCallOnReadyToPlay) {
                // Reset pendingLoad so that the done callback is invoked only once.
                this.pendingLoad = false;
            }
        }
        // On error neither the done call nor a read happens.
        if (error != null) {
            this.callback.onError(error);
            return;
        }
        if (shouldCallOnReadyToPlay) {
            this.progressListener.onDone();
        }
        if (shouldLoad) {
            loadNextChunk();
        }
    }

    @Override
    public final void stop() {
        synchronized (this.lock) {
            this.started = false;
            if (this.diskLoader != null) {
                // The close runs on the reader's own handler; clearing the field makes any onRead
                // still due from it be ignored.
                this.diskLoader.handler.post(new CloseTask(this.diskLoader));
                this.diskLoader = null;
            }
        }
    }

    // Returns true if we should continue to play.
    @Override
    public final boolean shouldContinue() {
        synchronized (this.lock) {
            return this.started;
        }
    }

    /*
     * AsyncFileReader.Callback interfaces
     */
    @Override
    public final void onRead(final AsyncFileReader reader, final byte[] buf, final int len) {
        AdError error = null;
        int offset = 0;
        boolean isCurrentLoader = false;
        synchronized (this.lock) {
            if (this.diskLoader == reader) {
                isCurrentLoader = true;
                // offset is where this chunk starts; the position advances by len before the end
                // checks.
                offset = this.currentOffset;
                this.currentOffset += len;
                // For a complete 16384-byte file, reads at 0 and 8192 deliver data, and the read
                // issued at 16384 sets finished.
                if (this.downloadFinished && offset == this.downloadedLength) {
                    this.finished = true;
                } else if (offset > this.downloadedLength) {
                    error = new AdError(
                        ErrorCode.MOVIE_FILE_IO_MEDIATOR_RECEIVE_DATA_FROM_DISK_CURRENT_OFFSET_EXCEED_DOWNLOADED_LENGTH,
                        String.format("CcId: %s, Current offset: %d, Downloaded file size: %d",
                                this.context.ad.adKey.getKey(), this.currentOffset, this.downloadedLength),
                        null);
                }
            }
        }
        // Data from a loader that is no longer current is dropped.
        if (isCurrentLoader) {
            if (error != null) {
                this.callback.onError(error);
            } else {
                this.callback.onData(this, buf, 0, len, offset);
            }
        }
        // Runs even for a reader that is no longer current; it returns early when stopped or
        // finished.
        loadNextChunk();
    }

    private void loadNextChunk() {
        AdError error = null;
        synchronized (this.lock) {
            if (this.finished || !this.started) {
                // If already finished, or the player has stopped, do nothing.
                return;
            }
            // The read length comes from getChunkSize and the result returns through onRead, which
            // calls back here, forming the read loop.
            if (this.downloadFinished || this.currentOffset < this.downloadedLength) {
                this.loading = true;
                // The read is requested while the lock is held, so the position cannot move in
                // between.
                this.diskLoader.read(this.getChunkSize());
            } else if (this.currentOffset == this.downloadedLength) {
                // Current downloaded length is filled all. Stop loading.
                this.loading = false;
            } else {
                error = new AdError(
                   ErrorCode.MOVIE_FILE_IO_MEDIATOR_SHOULD_LOAD_FROM_DISK_CURRENT_OFFSET_EXCEED_DOWNLOADED_LENGTH,
                        String.format("CcId: %s, Current offset: %d, Downloaded file size: %d",
                                this.context.ad.adKey.getKey(), this.currentOffset, this.downloadedLength),
                        null);
            }
        }
        if (error != null) {
            this.callback.onError(error);
        }
    }

    /**
     * Example: with 20000 bytes on disk, position 0 gives 8192 and position 16384 gives 3616.
     */
    private int getChunkSize() {
        synchronized (this.lock) {
            return Math.min(this.downloadedLength - this.currentOffset, MAX_TRANSFER_LENGTH);
        }
    }

    @Override
    public final void onStart() {
        // The done callback is deferred until start() runs, which calls it once the player has
        // started.
        synchronized (this.lock) {
            // The done callback is deferred until start().
            this.pendingLoad = true;
        }
    }

    @Override
    public final void onRangeReady(
            final int totalLength, final boolean allDownloaded, final DoneCallback cb, final boolean pendingLoad) {
        final int requestedOffset;
        synchronized (this.lock) {
            // The position is copied under the lock for the bounds check below.
            requestedOffset = this.currentOffset;
            this.downloadFinished =allDownloaded;
            this.downloadedLength = totalLength;
            this.pendingLoad = pendingLoad;
            this.progressListener = cb;
        }
        // Fail if the requested offset is beyond the fully downloaded file.
        if (allDownloaded && requestedOffset > totalLength) {
            this.callback.onError(
                    new AdError(
                            ErrorCode.MOVIE_FILE_IO_MEDIATOR_PREPARE_REQUESTED_OFFSET_EXCEED_DOWNLOADED_LENGTH_NOT_FULL_CACHED,
                            String.format("CcId: %s, Requested offset: %d, Downloaded file size: %d",
                            this.context.ad.adKey.getKey(), requestedOffset, totalLength),
                            null));
            return;
        }
        this.callback.onReadyToLoad();
    }

    @Override
    public final void onError(AdError error) {
        this.callback.onError(error);
    }

    @Override
    public final void onData(final byte[] data, final int dataIndex, final int length, final int startOffset) {
        AdError error = null;
        synchronized (this.lock) {
            // A chunk starting below the counted length overlaps bytes already counted, e.g.
            // length 4096 with a chunk at offset 0.
            if (this.downloadedLength > startOffset) {
                // If this happens, then it means we received duplicated data. This should not happen.
                error = new AdError(
                        ErrorCode.MOVIE_FILE_IO_MEDIATOR_ON_DOWNLOAD_DATA_DOWNLOADED_FILE_LENGTH_MISMATCH,
                        String.format("CcId: %s, Downloaded file size: %d, Received data offset: %d",
                                this.context.ad.adKey.getKey(), this.downloadedLength, startOffset),
                        null);
            } else if (!this.started || this.loading) {
                // If player is not started or already waiting for disk I/O, try load from disk.
                this.downloadedLength = startOffset + length;
                return;
            } else if (this.currentOffset != startOffset) {
                error = new AdError(
                        ErrorCode.MOVIE_FILE_IO_MEDIATOR_ON_DOWNLOAD_DATA_CURRENT_OFFSET_MISMATCH,
                        String.format("CcId: %s, Current offset: %d, Received data offset: %d",
                                this.context.ad.adKey.getKey(), this.currentOffset, startOffset),
                        null);
            } else {
                // We are loading downloaded data directly. Update both length and player position.
                this.downloadedLength = startOffset + length;
                this.currentOffset = this.downloadedLength;
            }
        }
        if (error != null) {
            this.callback.onError(error);
            return;
        }
        // Delivered after the lock is released, tagged with the chunk's file offset.
        this.callback.onData(this, data, dataIndex, length, startOffset);
    }

    @Override
    public final void onStop() {
        synchronized (this.lock) {
            // Once marked complete, the next disk read that starts at the end sets finished in
            // onRead.
            this.downloadFinished = true;
            // If player has already consumed all available data, finish loading.
            if (this.currentOffset == this.downloadedLength) {
                this.finished = true;
            }
        }
    }

    @Override
    public final void onCloseError(AdError error) {
        // Errors from closing the disk reader are forwarded like any other error.
        this.callback.onError(error);
    }

}
