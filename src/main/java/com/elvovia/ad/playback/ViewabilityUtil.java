/*
 * Tests visibility: a requirement of zero or less needs any visibility at all; other requirements
 * are capped at 0.99, so 1.0 is met at 0.99.
 */
package com.elvovia.ad.playback;

public final class ViewabilityUtil {

    public static boolean isVisibleEnough(double ratioSum, double ratioRequired) {
        if (ratioRequired <= 0.0) {
            return ratioSum > 0.0;
        }
        return ratioSum >= Math.min(ratioRequired, 0.99);
    }
}
