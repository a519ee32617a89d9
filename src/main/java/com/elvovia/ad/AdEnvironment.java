package com.elvovia.ad;

/**
 * Where an ad is to be shown. The engine only hands it to the caller's AdValidator.
 */
public final class AdEnvironment {
}
