/*
 * A Runnable that closes an AsyncFileReader's stream, so the close can be queued.
 */
package com.elvovia.ad.cache.file;

public final class CloseTask implements Runnable {
    final AsyncFileReader reader;

    public CloseTask(final AsyncFileReader reader) {
        this.reader = reader;
    }

    @Override
    public final void run() {
        this.reader.closeStream();
    }
}
