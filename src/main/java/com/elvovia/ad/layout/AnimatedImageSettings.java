/*
 * Groups an animated image's frames as cache keys with a frame interval and a loop flag; the frame
 * list is kept as the caller passed it.
 */
package com.elvovia.ad.layout;

import com.elvovia.ad.cache.CacheKey;
import java.util.List;

public final class AnimatedImageSettings {
    public final boolean loop;
    public final List<CacheKey> frames;
    public final int frameInterval;
    public AnimatedImageSettings(final boolean loop, final List<CacheKey> frames, final int frameInterval) {
        this.loop = loop;
        this.frames = frames;
        this.frameInterval = frameInterval;
    }
}
