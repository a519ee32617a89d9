package com.elvovia.ad.core.model.html;

import com.elvovia.ad.cache.CacheKey;

import java.util.List;

/**
 * An HTML creative and the cached files it is made of.
 */
public final class HtmlAsset {
    /**
     * Kept as given; the constructor neither copies nor checks the list.
     */
    public final List<CacheKey> keys;

    public HtmlAsset(List<CacheKey> keys) {
        this.keys = keys;
    }
}
