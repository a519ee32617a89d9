/*
 * Indexes cache entries by resource name in two maps, one for persistent and one for temporary
 * files. A CacheKey with a secondary part selects the persistent map. initialize scans the disk
 * cache's names once and marks each entry ready when its success marker name is also listed;
 * getOrCreate later adds missing entries as not ready. Both maps are guarded by lock. Each new
 * entry keeps whatever handler the public handler field holds when the entry is created.
 */
package com.elvovia.ad.image;

import android.os.Handler;
import android.os.HandlerThread;

import com.elvovia.ad.cache.AdData;
import com.elvovia.ad.cache.CacheKey;
import com.elvovia.ad.cache.file.CacheManager;
import com.elvovia.ad.cache.file.DiskCache;
import com.elvovia.ad.cache.file.ResourceNames;
import com.elvovia.ad.util.Result;
import com.elvovia.ad.util.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CacheFileCollection {

    private final CacheManager fileStore;
    /**
     * Work handler given to every new entry. It is not assigned in this class, so it must hold the
     * intended handler before initialize or getOrCreate runs.
     */
    public Handler handler;
    public final HandlerThread thread;

    // guards both maps
    private final Object lock;

    private final Map<String, CacheEntry> persistentFiles = new HashMap<>();
    private final Map<String, CacheEntry> tempFiles = new HashMap<>();

    public CacheFileCollection(CacheManager fileStore) {
        this.fileStore = fileStore;
        thread = new HandlerThread("LocalCacheFileCollection");
        lock = new Object();
    }

    /**
     * Returns failure only when listing names fails. A scanned entry whose key is already mapped
     * replaces the existing entry.
     */
    public final Status initialize() {
        CacheManager manager = this.fileStore;
        Handler workHandler = this.handler;
        DiskCache cache = manager.root.cache;
        Result<List<String>> listed = cache.names();
        Result<List<CacheEntry>> res;
        if (!listed.success) {
            res = Result.failure(listed.error);
        } else {
            List<String> names = listed.value;
            // The set makes each marker lookup a hash check instead of a scan of the list.
            Set<String> nameSet = new HashSet<>();
            nameSet.addAll(names);
            List<CacheEntry> found = new ArrayList<>();
            for (String name : names) {
                // A name that matches both patterns is treated as persistent.
                boolean persistent = ResourceNames.isPersistentName(name);
                boolean temporary = ResourceNames.isTemporaryName(name);
                // Names that match neither pattern get no entry.
                if (!persistent && !temporary) {
                    continue;
                }
                // an entry is ready when its success marker file exists
                found.add(new CacheEntry(workHandler, manager, name, persistent,
                        nameSet.contains(ResourceNames.successName(name))));
            }
            res = Result.success(found);
        }
        if (!res.success) {
            return Status.failure(res.error);
        }

        List<CacheEntry> entries = res.value;
        synchronized (lock) {
            for (CacheEntry entry : entries) {
                if (entry.persistent) {
                    persistentFiles.put(entry.key, entry);
                } else {
                    tempFiles.put(entry.key, entry);
                }
            }
        }
        return Status.success();
    }

    /**
     * Returns a new list, so the caller can iterate it while removeTemp changes the map.
     */
    public final List<String> getTempFileKeys() {
        synchronized (lock) {
            List<String> ret = new ArrayList<>();
            for (CacheEntry entry : tempFiles.values()) {
                ret.add(entry.key);
            }
            return ret;
        }
    }

    private CacheEntry getPersistent(String key) {
        synchronized (lock) {
            return persistentFiles.get(key);
        }
    }

    private CacheEntry getTemp(String key) {
        synchronized (lock) {
            return tempFiles.get(key);
        }
    }

    /**
     * Lookup only: returns null for a null key or an unknown name and never creates an entry.
     */
    public final CacheEntry findFile(CacheKey key) {
        if (key == null) {
            return null;
        }

        String name = ResourceNames.resourceNameOf(key);
        if (key.hasSecondary) {
            return getPersistent(name);
        } else {
            return getTemp(name);
        }
    }

    /**
     * Creates any missing entries, one per event-type key in list order; a repeated key yields the
     * same entry twice.
     */
    public final List<CacheEntry> listFilesFor(AdData d) {
        List<CacheEntry> files = new ArrayList<>();
        for (CacheKey key : d.eventTypes) {
            files.add(getOrCreate(key));
        }
        return files;
    }

    public final void removeTemp(String key) {
        synchronized (lock) {
            tempFiles.remove(key);
        }
    }

    /**
     * Returns null both when no entry exists and when the entry is not ready yet.
     */
    public final String getFileLocalPath(CacheKey key) {
        if (key == null) {
            return null;
        }
        CacheEntry entry = findFile(key);
        if (entry != null && entry.isReady()) {
            return entry.getDisplayName();
        } else {
            return null;
        }
    }

    /**
     * The name is computed outside the lock, while the check and the insert share one lock, so two
     * callers with the same key get the same entry.
     */
    public final CacheEntry getOrCreate(CacheKey key) {
        String name = ResourceNames.resourceNameOf(key);

        synchronized (lock) {
            Map<String, CacheEntry> files = key.hasSecondary ? persistentFiles : tempFiles;
            CacheEntry entry = files.get(name);
            if (entry == null) {
                entry = new CacheEntry(handler, fileStore, name, key.hasSecondary, false);
                files.put(name, entry);
            }
            return entry;
        }
    }
}
