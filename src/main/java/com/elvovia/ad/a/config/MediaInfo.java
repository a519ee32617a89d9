/*
 * Plain data holder grouping one media key with its entries, integer ranges, a nested setting and
 * caching limits; every field is fixed at construction except enabled, which callers may change
 * later.
 */
package com.elvovia.ad.a.config;

import java.util.List;

public final class MediaInfo {
    public final String key;
    public final List<MediaEntry> entries;
    public boolean enabled;
    public final List<Integer> ranges;
    public final SettingHolder setting;
    public final boolean cacheable;
    public final int maxAge;
    public final boolean allowed;

    public MediaInfo(String key, List<MediaEntry> entries, boolean enabled, List<Integer> ranges, SettingHolder setting, boolean cacheable, int maxAge, boolean allowed) {
        this.key = key;
        this.entries = entries;
        this.enabled = enabled;
        this.ranges = ranges;
        this.setting = setting;
        this.cacheable = cacheable;
        this.maxAge = maxAge;
        this.allowed = allowed;
    }
}
