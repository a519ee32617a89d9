package com.elvovia.ad.a.config;

/**
 * One entry of the media config; the engine reads nothing from it.
 */
public final class MediaEntry {
}
