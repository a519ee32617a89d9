/*
 * Immutable width and height in dp, stored as given without checks.
 */
package net.jalnelin.internal.entity;

/**
 * A size in dp.
 */
public class ViewSize {
    public final int width;
    public final int height;

    public ViewSize(final int width, final int height) {
        this.width = width;
        this.height = height;
    }
}
