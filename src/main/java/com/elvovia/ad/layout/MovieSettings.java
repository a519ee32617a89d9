/*
 * Wraps the Bounds given for a movie object and stores nothing else.
 */
package com.elvovia.ad.layout;

public final class MovieSettings {
    public final Bounds bounds;
    public MovieSettings(final Bounds bounds) {
        this.bounds = bounds;
    }
}
