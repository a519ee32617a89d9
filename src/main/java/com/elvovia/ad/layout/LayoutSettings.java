/*
 * Describes a whole layout: its width and height, the items placed in it and a list of
 * LayoutCriteria, all stored as passed without copying or checks.
 */
package com.elvovia.ad.layout;

import java.util.List;

public final class LayoutSettings {
    public final int width;
    public final int height;
    public final List<LayoutItem> items;
    public final List<LayoutCriteria> criteria;

    public LayoutSettings(final int width, final int height, final List<LayoutItem> items, final List<LayoutCriteria> criteria) {
        this.width = width;
        this.height = height;
        this.items = items;
        this.criteria = criteria;
    }
}
