package com.elvovia.ad.cache;

/** Key which defines cached assets */
public final class CacheKey {
    /** Primary key string */
    public final String primary;
    /** Secondary key string, or null */
    public final String secondary;
    /** Whether this cache key have a secondary key as well as primary or not */
    public final boolean hasSecondary;

    @Override
    public final boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof CacheKey)) {
            return false;
        }
        CacheKey that = (CacheKey) o;
        // Primary keys are compared with equals(), so primary must be non-null. Secondary keys
        // match when both are null or both are equal.
        boolean eq = this.primary.equals(that.primary) &&
                ((this.secondary == null && that.secondary == null)
                        || (this.secondary != null && that.secondary != null &&
                        this.secondary.equals(that.secondary))) &&
                this.hasSecondary == that.hasSecondary;
        return eq;
    }

    /**
     * hasSecondary is derived from secondary, so it always agrees with it. The extra comparison in
     * equals() and hashCode() never changes the result.
     */
    private CacheKey(String primary, String secondary) {
        this.primary = primary;
        this.secondary = secondary;
        this.hasSecondary = secondary != null;
    }

    /** Only uses a single string for specifying cache keys. */
    public static CacheKey ofPrimary(String keyPrimary) {
        return new CacheKey(keyPrimary, null);
    }

    /** Uses pair of strings which define a cache key. */
    public static CacheKey ofPair(String keyPrimary, String keySecondary) {
        return new CacheKey(keyPrimary, keySecondary);
    }

    @Override
    public final int hashCode() {
        int h = 1;
        // Uses the usual 31-multiplier combination over the same fields that equals() compares,
        // which keeps hashCode consistent with equals(). A null primary throws here.
        h = 31 * h + primary.hashCode();
        h = 31 * h + (secondary == null ? 0 : secondary.hashCode());
        h = 31 * h + (hasSecondary ? 1 : 0);
        return h;
    }
}
