/*
 * Owns the TextureView a video renders into and the Surface built from it, tracking the current
 * view and one previous view under a shared lock. createTextureView makes a view and registers
 * this object as its surface listener. When the system supplies a SurfaceTexture, it is wrapped in
 * a Surface and handed to the SurfaceListener; on destruction, that Surface is released and the
 * view is detached. swapTextures retires the current view so a new one can be created, and removal
 * from the hierarchy is always posted to the main thread.
 */
package com.elvovia.ad.a.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.elvovia.ad.core.AdError;
import com.elvovia.ad.core.ErrorCode;
import com.elvovia.ad.core.listener.ErrorListener;
import com.elvovia.ad.core.ui.ViewUtils;
import com.elvovia.ad.util.Result;

public class ResizableTextureView implements TextureView.SurfaceTextureListener {
    private final Object lock;
    private final Context context;
    private final SurfaceListener listener;
    /**
     * Fixed at 200 by the constructor and used only to time delayed detaching.
     */
    private final long delayMillis;
    private final ErrorListener errorListener;
    /**
     * Bound to the main looper, so view detaching runs on the UI thread.
     */
    private final Handler handler;
    /**
     * Previous view kept by swapTextures, detached on the next swap or by detachOldTexture.
     */
    private TextureView oldTexture;
    private TextureView texture;
    private Surface surface;

    public ResizableTextureView(Context context, SurfaceListener listener, ErrorListener errorListener) {
        this.lock = new Object();
        this.context = context;
        this.listener = listener;
        this.delayMillis = 200;
        this.errorListener = errorListener;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Posts the detach at once when immediately is set, otherwise after delayMillis * 3, which is
     * 600 with the constructor's 200.
     */
    private void detachLater(final TextureView view, boolean immediately) {
        if (immediately) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    ViewUtils.detach(view);
                }
            });
        } else {
            this.handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    ViewUtils.detach(view);
                }
            }, this.delayMillis * 3L);
        }

    }

    /**
     * Callers hold lock; a missing view, or one not laid out with positive width and height,
     * counts as invalid.
     */
    private boolean hasInvalidSize() {
        return this.texture == null || this.texture.getWidth() <= 0 || this.texture.getHeight() <= 0;
    }

    public final View createTextureView() {
        synchronized(this.lock) {
            // Returns null while a current view exists, so only one view is live until
            // detachTexture or swapTextures clears it.
            if (this.texture != null) {
                return null;
            } else {
                TextureView view = new TextureView(this.context);
                view.setSurfaceTextureListener(this);

                this.texture = view;
                return view;
            }
        }
    }

    public final void release(boolean detached) {
        // The listener is told before the Surface is released, outside the lock; a second call
        // only notifies again, since surface is then null.
        this.listener.onDetached(detached);
        synchronized(this.lock) {
            if (this.surface == null) {
                return;
            }

            this.surface.release();
            this.surface = null;
        }
    }

    public final void detachTexture() {
        TextureView view;
        synchronized(this.lock) {
            if (this.texture == null) {
                return;
            }

            // Clearing the field under the lock ensures the view is detached once even if this is
            // called twice.
            view = this.texture;
            this.texture = null;
        }

        this.detachLater(view, true);
    }

    public final void detachOldTexture() {
        TextureView view;
        synchronized(this.lock) {
            if (this.oldTexture == null) {
                return;
            }

            view = this.oldTexture;
            this.oldTexture = null;
        }

        this.detachLater(view, true);
    }

    public final void swapTextures() {
        TextureView view;
        synchronized(this.lock) {
            if (this.oldTexture != null) {
                // The view being dropped stops sending surface callbacks before it is detached.
                this.oldTexture.setSurfaceTextureListener(null);
            }

            view = this.oldTexture;
            // Keeps the current view as the old one instead of detaching it, and clears texture so
            // createTextureView can build a replacement.
            this.oldTexture = this.texture;
            this.texture = null;
        }

        if (view != null) {
            // The displaced old view is detached after the delay rather than at once.
            this.detachLater(view, false);
        }

    }

    public final Result<Bitmap> takeScreenshot() {
        synchronized(this.lock) {
            if (this.hasInvalidSize()) {
                return Result.failure(new AdError(ErrorCode.RESIZABLE_AD_VIDEO_VIEW_TAKE_SCREENSHOT_FAILED_NO_TEXTURE_VIEW));
            } else {
                Bitmap bitmap;
                try {
                    // The bitmap is sized to the view and uses RGB_565; running out of memory and
                    // other exceptions map to separate error codes.
                    Bitmap target = Bitmap.createBitmap(this.texture.getWidth(), this.texture.getHeight(), Bitmap.Config.RGB_565);
                    bitmap = this.texture.getBitmap(target);
                } catch (OutOfMemoryError error) {
                    return Result.failure(new AdError(ErrorCode.RESIZABLE_AD_VIDEO_VIEW_TAKE_SCREENSHOT_FAILED_OUT_OF_MEMORY, null, error));
                } catch (Exception exception) {
                    return Result.failure(new AdError(ErrorCode.RESIZABLE_AD_VIDEO_VIEW_TAKE_SCREENSHOT_FAILED_OTHER_EXCEPTION, null, exception));
                }

                // getBitmap returns null when the surface texture is not available, which is
                // reported as its own error.
                return bitmap == null ? Result.failure(new AdError(ErrorCode.RESIZABLE_AD_VIDEO_VIEW_TAKE_SCREENSHOT_FAILED_SURFACE_UNAVAILABLE)) : Result.success(bitmap);
            }
        }
    }

    public final boolean hasTextureView() {
        synchronized(this.lock) {
            return this.texture != null;
        }
    }

    public final boolean isUnavailable() {
        synchronized(this.lock) {
            return this.hasInvalidSize();
        }
    }

    public final boolean hasSurface() {
        synchronized(this.lock) {
            return this.surface != null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        try {
            // Any failure building the Surface or inside the listener goes to errorListener
            // instead of propagating into the framework callback.
            Surface surface = new Surface(surfaceTexture);
            synchronized(this.lock) {
                this.surface = surface;
            }

            this.listener.onSurfaceReady(surface);
        } catch (Throwable throwable) {
            this.errorListener.onError(throwable);
        }

    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        try {
            this.release(true);
            this.detachTexture();
        } catch (Throwable throwable) {
            this.errorListener.onError(throwable);
        }

        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    public interface SurfaceListener {
        void onSurfaceReady(Surface surface);

        void onDetached(boolean detached);
    }
}
