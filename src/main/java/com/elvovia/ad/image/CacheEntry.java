/*
 * Tracks one cached resource file and the callbacks waiting for its contents. openWriter fills the
 * file. prepare then creates an empty success marker on the work handler and marks the entry
 * ready. addPendingCallback queues readers, and once the entry is ready, flushPending reads the
 * whole file on the work handler and hands the same chunk to every queued reader. Within this
 * class, ready, pendingCallbacks and fileHandle are read and written under lock, and callbacks run
 * on the work handler outside the lock.
 */
package com.elvovia.ad.image;

import android.os.Handler;

import com.elvovia.ad.cache.file.CacheManager;
import com.elvovia.ad.cache.file.DiskCache;
import com.elvovia.ad.cache.file.FileChunk;
import com.elvovia.ad.cache.file.FileWriter;
import com.elvovia.ad.cache.file.ResourceNames;
import com.elvovia.ad.core.AdError;
import com.elvovia.ad.util.Result;

import java.util.ArrayList;
import java.util.List;

public final class CacheEntry {

    public interface FileCallback {
        void onSuccess(FileChunk chunk);
        void onError(AdError error);
    }

    public interface PrepareCallback {
        void onPrepared();
        void onPrepareError(AdError error);
    }

    public final Object lock = new Object();
    public final Handler handler;
    public final CacheManager fileStore;
    public final String key;
    final boolean persistent;
    /**
     * True once the success marker exists, whether found at scan time or set by prepare.
     */
    public boolean ready;
    /**
     * Readers waiting for the file contents. A flush swaps this for a new list, so readers added
     * during a read join the next flush.
     */
    List<FileCallback> pendingCallbacks;
    /**
     * One worker per entry, created by the first getOrCreateWorker call.
     */
    private FileWorker fileHandle;

    public CacheEntry(Handler workThreadHandler, CacheManager fileStore, String key, boolean persistent, boolean ready) {
        this.handler = workThreadHandler;
        this.fileStore = fileStore;
        this.key = key;
        this.persistent = persistent;
        this.ready = ready;
        pendingCallbacks = new ArrayList<>();
        fileHandle = null; // created lazily
    }

    public final String getDisplayName() {
        return fileStore.getPath(key);
    }

    /**
     * A missing file counts as size 0 rather than an error; only a failed existence check is
     * reported as failure.
     */
    public final Result<Integer> readSizeBytes() {
        Result<Boolean> res = fileStore.exists(key);
        if (!res.success) {
            return Result.failure(res.error);
        }

        boolean exists = res.value;
        if (!exists) {
            return Result.success(0);
        }

        return fileStore.getSize(key);
    }

    /**
     * Passes the file for key, the work handler and the disk cache's own error listener to the
     * writer, along with the caller's listener.
     */
    public final Result<FileWriter> openWriter(int offset, final FileWriter.ErrorListener callback) {
        DiskCache cache = fileStore.root.cache;
        return FileWriter.open(cache.getFile(key), offset, handler, callback, cache.errorListener);
    }

    public final boolean isReady() {
        synchronized (lock)  {
            return ready;
        }
    }

    /**
     * Returns the same worker on every call; downloadURL and callbackHandler matter only on the
     * first call and are ignored afterwards.
     */
    final FileWorker getOrCreateWorker(String downloadURL, Handler callbackHandler) {
        synchronized (lock) {
            if (fileHandle == null) {
                fileHandle = new FileWorker(this, downloadURL, callbackHandler);
            }
            return fileHandle;
        }
    }

    /**
     * When the entry is already ready, flushes at once, because prepare only flushes readers
     * queued before it ran. The flush is posted after the lock is released.
     */
    public final void addPendingCallback(FileCallback callback) {
        boolean flush = false;
        synchronized (lock) {
            pendingCallbacks.add(callback);
            if (ready) {
                flush = true; // corner case
            }
        }
        if (flush) {
            flushPending();
        }
    }

    /**
     * On the work handler, creates an empty marker file named after key. On failure it reports the
     * error and leaves ready false. On success it sets ready, notifies the caller, then flushes
     * readers queued while the entry was not ready.
     */
    public final void prepare(final PrepareCallback callback) {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                CacheManager manager = CacheEntry.this.fileStore;
                String resName = ResourceNames.successName(CacheEntry.this.key);
                DiskCache cache = manager.root.cache;
                Result<Void> create = cache.createFile(resName, new byte[0]);
                if (!create.success) {
                    callback.onPrepareError(create.error);
                    return;
                }
                boolean flush = false;
                synchronized (CacheEntry.this.lock) {
                    CacheEntry.this.ready = true;
                    if (!CacheEntry.this.pendingCallbacks.isEmpty()) {
                        flush = true;
                    }
                }
                callback.onPrepared();
                if (flush) {
                    CacheEntry.this.flushPending();
                }
            }
        });
    }

    final void flushPending() {
        // reads the file on the work handler and hands it to every pending callback
        handler.post(new Runnable() {
            @Override
            public final void run() {
                List<FileCallback> callbacks;
                synchronized (CacheEntry.this.lock) {
                    callbacks = CacheEntry.this.pendingCallbacks;
                    // Two flushes can be posted for the same readers, for example one from prepare
                    // and one from addPendingCallback. The second run finds the list empty and
                    // stops.
                    if (CacheEntry.this.pendingCallbacks.isEmpty()) {
                        return;
                    }
                    // The list is replaced rather than cleared, because callbacks still refers to
                    // the readers being served.
                    CacheEntry.this.pendingCallbacks = new ArrayList<>();
                }

                CacheManager manager = CacheEntry.this.fileStore;
                String resName = CacheEntry.this.key;
                DiskCache cache = manager.root.cache;
                // One read serves every waiting reader, and each one receives the same chunk
                // object.
                Result<FileChunk> readFile = cache.readFile(resName);
                if (readFile.success) {
                    for (FileCallback callback : callbacks) {
                        callback.onSuccess(readFile.value);
                    }
                } else {
                    for (FileCallback callback : callbacks) {
                        callback.onError(readFile.error);
                    }
                }
            }
        });
    }

    /**
     * Identity is the key plus the persistent flag; ready, handler and the queued callbacks are
     * ignored.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CacheEntry that = (CacheEntry) o;
        return persistent == that.persistent
                && (key == null ? that.key == null : key.equals(that.key));
    }

    @Override
    public final int hashCode() {
        // Combines the same two fields that equals compares.
        int result = key.hashCode();
        result = 31 * result + (persistent ? 1 : 0);
        return result;
    }

}
