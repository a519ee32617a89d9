package com.elvovia.ad;

/**
 * The kind of an ad: a movie, or a still image.
 */
public enum AdType {
    /**
     * Ads of this kind have their own video left out of the auxiliary resource downloads.
     */
    MOVIE,
    IMAGE
}
