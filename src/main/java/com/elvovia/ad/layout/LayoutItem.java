/*
 * Places one LayoutObject in a layout with its x/y position, width, height, drawing layer and the
 * conditions controlling its display.
 */
package com.elvovia.ad.layout;

public final class LayoutItem {
    // 表示するオブジェクトのデータを持つ
    public final LayoutObject object;
    public final int x;
    public final int y;
    public final int width;
    public final int height;
    public final int layer;
    // 表示する条件
    public final LayoutConditions conditions;

    /**
     * All values are stored as passed; this constructor does not reject a null object or negative
     * sizes.
     */
    public LayoutItem(final LayoutObject object, final int x, final int y, final int width, final int height, final int layer, final LayoutConditions conditions) {
        this.object = object;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.layer = layer;
        this.conditions = conditions;
    }
}
