/*
 * Appends bytes to a file through tasks posted to a Handler, so truncation, writes and closing run
 * on that handler's thread in the order they were posted. open creates the append-mode stream at
 * once, then queues a truncate to the requested length ahead of any write the caller posts
 * afterwards. An IO failure is reported to the ErrorListener and closes the stream, after which
 * later writes report a closed-or-broken error instead of writing.
 */
package com.elvovia.ad.cache.file;

import android.os.Handler;
import android.util.Log;

import com.elvovia.ad.core.AdError;
import com.elvovia.ad.core.ErrorCode;
import com.elvovia.ad.util.Result;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * A thread-safe async writer with async IO.
 *
 * create
 * write -> write -> write -> write
 * close async
 *
 * Once the instance is closed, it cannot be reused.
 */
public class FileWriter {

    private static final String TAG = "com.elvovia.ad.a.l.f";

    private final Handler handler;
    final ErrorListener listener;
    private final com.elvovia.ad.core.listener.ErrorListener errorReporter;

    /**
     * Set to null by closeStream; the posted tasks check it to tell an open writer from a closed
     * or broken one.
     */
    FileOutputStream stream;

    public static Result<FileWriter> open(File f, final int length, Handler handler, ErrorListener listener, com.elvovia.ad.core.listener.ErrorListener errorReporter) {
        FileOutputStream stream;
        try {
            stream = new FileOutputStream(f, true);
        } catch (FileNotFoundException fileNotFoundException) {
            return Result.failure(ErrorCode.FILE_WRITER_FILE_OUTPUT_STREAM_CONSTRUCT_ERROR);
        }

        final FileWriter writer = new FileWriter(stream, handler, listener, errorReporter);

        // Truncation is queued rather than done here so that it runs before writes posted after
        // open returns; e.g. length 100 on a 300-byte file keeps the first 100 bytes, and appends
        // then start at byte 100.
        writer.handler.post(new Runnable() {
            @Override
            public final void run() {
                FileChannel c = writer.stream.getChannel();
                try {
                    c.truncate(length);
                } catch (IOException ioException) {
                    writer.listener.onError(new AdError(ErrorCode.FILE_WRITER_FILE_OUTPUT_STREAM_TRUNCATE_ERROR));
                    writer.closeStream();
                }
            }
        });

        return Result.success(writer);
    }

    private FileWriter(FileOutputStream stream, Handler handler, ErrorListener listener, com.elvovia.ad.core.listener.ErrorListener errorReporter) {
        this.stream = stream;
        this.handler = handler;
        this.listener = listener;
        this.errorReporter = errorReporter;
    }

    /**
     * A second call returns early because stream is already null, and the field is set to null
     * even when close throws.
     */
    final void closeStream() {
        if (this.stream == null) {
            return;
        }
        try {
            this.stream.close();
        } catch (IOException e) {
            Log.getStackTraceString(e);
        }

        this.stream = null;
    }

    /**
     * Posted like write, so writes queued before this call still run before the stream closes.
     */
    public final void closeAsync() {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                FileWriter.this.closeStream();
            }
        });
    }

    public final void write(final byte[] window, final int windowOffset, final int size) {
        this.handler.post(new Runnable() {

            @Override
            public final void run() {

                // Reached after closeAsync or an earlier failure, and the error is reported once
                // for each such write.
                if (stream == null) {
                    listener.onError(new AdError(ErrorCode.FILE_WRITER_WRITE_CLOSED_OR_BROKEN_WRITER));
                    closeStream();
                    return;
                }

                try {
                    stream.write(window, windowOffset, size);
                } catch (IOException ioException) {
                    listener.onError(new AdError(ErrorCode.FILE_WRITER_FILE_OUTPUT_STREAM_WRITE_ERROR));
                    closeStream();
                    return;
                }
            }
        });
    }

    public interface ErrorListener {
        void onError(AdError error);
    }

}
