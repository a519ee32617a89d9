package com.elvovia.ad.layout;

/**
 * Carried by the layout as it is parsed; the engine reads nothing from it.
 */
public final class LayoutCriteria {
}
