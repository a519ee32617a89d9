/*
 * Lists API features, each with a distinct single-bit value (1, 2, 4, 8), so any set of features
 * fits in one int bitmask without overlap.
 */
package com.elvovia.ad.core;

// API feature flags.
public final class ApiFeatures {
    enum ApiFeature {
        MEDIA_USER_ATTRIBUTE(1),
        NATIVE_API(2),
        INTERSTITIAL_CLOSE_API(4),
        NATIVE_API_PLUS(8);

        private final int bit;

        private ApiFeature(int bit) {
            this.bit = bit;
        }
    }

    // no feature adds to the result, so this always returns 0.
    public static int checkAllFeatures() {
        for(ApiFeature f: ApiFeature.values()) {
            switch (f) {
                case MEDIA_USER_ATTRIBUTE:
                case NATIVE_API:
                case INTERSTITIAL_CLOSE_API:
                case NATIVE_API_PLUS:
                    break;
            }
        }
        return 0;
    }
}
