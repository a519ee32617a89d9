/*
 * Holds one Setting reference, set once by the constructor.
 */
package com.elvovia.ad.a.config;

public final class SettingHolder {
    public final Setting config;

    public SettingHolder(Setting config) {
        this.config = config;
    }
}
