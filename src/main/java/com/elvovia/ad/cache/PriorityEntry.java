/*
 * Holds an AdKey with an integer index; both fields are final.
 */
package com.elvovia.ad.cache;

public final class PriorityEntry {
    public final AdKey entry;
    public final int index;

    public PriorityEntry(AdKey entry, int index) {
        this.entry = entry;
        this.index = index;
    }
}
