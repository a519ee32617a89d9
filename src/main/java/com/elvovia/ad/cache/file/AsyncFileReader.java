/*
 * Reads a file asynchronously on a supplied Android Handler's thread and reports every outcome
 * through a Callback. The static open() opens the stream and posts a SkipTask to move past a
 * leading offset. Each later read() posts a task behind that one, so the Handler's in-order queue
 * runs the skip before any read. When a read or skip fails, onError is reported and the stream is
 * closed; reads after that report a closed or broken reader.
 */
package com.elvovia.ad.cache.file;

import android.os.Handler;

import com.elvovia.ad.core.AdError;
import com.elvovia.ad.core.ErrorCode;
import com.elvovia.ad.core.listener.ErrorListener;
import com.elvovia.ad.util.Result;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AsyncFileReader {
    private static final String TAG = "com.elvovia.ad.a.l.d";
    public final Handler handler;
    final Callback listener;
    private final ErrorListener logger;
    FileInputStream stream;

    /**
     * Returns a failure only when the file cannot be opened. Skip errors happen later on the
     * handler thread, so they arrive through the callback rather than in this Result.
     */
    public static Result<AsyncFileReader> open(final File file, final int skipLength, final Handler handler, final Callback callback, final ErrorListener errorListener) {
        try {
            final AsyncFileReader asyncFileReader = new AsyncFileReader(new FileInputStream(file), handler, callback, errorListener);
            asyncFileReader.handler.post(new SkipTask(asyncFileReader, skipLength));
            return Result.success(asyncFileReader);
        }
        catch (FileNotFoundException ex) {
            return Result.failure(ErrorCode.FILE_READER_FILE_INPUT_STREAM_CONSTRUCT_ERROR);
        }
    }

    private AsyncFileReader(final FileInputStream stream, final Handler handler, final Callback listener, final ErrorListener logger) {
        this.stream = stream;
        this.handler = handler;
        this.listener = listener;
        this.logger = logger;
    }

    /**
     * The stream is set to null only after a successful close, and read() relies on that null to
     * detect a closed reader. A close that throws is reported to onCloseError, not onError, and
     * the stream stays non-null.
     */
    final void closeStream() {
        if (this.stream == null) {
            return;
        }
        try {
            this.stream.close();
            this.stream = null;
        }
        catch (IOException ex) {
            this.listener.onCloseError(new AdError(ErrorCode.FILE_READER_CLOSE_INPUT_STREAM_ERROR, "fail to close file input stream", ex));
        }
    }

    /**
     * Validation and reading both happen inside the posted task, so a bad length or a closed
     * stream is reported through the callback rather than thrown to the caller.
     */
    public final void read(final int length) {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                if (length < 0) {
                    AsyncFileReader.this.listener.onError(new AdError(ErrorCode.FILE_READER_READ_NEGATIVE_LENGTH, String.format("Request length: %d", length), null));
                    AsyncFileReader.this.closeStream();
                    return;
                }
                if (AsyncFileReader.this.stream == null) {
                    AsyncFileReader.this.listener.onError(new AdError(ErrorCode.FILE_READER_READ_CLOSED_OR_BROKEN_READER));
                    AsyncFileReader.this.closeStream();
                    return;
                }
                // The buffer is sized to the request, but onRead receives the count returned by
                // FileInputStream.read, which can be smaller, or -1 at end of file. A length of 0
                // gives an empty buffer and a count of 0.
                final byte[] array = new byte[length];
                try {
                    AsyncFileReader.this.listener.onRead(AsyncFileReader.this, array, AsyncFileReader.this.stream.read(array));
                }
                catch (IOException ex) {
                    AsyncFileReader.this.listener.onError(new AdError(ErrorCode.FILE_READER_FILE_INPUT_STREAM_READ_ERROR));
                    AsyncFileReader.this.closeStream();
                }
            }
        });
    }

    public interface Callback
    {
        void onCloseError(final AdError error);

        void onError(final AdError error);

        void onRead(final AsyncFileReader reader, final byte[] buffer, final int length);
    }
}
