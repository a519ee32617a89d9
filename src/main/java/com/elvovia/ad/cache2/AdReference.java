/*
 * Refers to an ad for the download code without keeping it alive: it holds either the ad itself or
 * its load state weakly, together with a fixed priority state. ofAd gives DEFAULT and ofLoaded
 * gives LOADED.
 */
package com.elvovia.ad.cache2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.core.AdLoadState;
import com.elvovia.ad.cache.AdData;

import java.lang.ref.WeakReference;

public final class AdReference {
    private final WeakReference<AdData> adRef;
    private final WeakReference<AdLoadState> loadedRef;
    public final AdState state;

    public AdReference(
            @Nullable AdData ad,
            @Nullable AdLoadState loadState,
            @NonNull AdState adState) {
        this.adRef = new WeakReference<>(ad);
        this.loadedRef = new WeakReference<>(loadState);
        this.state = adState;
    }

    public static AdReference ofAd(@NonNull AdData ad) {
        return new AdReference(ad, null, AdState.DEFAULT);
    }

    public static AdReference ofLoaded(@NonNull AdLoadState loadState) {
        return new AdReference(null, loadState, AdState.LOADED);
    }

    public final boolean hasReference() {
        // True while either referent is still reachable. For a reference made by ofAd, the
        // load-state reference is always empty.
        return (adRef.get() != null || loadedRef.get() != null);
    }

    @Nullable
    public final AdData getAd() {
        AdLoadState loadState = loadedRef.get();
        // When a load state is present it supplies the ad, so a loaded reference returns null once
        // its load state is gone.
        if (loadState != null) {
            return loadState.ad;
        } else {
            return adRef.get();
        }
    }
}
