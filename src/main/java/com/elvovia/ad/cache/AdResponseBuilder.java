/*
 * Gathers the parts of an ad response in public, mutable fields and turns them into an AdData with
 * one build call. Callers assign the fields they have and leave the rest at their defaults, then
 * call build. build passes each instance field, in declaration order, to the AdData constructor,
 * along with a list of cache keys. collectAssets produces that list by walking the top-level keys,
 * every scene in sceneList, and the layout blocks and layout items inside each scene. Only the
 * null checks in that walk are applied, so nested structures must meet the preconditions noted
 * there.
 */
package com.elvovia.ad.cache;

import com.elvovia.ad.AdType;
import com.elvovia.ad.beacon.Beacon;
import com.elvovia.ad.beacon.TrackingEntry;
import com.elvovia.ad.layout.LayoutItem;
import com.elvovia.ad.layout.LayoutSettings;
import java.util.ArrayList;
import java.util.List;

/** Builder class for AdData */
public class AdResponseBuilder {

    private static final String TAG = "com.elvovia.ad.a.a.b";
    /**
     * Fields with initializers start from those values: MOVIE, INSTRUCTURED_BY_SERVER, 0.9,
     * FULL_CACHE_PLAYER, REDIRECT_IN_BROWSER for both redirect types, version 1 and threshold 0.5.
     * Every other object field reaches AdData as null unless it is assigned.
     */
    public String playerUrl;
    public AdType adType = AdType.MOVIE;
    public String videoUrl;
    public Long startTimeMs;
    public AdKey mediaInfo;
    public ViewType viewType;
    public LifetimeType lifetimeType = LifetimeType.INSTRUCTURED_BY_SERVER;
    public Long timeoutMs;
    public List<AdData.TimeRange> thumbnails;
    public double minViewability = 0.9d;
    public AdSize size;
    public Integer maxBitrate;
    public PlayerType playerType = PlayerType.FULL_CACHE_PLAYER;
    public PlaybackWindow playbackWindow;
    public SdkRedirectType sdkRedirectType = SdkRedirectType.REDIRECT_IN_BROWSER;
    public OpenUrlRedirectType openUrlRedirectType = OpenUrlRedirectType.REDIRECT_IN_BROWSER;
    public String mimeType;
    public String language;
    public List<String> trackingUrls;
    public List<String> impressionUrls;
    public int version = 1;
    /**
     * videoKey is the only top-level key that collectAssets adds without a null check; the audio,
     * image, icon and end-card keys are added only when set.
     */
    public CacheKey videoKey;
    public CacheKey audioKey;
    public CacheKey imageKey;
    public CacheKey iconKey;
    public CacheKey endCardKey;
    public String creativeId;
    public Object extra;
    public String title;
    public String description;
    public String clickUrl;
    public String landingUrl;
    /**
     * These three lists start empty rather than null. collectAssets iterates sceneList directly,
     * so assigning null to it makes build throw NullPointerException.
     */
    public List<AdData.Button> buttons = new ArrayList<>();
    public List<AdData.Scene> sceneList = new ArrayList<>();
    public List<TrackingEntry> trackings = new ArrayList<>();
    public double threshold = 0.5;
    public Beacon startTrigger;
    public Beacon endTrigger;
    public List<Beacon> triggers;
    public AdData.Wrapper urlSettings;
    public String token;

    /**
     * Computes a fresh asset list from the field values at the moment of the call, so fields
     * changed afterwards do not alter the asset list of an AdData already built. The builder keeps
     * its state and can build again.
     */
    public final AdData build() {
        return new AdData(
                playerUrl,
                adType,
                videoUrl,
                startTimeMs,
                mediaInfo,
                viewType,
                lifetimeType,
                timeoutMs,
                thumbnails,
                minViewability,
                size,
                maxBitrate,
                playerType,
                playbackWindow,
                sdkRedirectType,
                openUrlRedirectType,
                mimeType,
                language,
                trackingUrls,
                impressionUrls,
                version,
                videoKey,
                audioKey,
                imageKey,
                iconKey,
                endCardKey,
                creativeId,
                extra,
                title,
                description,
                clickUrl,
                landingUrl,
                buttons,
                sceneList,
                trackings,
                threshold,
                startTrigger,
                endTrigger,
                triggers,
                urlSettings,
                token
                ,collectAssets()
        );
    }

