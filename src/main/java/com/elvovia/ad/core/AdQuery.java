package com.elvovia.ad.core;

// slot id and flag used to derive a session's request key.
public final class AdQuery {
    /**
     * Only slotId is read when building the request key. The enabled flag has no effect on it.
     */
    public final String slotId;
    public final boolean enabled;

    public AdQuery(String slotId, boolean enabled) {
        this.slotId = slotId;
        this.enabled = enabled;
    }
}
