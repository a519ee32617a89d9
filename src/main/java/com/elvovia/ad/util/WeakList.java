package com.elvovia.ad.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// WeakList forgets about all garbage-collected objects in every read operation.
// WeakList only provides read-operations that do not expose its internal list of objects.
public final class WeakList<T> {

    private ArrayList<WeakReference<T>> refs = new ArrayList<>();

    /**
     * Drops cleared references as it goes, so every read also compacts refs; alive targets keep
     * their insertion order.
     */
    private void copyAliveInto(Collection<T> c) {
        ArrayList<WeakReference<T>> newRefs = new ArrayList<>();
        for (WeakReference<T> t : this.refs) {
            T target = t.get();
            if (target == null)
                continue;
            newRefs.add(t);
            c.add(target);
        }
        this.refs = newRefs;
    }

    // this method creates a copy of the internal list
    public final List<T> snapshotList() {
        List<T> l = new ArrayList<>();
        this.copyAliveInto(l);
        return l;
    }

    public final Set<T> snapshotSet() {
        // Equal alive objects collapse into one entry here, though the list keeps them all.
        Set<T> s = new HashSet<>();
        this.copyAliveInto(s);
        return s;
    }

    /**
     * Duplicates are kept; a null t is stored too but never appears in a snapshot.
     */
    public final void add(T t) {
        this.refs.add(new WeakReference<>(t));
    }
}
