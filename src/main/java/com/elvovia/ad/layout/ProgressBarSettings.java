/*
 * Pairs the cache keys of the two images a progress bar uses, one filled and one empty, stored as
 * given.
 */
package com.elvovia.ad.layout;

import com.elvovia.ad.cache.CacheKey;

public final class ProgressBarSettings {
    public final CacheKey filledImage;
    public final CacheKey emptyImage;
    public ProgressBarSettings(final CacheKey filledImage, final CacheKey emptyImage) {
        this.filledImage = filledImage;
        this.emptyImage = emptyImage;
    }
}
