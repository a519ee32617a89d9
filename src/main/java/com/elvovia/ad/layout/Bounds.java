/*
 * An integer rectangle given by its four edges, with value equality so rectangles with the same
 * edges match in sets and maps.
 */
package com.elvovia.ad.layout;

public final class Bounds {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;
    public Bounds(final int left, final int top, final int right, final int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Bounds)) {
            return false;
        }
        Bounds other = (Bounds)obj;
        return (
                left == other.left
                        && top == other.top
                        && right == other.right
                        && bottom == other.bottom
        );
    }

    @Override
    public int hashCode() {
        // Folds the edges with multipliers 23, 17 and 13: bounds (1,2,3,4) give
        // ((1*23+2)*17+3)*13+4 = 5568.
        int r = left;
        r *= 23;
        r += top;
        r *= 17;
        r += right;
        r *= 13;
        r += bottom;
        return r;
    }
}
