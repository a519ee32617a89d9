/*
 * Runs callbacks on its own handler thread, each receiving the same stored value. start launches
 * the thread and binds a handler to its looper. execute posts to the back of the queue and
 * executeAtFront to the front. Any throwable a callback raises goes to the given exception handler
 * along with this thread. Calls made before start or after the thread ends do nothing.
 */
package com.elvovia.ad.callback;

import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;

public class HandlerExecutor<T> implements Task<T> {
    public final T value;
    final HandlerThread thread;
    final Thread.UncaughtExceptionHandler exceptionHandler;
    /**
     * Volatile, so a handler set by start on one thread is seen by execute on another.
     */
    private volatile Handler handler;

    public HandlerExecutor(
            @NonNull String name, T value,
            @NonNull Thread.UncaughtExceptionHandler exceptionHandler) {
        this.thread = new HandlerThread(name);
        this.value = value;
        this.exceptionHandler = exceptionHandler;
    }

    @Override
    public final void execute(@NonNull final Callback<T> callback) {
        // Before start() has set the handler or after the thread has ended, callbacks are dropped
        // silently.
        if (!thread.isAlive() || handler == null) {
            return;
        }
        try {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    try {
                        callback.accept(value);
                    } catch (Throwable t) {
                        exceptionHandler.uncaughtException(thread, t);
                    }
                }
            });
        } catch (IllegalStateException e) {
            // ignored
        }
    }

    public final void start() {
        thread.start();
        // getLooper waits until the new thread has prepared its looper, so the handler is usable
        // when start returns.
        handler = new Handler(thread.getLooper());
    }

    public final void stop() {
        // Quitting the looper discards messages still queued; once the thread has ended, later
        // calls are dropped.
        thread.quit();
    }

    /**
     * Schedules the callback at the front of the queue.
     */
    public final void executeAtFront(@NonNull final Callback<T> callback) {
        if (!thread.isAlive() || handler == null) {
            return;
        }
        try {
            // Runs ahead of callbacks already queued by execute.
            handler.postAtFrontOfQueue(new Runnable() {
                @Override
                public final void run() {
                    try {
                        callback.accept(value);
                    } catch (Throwable t) {
                        HandlerExecutor.this.exceptionHandler.uncaughtException(thread, t);
                    }
                }
            });
        } catch (IllegalStateException e) {
            // ignored
        }
    }
}
