/*
 * Wraps a single enabled flag, fixed when constructed.
 */
package com.elvovia.ad.a.config;

public final class Setting {
    public final boolean enabled;

    public Setting(boolean enabled) {
        this.enabled = enabled;
    }
}
