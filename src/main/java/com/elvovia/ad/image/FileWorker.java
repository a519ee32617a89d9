/*
 * Registers a callback on a cache entry that, once the entry delivers its file, decodes the bytes
 * into a bitmap on whatever thread the entry calls back on, then posts the bitmap or an error to
 * the callback handler's thread.
 */
package com.elvovia.ad.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.elvovia.ad.cache.file.FileChunk;
import com.elvovia.ad.core.AdError;
import com.elvovia.ad.core.ErrorCode;

/**
 * Turns a cache entry's file into a bitmap once the entry is ready, and hands it to the callback
 * on the callback handler.
 */
final class FileWorker {
    private final CacheEntry entry;
    private final String url;
    private final Handler callbackHandler;

    FileWorker(CacheEntry entry, String url, Handler callbackHandler) {
        this.entry = entry;
        this.url = url;
        this.callbackHandler = callbackHandler;
    }

    void load(final ImageLoader.BitmapCallback callback) {
        entry.addPendingCallback(new CacheEntry.FileCallback() {
            @Override
            public void onSuccess(FileChunk chunk) {
                // Only chunk.length bytes are decoded, so a short read decodes just what was read;
                // decodeByteArray returns null for bytes it cannot decode.
                final Bitmap bitmap = BitmapFactory.decodeByteArray(chunk.data, 0, chunk.length);
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap == null) {
                            // A null bitmap is reported as IMAGE_DECODE_FAILED with the URL.
                            callback.onBitmapError(new AdError(ErrorCode.IMAGE_DECODE_FAILED, url, null));
                        } else {
                            callback.onBitmap(bitmap);
                        }
                    }
                });
            }

            @Override
            public void onError(final AdError error) {
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cache errors reach the callback unchanged, also on the handler's thread.
                        callback.onBitmapError(error);
                    }
                });
            }
        });
    }
}
