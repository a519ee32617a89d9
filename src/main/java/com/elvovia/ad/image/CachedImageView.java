/*
 * Image view that asks the loader for its key's bitmap once startLoading is called. It shows the
 * result by posting setImageBitmap to the main handler, because the bitmap callback may arrive on
 * another thread. Load errors leave the view unchanged.
 */
package com.elvovia.ad.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import com.elvovia.ad.cache.CacheKey;
import com.elvovia.ad.core.AdError;

public final class CachedImageView extends ImageView {

    private final ImageLoader loader;
    final Handler handler;
    private final CacheKey key;

    private ImageLoader.BitmapCallback callback;

    /**
     * Must be called after construction, as ImageLoader.createImageView does. Each call replaces
     * the held callback and starts another load.
     */
    final void startLoading() {
        callback = new ImageLoader.BitmapCallback() {
            @Override
            public final void onBitmap(final Bitmap bitmap) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        CachedImageView.this.setImageBitmap(bitmap);
                    }
                });
            }

            @Override
            public final void onBitmapError(AdError adError) {
                // load errors are ignored
            }
        };
        loader.loadBitmap(key, callback);
    }

    CachedImageView(Context context, ImageLoader loader, Handler mainHandler, CacheKey key) {
        super(context);
        this.loader = loader;
        this.handler = mainHandler;
        this.key = key;
    }

}
