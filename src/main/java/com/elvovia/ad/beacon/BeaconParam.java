/*
 * A key/value pair attached to a beacon, compared by content so equal pairs match in sets and
 * maps.
 */
package com.elvovia.ad.beacon;

public final class BeaconParam {
    public final String key;
    public final String value;
    public BeaconParam(final String key, final String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BeaconParam)) {
            return false;
        }
        BeaconParam other = (BeaconParam)obj;
        // Both fields are dereferenced here and in hashCode, so a param with a null key or value
        // throws NullPointerException.
        return key.equals(other.key) && value.equals(other.value);
    }

    @Override
    public int hashCode() {
        int r = key.hashCode();
        r = r * 31 + value.hashCode();
        return r;
    }
}
