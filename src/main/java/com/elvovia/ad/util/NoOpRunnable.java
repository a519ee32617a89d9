/*
 * Provides one shared Runnable whose run does nothing; the private constructor leaves INSTANCE as
 * its only instance.
 */
package com.elvovia.ad.util;

public final class NoOpRunnable implements Runnable {

    public static final NoOpRunnable INSTANCE = new NoOpRunnable();

    private NoOpRunnable() {}

    @Override
    public final void run() {
    }
}
