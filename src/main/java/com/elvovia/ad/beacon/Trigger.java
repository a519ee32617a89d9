package com.elvovia.ad.beacon;

/**
 * The event that fires a tracking entry; the engine reads nothing from it.
 */
public final class Trigger {
}
