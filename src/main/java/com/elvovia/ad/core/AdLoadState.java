/*
 * Tracks one load of an ad in an environment: a pending flag that starts true and can only be
 * cleared, and a timestamp that starts at 0. Each accessor synchronizes on the instance, so
 * threads see each other's writes.
 */
package com.elvovia.ad.core;

import com.elvovia.ad.AdEnvironment;
import com.elvovia.ad.cache.AdData;

// synchronized holder of a pending flag and a timestamp for an ad.
public final class AdLoadState {
    public final AdData ad;
    public final AdEnvironment environment;

    private long timestamp;
    private boolean pending;
    public AdLoadState(AdData ad, AdEnvironment environment) {
        this.ad = ad;
        this.environment = environment;
        this.pending = true;
        this.timestamp = 0L;
    }

    public final synchronized long getTimestamp() {
        return timestamp;
    }
    public final synchronized void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
    public final synchronized boolean isPending() {
        return pending;
    }
    public final synchronized void clearPending() {
        this.pending = false;
    }
}
