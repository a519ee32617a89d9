/*
 * Runs first on an AsyncFileReader's handler and advances its stream by the requested offset. An
 * IOException, or too little progress, reports onError and closes the stream.
 */
package com.elvovia.ad.cache.file;

import com.elvovia.ad.core.AdError;
import com.elvovia.ad.core.ErrorCode;

import java.io.IOException;

final class SkipTask implements Runnable {
    final AsyncFileReader reader;
    final long skipRequestLength;

    SkipTask(final AsyncFileReader reader, final long skipRequestLength) {
        this.reader = reader;
        this.skipRequestLength = skipRequestLength;
    }

    @Override
    public final void run() {
        long skipped = 0L;
        int attempts = 0;
        // Gives up after 16 calls to skip()
        while (skipped < this.skipRequestLength && attempts < 16) {
            try {
                skipped += this.reader.stream.skip(this.skipRequestLength - skipped);
                ++attempts;
            }
            catch (IOException ex) {
                this.reader.listener.onError(new AdError(ErrorCode.FILE_READER_FILE_INPUT_STREAM_SKIP_ERROR));
                this.reader.closeStream();
                return;
            }
        }
        // A request of 0 or less never enters the loop and passes this check.
        if (skipped < this.skipRequestLength) {
            this.reader.listener.onError(new AdError(ErrorCode.FILE_READER_FILE_INPUT_STREAM_SKIP_EXCEED_THRESHOLD));
            this.reader.closeStream();
        }
    }
}
