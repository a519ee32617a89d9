/*
 * Contract for picking one ad from a snapshot at a given time.
 */
package com.elvovia.ad.core;

import com.elvovia.ad.cache.AdData;
import com.elvovia.ad.util.Result;

public interface AdSelector {
    Result<AdData> select(AdSnapshot snapshot, long timestampMs);
}
