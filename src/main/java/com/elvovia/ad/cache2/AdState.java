/*
 * Download priority levels; compare returns the difference of their ranks, so PLAYING against
 * DEFAULT gives 2.
 */
package com.elvovia.ad.cache2;

public enum AdState {
    DEFAULT(1),
    LOADED(2),
    PLAYING(3);

    private final int value;

    AdState(int value) {
        this.value = value;
    }

    public static int compare(AdState l, AdState r) {
        return l.value - r.value;
    }
}