    private List<CacheKey> collectAssets() {
        List<CacheKey> assets = new ArrayList<>();
        // Added unconditionally, so it always sits at index 0 and the result always has at least
        // one element, even when videoKey is null.
        assets.add(videoKey);
        if (audioKey != null) {
            assets.add(audioKey);
        }
        if (imageKey != null) {
            assets.add(imageKey);
        }
        if (iconKey != null) {
            assets.add(iconKey);
        }
        if (endCardKey != null) {
            assets.add(endCardKey);
        }

        // Scenes are visited in list order; an empty sceneList leaves only the top-level keys.
        for (AdData.Scene s : sceneList) {
            // Each chain is null-checked all the way down to its key list, so a scene that lacks
            // any of these sections contributes nothing for it.
            if (s.mediaSettings != null && s.mediaSettings.mediaKeys != null) {
                assets.addAll(s.mediaSettings.mediaKeys);
            }
            if (s.fade != null && s.fade.fadeKeys != null) {
                assets.addAll(s.fade.fadeKeys);
            }
            if (s.transition != null && s.transition.transitionScene != null && s.transition.transitionScene.keys != null) {
                assets.addAll(s.transition.transitionScene.keys);
            }
            if (s.postMovie != null && s.postMovie.postMovieTrack != null && s.postMovie.postMovieTrack.keys != null) {
                assets.addAll(s.postMovie.postMovieTrack.keys);
            }
            // layout settings whose items are scanned for further assets below
            List<LayoutSettings> lss = new ArrayList<>();
            // The scene's own layout settings are queued first, so their items are scanned before
            // those from the portrait and full-screen blocks.
            if (s.layoutSettings != null) {
                lss.add(s.layoutSettings);
            }
            // Inside a layout, mid and post are both dereferenced without a null check, so a
            // non-null layout must carry both.
            if (s.layout != null) {
                AdData.Layout l = s.layout;
                // Each block is optional, but when an image, button or pair is present, its element
                // (and a pair's second element) must be non-null.
                if (l.mid.landscape != null
                        && l.mid.landscape.image != null
                        && l.mid.landscape.image.element.key != null) {
                    // Landscape blocks contribute keys only; unlike portrait blocks, they queue no
                    // layout settings for the item scan.
                    assets.add(l.mid.landscape.image.element.key);
                }
                if (l.mid.landscape != null
                        && l.mid.landscape.button != null
                        && l.mid.landscape.button.element.key != null) {
                    assets.add(l.mid.landscape.button.element.key);
                }
                if (l.mid.landscape != null
                        && l.mid.landscape.layoutPair != null
                        && l.mid.landscape.layoutPair.first.key != null) {
                    assets.add(l.mid.landscape.layoutPair.first.key);
                }
                if (l.mid.landscape != null
                        && l.mid.landscape.layoutPair != null
                        && l.mid.landscape.layoutPair.second.key != null) {
                    assets.add(l.mid.landscape.layoutPair.second.key);
                }
                if (l.mid.portrait != null
                        && l.mid.portrait.image != null
                        && l.mid.portrait.image.element.key != null) {
                    assets.add(l.mid.portrait.image.element.key);
                }
                if (l.mid.portrait != null
                        && l.mid.portrait.button != null
                        && l.mid.portrait.button.element.key != null) {
                    assets.add(l.mid.portrait.button.element.key);
                }
                if (l.mid.portrait != null
                        && l.mid.portrait.layoutPair != null
                        && l.mid.portrait.layoutPair.first.key != null) {
                    assets.add(l.mid.portrait.layoutPair.first.key);
                }
                if (l.mid.portrait != null
                        && l.mid.portrait.layoutPair != null
                        && l.mid.portrait.layoutPair.second.key != null) {
                    assets.add(l.mid.portrait.layoutPair.second.key);
                }
                // Portrait blocks also carry direct image and audio keys, which are added after
                // the image, button and pair keys.
                if (l.mid.portrait != null && l.mid.portrait.imageKey != null) {
                    assets.add(l.mid.portrait.imageKey);
                }
                if (l.mid.portrait != null && l.mid.portrait.audioKey != null) {
                    assets.add(l.mid.portrait.audioKey);
                }
                // A portrait or full-screen block always contributes its layout settings to the scan
                // list; the player layout is added only when present.
                if (l.mid.portrait != null) {
                    // Queued without a null check. The scan loop below reads its items, so a
                    // portrait block with null layoutSettings makes build throw.
                    lss.add(l.mid.portrait.layoutSettings);
                    if (l.mid.portrait.playerLayout != null) {
                        lss.add(l.mid.portrait.playerLayout);
                    }
                }
                // Inline post blocks, like landscape ones, queue no layout settings. Their image
                // key, button key, direct image key and element keys are added here.
                if (l.post.inline != null
                        && l.post.inline.image != null
                        && l.post.inline.image.element.key != null) {
                    assets.add(l.post.inline.image.element.key);
                }
                if (l.post.inline != null
                        && l.post.inline.button != null
                        && l.post.inline.button.element.key != null) {
                    assets.add(l.post.inline.button.element.key);
                }
                if (l.post.inline != null && l.post.inline.imageKey != null) {
                    assets.add(l.post.inline.imageKey);
                }
                if (l.post.inline != null && l.post.inline.elements != null) {
                    // Each element and its position must be non-null; position.key is added as
                    // found, in element order.
                    for (AdData.Config.ButtonConfig bcfg : l.post.inline.elements) {
                        assets.add(bcfg.position.key);
                    }
                }
                // Full-screen post blocks add the image and button keys, then the direct image,
                // video and audio keys, and then queue their layout settings.
                if (l.post.fullScreen != null
                        && l.post.fullScreen.image != null
                        && l.post.fullScreen.image.element.key != null) {
                    assets.add(l.post.fullScreen.image.element.key);
                }
                if (l.post.fullScreen != null
                        && l.post.fullScreen.button != null
                        && l.post.fullScreen.button.element.key != null) {
                    assets.add(l.post.fullScreen.button.element.key);
                }
                if (l.post.fullScreen != null && l.post.fullScreen.imageKey != null) {
                    assets.add(l.post.fullScreen.imageKey);
                }
                if (l.post.fullScreen != null && l.post.fullScreen.videoKey != null) {
                    assets.add(l.post.fullScreen.videoKey);
                }
                if (l.post.fullScreen != null && l.post.fullScreen.audioKey != null) {
                    assets.add(l.post.fullScreen.audioKey);
                }
                if (l.post.fullScreen != null) {
                    // Same rule as for portrait: queued unchecked, so layoutSettings must be
                    // non-null whenever fullScreen is set.
                    lss.add(l.post.fullScreen.layoutSettings);
                    if (l.post.fullScreen.playerLayout != null) {
                        lss.add(l.post.fullScreen.playerLayout);
                    }
                }
            }

            // Every queued layout must have a non-null item list, and every item a non-null
            // object. An HTML asset's key list is added without a null check, unlike frames.
            for (LayoutSettings ls : lss) {
                for (LayoutItem i : ls.items) {
                    // For each item the order is the image, the HTML keys, the animation frames,
                    // then the progress bar's filled and empty images. For example, an item with
                    // image P and a progress bar with filled F and empty E adds [P, F, E].
                    if (i.object.image != null) {
                        assets.add(i.object.image);
                    }
                    if (i.object.html != null) {
                        assets.addAll(i.object.html.keys);
                    }
                    if (i.object.animatedImage != null && i.object.animatedImage.frames != null) {
                        assets.addAll(i.object.animatedImage.frames);
                    }
                    if (i.object.progressBar != null && i.object.progressBar.filledImage != null) {
                        assets.add(i.object.progressBar.filledImage);
                    }
                    if (i.object.progressBar != null && i.object.progressBar.emptyImage != null) {
                        assets.add(i.object.progressBar.emptyImage);
                    }
                }
            }
        }
        // build passes this list straight to the AdData constructor.
        return assets;
    }
}
