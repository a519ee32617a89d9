package com.elvovia.ad.util;

/**
 * Pair<T1, T2> is a class that holds two values of possibly different types.
 */
public final class Pair<T1, T2> {
    public final T1 first;
    public final T2 second;

    private Pair(T1 first, T2 second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Either value may be null; nothing is checked.
     */
    public static <T1, T2> Pair<T1, T2> of(T1 first, T2 second) {
        return new Pair<T1, T2>(first, second);
    }
}
