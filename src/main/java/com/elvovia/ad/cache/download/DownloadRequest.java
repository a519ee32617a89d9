/*
 * Downloads one resource into its cache entry for every ad that asked for it, resuming from the
 * bytes already cached. start reads the entry size and asks the HTTP client for data from that
 * offset. Response callbacks open a file writer at the response offset, and data is written
 * through it. On completion, the last chunk prepares the entry, while an earlier chunk reports
 * success so the manager requests the rest later. Failures, range mismatches and writer or prepare
 * errors reach onDownloadFailed at most once through the finished flag.
 */
package com.elvovia.ad.cache.download;

import androidx.annotation.NonNull;

import com.elvovia.ad.core.AdError;
import com.elvovia.ad.core.ErrorCode;
import com.elvovia.ad.cache.CacheKey;
import com.elvovia.ad.httpconnection.HttpConnectionFactory;
import com.elvovia.ad.httpdownload.DownloadListener;
import com.elvovia.ad.httpdownload.HttpDownloadClient;
import com.elvovia.ad.cache.file.FileWriter;
import com.elvovia.ad.image.CacheEntry;
import com.elvovia.ad.util.Result;

import java.util.ArrayList;
import java.util.List;

public final class DownloadRequest
        implements CacheEntry.PrepareCallback, DownloadListener, FileWriter.ErrorListener {
    final CacheKey resource;
    /**
     * Ads sharing this download. The manager's handler-thread code adds to it and reads it.
     */
    final List<AdRequestState> requesters;
    private final AuxiliaryResourceCacheDownloadManager manager;
    private final CacheEntry entry;
    private final HttpConnectionFactory connectionFactory;
    /**
     * Guards the client, file writer, size and finish state, because the download callbacks can
     * come from another thread.
     */
    final Object lock;
    HttpDownloadClient client;  // nonnull from start() until the download ends.
    private FileWriter fileWriter;

    // below 2 fields are for resume-download mode.
    private int expectedSize;
    /**
     * When true, the data received completes the file, so onComplete prepares the entry instead of
     * reporting success.
     */
    private boolean lastChunk;

    /**
     * Set by the enqueue tasks under lock, so a download is cancelled at most once.
     */
    boolean cancelled;
    /**
     * Set only by finish. Once it is true, success and prepared notifications are ignored.
     */
    private boolean finished;

    DownloadRequest(
            @NonNull final CacheKey resource,
            @NonNull final CacheEntry entry,
            @NonNull final AdRequestState firstAdRequest,
            @NonNull final HttpConnectionFactory connectionFactory,
            @NonNull final AuxiliaryResourceCacheDownloadManager manager) {
        this.resource = resource;
        this.entry = entry;
        requesters = new ArrayList<>();
        requesters.add(firstAdRequest);
        this.connectionFactory = connectionFactory;
        this.manager = manager;
        this.lock = new Object();
        this.client = null;
        this.fileWriter = null;
        this.expectedSize = 0;
        this.lastChunk = false;
        this.cancelled = false;
        this.finished = false;
    }

    public final void start() {
        // guard against a second start.
        final AdError alreadyStarted;
        // Checked under lock because the client callbacks also set and clear client.
        synchronized (lock) {
            if (client != null) {
                alreadyStarted = new AdError(
                        ErrorCode.AUXILIARY_RESOURCE_CACHE_DOWNLOADER_START_TWICE);
            } else {
                alreadyStarted = null;
            }
        }
        if (alreadyStarted != null) {
            finish(alreadyStarted);
            return;
        }
        // read the current size to resume the download from it.
        final Result<Integer> result = entry.readSizeBytes();
        if (!result.success) {
            finish(result.error);
            return;
        }
        final int position = result.value;

        final HttpDownloadClient client = new HttpDownloadClient(resource, this, connectionFactory);

        synchronized (lock) {
            this.client = client;
            // The resume offset is also the highest start a range response may have without
            // leaving a gap.
            expectedSize = position;
        }
        client.start(position, 0);
    }

    public final void addRequester(@NonNull AdRequestState requester) {
        requesters.add(requester);
    }

    // DownloadListener
    @Override
    public final void onFullResponse() {
        // A full response carries the whole file, so writing starts at offset 0 and its completion
        // is final.
        final Result<FileWriter> result = entry.openWriter(0, this);
        if (!result.success) {
            failWith(result.error);
            return;
        }
        synchronized (lock) {
            this.fileWriter = result.value;
            this.lastChunk = true;
        }
    }

    @Override
    public final void onRangeResponse(int start, int currentChunk, int totalChunks) {
        final AdError error;
        synchronized (lock) {
            // A range starting past the cached size would leave a hole. With 1000 bytes cached,
            // start 1200 fails, while start 800 rewrites from byte 800.
            if (expectedSize < start) {
                error = new AdError(
                        ErrorCode.AUXILIARY_RESOURCE_CACHE_DISCONTINUOUS_RESPONSE_DATA);
            } else {
                error = null;
            }
        }
        if (error != null) {
            failWith(error);
            return;
        }

        final Result<FileWriter> result = entry.openWriter(start, this);
        if (!result.success) {
            failWith(result.error);
            return;
        }
        synchronized (lock) {
            this.fileWriter = result.value;
            // currentChunk counts from zero, so with totalChunks 3, chunk 2 is the last.
            this.lastChunk = currentChunk + 1 == totalChunks;
        }
    }

    @Override
    public final void onPrepared() {
        synchronized (lock) {
            // A failure already reported takes precedence over a late preparation.
            if (finished) {
                return;
            }
        }
        final AuxiliaryResourceCacheDownloadManager downloadManager = manager;
        // Posted so that started sets and the download list change only on the manager's thread.
        downloadManager.handler.post(new Runnable() {
            @Override
            public final void run() {
                for (final AdRequestState requester : requesters) {
                    requester.started.remove(resource);
                }
                // Frees the slot. The key is not returned to pending because the entry is now
                // prepared.
                downloadManager.removeDownload(DownloadRequest.this);
            }
        });
    }

    @Override
    public final void onRangeUnsatisfiable(int currentSize) {
        // the local cache already has the remote size.
        synchronized (lock) {
            // Equal sizes mean the cache already holds the whole file, for example 5000 cached
            // against 5000 reported, so onComplete will prepare it.
            if (expectedSize == currentSize) {
                lastChunk = true;
                return;
            }
        }
        // Differing sizes end the download as a failure without cancelling the client.
        finish(new AdError(
                ErrorCode.AUXILIARY_RESOURCE_CACHE_RANGE_RESPONSE_ERROR_MISMATCH_DOWNLOADED_FILE_SIZE));
    }

    @Override
    public final void onDownloadError(@NonNull AdError error) {
        // The connection is over, so the client is cleared and the file writer is closed off the
        // current thread.
        final FileWriter writerToCancel;
        synchronized (lock) {
            client = null;
            writerToCancel = fileWriter;
            fileWriter = null;
        }
        if (writerToCancel != null) {
            writerToCancel.closeAsync();
        }
        finish(error);
    }

    @Override
    public final void onCancelled() {
        // A cancel reports success, so the manager returns the key to pending and later resumes it
        // from the partial file. After failWith, finish has already run and this success is
        // dropped.
        final FileWriter writerToCancel;
        synchronized (lock) {
            client = null;
            writerToCancel = fileWriter;
            fileWriter = null;
        }
        if (writerToCancel != null) {
            writerToCancel.closeAsync();
        }

        // cancelled means this is intentional
        succeed();
    }

    @Override
    public final void onComplete() {
        final FileWriter writerToCancel;
        final boolean isLastChunk;
        synchronized (lock) {
            client = null;
            writerToCancel = fileWriter;
            fileWriter = null;
            // Read under the same lock as the writer, so both describe the same response.
            isLastChunk = lastChunk;
        }

        if (writerToCancel != null) {
            writerToCancel.closeAsync();
        }

        if (isLastChunk) {
            // Preparation ends in onPrepared or onPrepareError.
            entry.prepare(this);
        } else {
            // A non-final chunk counts as success. The manager puts the key back in pending, and
            // the next download resumes from the new size.
            succeed();
        }
    }

    @Override
    public final void onData(@NonNull byte[] buf, int size) {
        final FileWriter writer;
        synchronized (lock) {
            writer = fileWriter;
        }
        // Data arriving before any response callback, or after the writer was taken away, has
        // nowhere to be written.
        if (writer == null) {
            failWith(new AdError(
                    ErrorCode.AUXILIARY_RESOURCE_CACHE_RECEIVE_DATA_UNEXPECTED_WRITER_CLOSE));
            return;
        }
        writer.write(buf, 0, size);
    }

    // prepareCallback
    @Override
    public final void onPrepareError(@NonNull AdError exception) {
        failWith(exception);
    }

    // error listener
    @Override
    public final void onError(@NonNull AdError error) {
        failWith(error);
    }

    private void finish(@NonNull AdError error) {
        synchronized (lock) {
            // Ensures the manager hears of at most one failure per download.
            if (finished) {
                return;
            }
            finished = true;
        }
        manager.onDownloadFailed(this, error);
    }

    private void succeed() {
        synchronized (lock) {
            // Only checks the flag, so a failure reported first suppresses this success.
            if (finished) {
                return;
            }
        }
        manager.onDownloadSuccess(this);
    }

    private void failWith(@NonNull AdError error) {
        final HttpDownloadClient clientToCancel;
        synchronized (lock) {
            clientToCancel = client;
            // `client` is intentionally not updated here.
        }
        // finish runs before the cancel, so the onCancelled that follows finds finished set and
        // its success is dropped.
        finish(error);
        if (clientToCancel != null) {
            clientToCancel.cancel();
        }
    }
}
