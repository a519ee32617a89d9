/*
 * Loads cached images for ad keys. Each key maps to a cache entry, whose single worker is asked to
 * deliver a bitmap, with the main-thread handler used for callbacks. createImageView wraps this in
 * a view that starts loading immediately.
 */
package com.elvovia.ad.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.elvovia.ad.core.listener.ErrorListener;
import com.elvovia.ad.cache.CacheKey;
import com.elvovia.ad.core.AdError;

public final class ImageLoader {

    public interface BitmapCallback {
        void onBitmap(Bitmap bitmap);
        void onBitmapError(AdError error);
    }

    private final ErrorListener errorListener;
    private final CacheFileCollection files;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ImageLoader(ErrorListener errorListener, CacheFileCollection files) {
        this.errorListener = errorListener;
        this.files = files;
    }

    public final ImageView createImageView(Context context, CacheKey key) {
        CachedImageView imageView = new CachedImageView(context, this, mainHandler, key);
        imageView.startLoading();
        return imageView;
    }

    public final void loadBitmap(CacheKey key, BitmapCallback callback) {
        // getOrCreate makes the entry if it is absent. The key's primary is passed as the download
        // URL, which is used only if this call creates the entry's first worker.
        files.getOrCreate(key).getOrCreateWorker(key.primary, mainHandler).load(callback);
    }
}
