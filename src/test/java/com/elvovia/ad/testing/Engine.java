/*
 * Test fixture that builds a file cache under a fresh temporary directory, records every message
 * and throwable reported through the cache's error listener in one synchronized list, and starts
 * the file collection's handler thread. The static helpers let tests wait. drain posts a marker
 * task and waits for it to run. await polls a condition until it holds. Both fail the test after
 * ten seconds.
 */
package com.elvovia.ad.testing;

import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;

import com.elvovia.ad.cache.file.CacheManager;
import com.elvovia.ad.cache.file.CacheRoot;
import com.elvovia.ad.core.listener.ErrorListener;
import com.elvovia.ad.image.CacheFileCollection;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** A cache in a temporary folder, joined and started as the engine's caller does it. */
public class Engine {
    /** An ErrorListener that records what it hears. */
    public static class ErrorsHolder {
        public final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
        public final ErrorListener listener = new ErrorListener() {
            @Override public void onMessage(String message) { messages.add(message); }
            @Override public void onError(Throwable throwable) { messages.add(throwable.toString()); }
        };
    }

    /**
     * One holder supplies both the list and the listener, so messages always shows exactly what
     * errors recorded.
     */
    private final ErrorsHolder holder = new ErrorsHolder();
    public final List<String> messages = holder.messages;
    public final ErrorListener errors = holder.listener;
    public final File dir;
    public final CacheManager manager;
    public final CacheFileCollection files;

    public Engine() throws IOException {
        File parent = Files.createTempDirectory("engine").toFile();
        // dir is only a path beneath the temporary parent; the cache root itself is built on the
        // parent.
        dir = new File(parent, "com.elvovia");
        manager = new CacheManager(new CacheRoot(parent, errors));
        files = new CacheFileCollection(manager);
        // The thread must be started before getLooper is called, or the handler has no looper to
        // bind to.
        files.thread.start();
        files.handler = new Handler(files.thread.getLooper());
    }

    public static Handler started(HandlerThread thread) {
        thread.start();
        return new Handler(thread.getLooper());
    }

    /** Waits until every task posted to the handler so far has run. */
    public static void drain(Handler handler) throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        // A handler runs its undelayed posts in order, so the latch falls only after every task
        // posted earlier has run.
        handler.post(latch::countDown);
        assertTrue(latch.await(10, TimeUnit.SECONDS));
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is ten seconds from the first check; the condition is re-checked every 10
        // ms until then.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
