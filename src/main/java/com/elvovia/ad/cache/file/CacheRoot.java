package com.elvovia.ad.cache.file;

import com.elvovia.ad.core.listener.ErrorListener;

import java.io.File;

public final class CacheRoot {
    public final DiskCache cache;

    public CacheRoot(final File file, final ErrorListener errorListener) {
        // All cache files live in a "com.elvovia" subdirectory of the given directory.
        this.cache = new DiskCache(new File(file, "com.elvovia"), errorListener);
    }
}
