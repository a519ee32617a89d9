package com.elvovia.ad.util;

/**
 * Utilities for algorithms.
 */
public final class Searches {


    /**
     * Find a maximum index i such that array[i] <= n.
     * @param array an array of values in strictly increasing order.
     * @param n a value to find
     * @return an index i such that array[i] <= n. -1 if no such index.
     */
    public static int floorIndex(long[] array, long n) {
        // Requires array strictly increasing; the endpoint checks guarantee array[0] <= n <
        // array[hi-1] in the loop, so m+1 stays in range.
        int lo = 0;
        int hi = array.length;

        if (hi == 0)
            return -1;


        if (n < array[0])
            return -1;

        if (n >= array[hi-1])
            return hi-1;

        int m = hi / 2;
        while (true) {
            if (array[m] <= n && n < array[m+1])
                return m;
            if (n < array[m]) {
                hi = m;
            } else {
                lo = m;
            }
            // Invariant array[lo] <= n < array[hi]; the midpoint form avoids int overflow of lo +
            // hi.
            m = (hi - lo) / 2 + lo;
        }
    }

}
