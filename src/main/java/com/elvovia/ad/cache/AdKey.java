package com.elvovia.ad.cache;

/**
 * Identifies an ad: its id, version and category. Equal keys name the same ad, so it serves as a
 * map key.
 */
public final class AdKey {
    public final String adId;
    public final int adVersion;
    public final String category;

    public AdKey(String adId, int adVersion, String category) {
        this.adId = adId;
        this.adVersion = adVersion;
        this.category = category;
    }

    /** One string naming the ad, for logs. */
    public String getKey() {
        // For example, category banner, id 42 and version 3 give banner/42/3.
        return category + "/" + adId + "/" + adVersion;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AdKey)) {
            return false;
        }
        AdKey that = (AdKey) o;
        // adId and category must be non-null, since both equals and hashCode dereference them.
        return adVersion == that.adVersion && adId.equals(that.adId) && category.equals(that.category);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal keys hash alike.
        return (adId.hashCode() * 31 + adVersion) * 31 + category.hashCode();
    }
}
