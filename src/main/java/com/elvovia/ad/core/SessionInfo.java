package com.elvovia.ad.core;

import com.elvovia.ad.AdEnvironment;

// per-session data of an ad slot.
public final class SessionInfo {
    private final String salt;

    public final AdEnvironment environment;
    public final String slotId;
    public final boolean testMode;
    public boolean active = false;
    private final Object lock = new Object();
    private String cachedKey = null;

    // computed once and cached; falls back to a fixed value when hashing is unavailable.
    public final String getRequestKey(AdQuery query) {
        // The key is built from the first query only. Later calls return the cached value even if
        // their slotId differs.
        synchronized (lock) {
            if (cachedKey == null) {
                String hashed = Hashes.sha256Base64(query.slotId + "-" + salt);
                if (hashed == null) {
                    // Every session falls back to the same value when hashing is unavailable.
                    hashed = "00000000000000000000000000000000000000000000000";
                }
                cachedKey = hashed;
            }
        }
        return cachedKey;
    }

    public SessionInfo(String salt, String slotId, AdEnvironment env, boolean testMode) {
        this.salt = salt;
        this.slotId = slotId;
        this.environment = env;
        this.testMode = testMode;
    }

    public static SessionInfo create(String token, String slotId, AdEnvironment environment, boolean testMode) {
        // The salt is randomized by time and a random number below one million.
        String sessionToken = token + "-" + slotId + "-" + System.currentTimeMillis() + "-" + (int)(Math.random() * 1000 * 1000);
        return new SessionInfo(sessionToken, slotId, environment, testMode);
    }


}
