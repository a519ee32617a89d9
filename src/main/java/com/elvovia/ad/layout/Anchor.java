package com.elvovia.ad.layout;

/**
 * The point an offset is measured from; the engine reads nothing from it.
 */
public final class Anchor {
}
