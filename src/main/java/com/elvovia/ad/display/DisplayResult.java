/*
 * Immutable holder that pairs a display decision with the ad data and ad key it concerns; all
 * three fields are final.
 */
package com.elvovia.ad.display;

import com.elvovia.ad.cache.AdData;
import com.elvovia.ad.cache.AdKey;

public final class DisplayResult {

    public final DisplayType type;
    public final AdData request;
    public final AdKey response;

    public DisplayResult(DisplayType type, AdData request, AdKey response) {
        this.type = type;
        this.request = request;
        this.response = response;
    }
}
