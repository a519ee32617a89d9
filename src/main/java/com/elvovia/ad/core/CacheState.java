package com.elvovia.ad.core;

// caching state of an ad candidate.
public enum CacheState {
    // some secondary resource is not cached.
    NEVER(1),
    // main resource is not cached enough to be played.
    INSUFFICIENT(2),
    // main resource is partially cached above the threshold.
    ENOUGH(3),
    // all resources are cached completely.
    COMPLETE(4);


    /**
     * Higher priority means a better cache state, from NEVER (1) up to COMPLETE (4).
     */
    public final int priority;

    private CacheState(int priority) {
        this.priority = priority;
    }
}
