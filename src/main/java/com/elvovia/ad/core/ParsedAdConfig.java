package com.elvovia.ad.core;

import com.elvovia.ad.cache.AdData;
import com.elvovia.ad.cache.CacheOperation;
import com.elvovia.ad.cache.PriorityEntry;
import com.elvovia.ad.a.config.MediaInfo;

import java.util.List;
import java.util.Map;

// exploded result of an ad config request.
public final class ParsedAdConfig {
    // cache commands
    public List<CacheOperation> commands;
    // caps per slot
    public Map<String, List<PriorityEntry>> slotCaps;
    // media configuration
    public MediaInfo mediaConfig;

    // all ads in the config.
    public List<AdData> ads;
}
