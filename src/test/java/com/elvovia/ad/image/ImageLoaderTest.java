/*
 * Checks ImageLoader against files placed in the disk cache under a key's resource name without a
 * success marker. The entry stays unready until prepare is called. Robolectric's native graphics
 * mode makes Bitmap PNG encoding and decoding real, so pixel values can be checked. The view and
 * loadBitmap deliver their results through main-thread work, so awaitMain polls while idling the
 * main looper.
 */
package com.elvovia.ad.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.elvovia.ad.cache.CacheKey;
import com.elvovia.ad.cache.file.ResourceNames;
import com.elvovia.ad.core.AdError;
import com.elvovia.ad.core.ErrorCode;
import com.elvovia.ad.testing.Engine;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {

    /**
     * Only the side effect of marking the entry ready matters here, so both outcomes are ignored.
     */
    private static void prepare(CacheEntry entry) {
        entry.prepare(new CacheEntry.PrepareCallback() {
            @Override public void onPrepared() {}
            @Override public void onPrepareError(AdError error) {}
        });
    }

    /**
     * Fails the test if the condition stays false for ten seconds. Each round idles the main
     * looper so that tasks posted to the main thread get to run.
     */
    private static void awaitMain(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void viewShowsTheCachedBitmapOnceReady() throws Exception {
        Engine engine = new Engine();
        // A 4x3 solid-red bitmap encoded as PNG provides cache contents whose size and colour can
        // be checked after decoding.
        Bitmap red = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        CacheKey key = CacheKey.ofPrimary("http://cdn/red.png");
        engine.manager.root.cache.createFile(ResourceNames.resourceNameOf(key), png.toByteArray());

        ImageView view = new ImageLoader(engine.errors, engine.files).createImageView(RuntimeEnvironment.getApplication(), key);
        // Both the file handler and the main looper are run to empty, so the null drawable shows
        // nothing is displayed before the entry is prepared.
        Engine.drain(engine.files.handler);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(view.getDrawable());
        // Preparing the entry makes it ready, which lets the loader decode the file and set the
        // drawable.
        prepare(engine.files.getOrCreate(key));
        awaitMain(() -> view.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(4, shown.getWidth());
        assertEquals(Color.RED, shown.getPixel(1, 1));
    }

    @Test
    public void fileThatDoesNotDecodeReportsAnError() throws Exception {
        Engine engine = new Engine();
        CacheKey key = CacheKey.ofPrimary("http://cdn/broken.png");
        // Three arbitrary bytes, which do not decode as an image.
        engine.manager.root.cache.createFile(ResourceNames.resourceNameOf(key), new byte[] {1, 2, 3});
        ImageLoader loader = new ImageLoader(engine.errors, engine.files);
        ImageView view = loader.createImageView(RuntimeEnvironment.getApplication(), key);
        List<Object> results = Collections.synchronizedList(new ArrayList<Object>());
        loader.loadBitmap(key, new ImageLoader.BitmapCallback() {
            @Override public void onBitmap(Bitmap bitmap) { results.add(bitmap); }
            @Override public void onBitmapError(AdError error) { results.add(error.code); }
        });
        prepare(engine.files.getOrCreate(key));
        awaitMain(() -> !results.isEmpty());
        // Queues are drained after the first result so that a late duplicate result would surface.
        // The check below expects exactly one decode error and a view left without a drawable.
        Engine.drain(engine.files.handler);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList((Object) ErrorCode.IMAGE_DECODE_FAILED), results);
        assertNull(view.getDrawable());
    }
}
