/*
 * An anchor with x and y offsets; the boxed Integer fields allow either offset to be null.
 */
package com.elvovia.ad.layout;

public final class Offset {
    public final Anchor anchor;
    public final Integer x;
    public final Integer y;
    public Offset(final Anchor anchor, final Integer x, final Integer y) {
        this.anchor = anchor;
        this.x = x;
        this.y = y;
    }
}
