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
    public TimeRange playbackWindow;
    public SdkRedirectType sdkRedirectType = SdkRedirectType.REDIRECT_IN_BROWSER;
    public OpenUrlRedirectType openUrlRedirectType = OpenUrlRedirectType.REDIRECT_IN_BROWSER;
    public String mimeType;
    public String language;
    public List<String> trackingUrls;
    public List<String> impressionUrls;
    public int version = 1;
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
     * Builds an AdData from the current field values, appending the cache keys gathered by
     * collectAssets as the final argument. The list fields are passed as they stand, so later
     * changes to this builder's lists may show up in the built object.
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

    /**
     * Gathers every cache key this ad refers to, in a fixed order: top-level keys first, then each
     * scene's media, its layout icons, and finally the items of its overlay and sound layouts.
     * Duplicates are kept, and videoKey is added even when it is null.
     */
    private List<CacheKey> collectAssets() {
        List<CacheKey> assets = new ArrayList<>();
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

        // Each scene adds its keys only where the whole chain down to the key list is non-null, so
        // a scene with no media contributes nothing.
        for (AdData.Scene s : sceneList) {
            if (s.video != null && s.video.media != null && s.video.media.keys != null) {
                assets.addAll(s.video.media.keys);
            }
            if (s.audio != null && s.audio.media != null && s.audio.media.keys != null) {
                assets.addAll(s.audio.media.keys);
            }
            if (s.image != null && s.image.keys != null) {
                assets.addAll(s.image.keys);
            }
            if (s.endCard != null && s.endCard.keys != null) {
                assets.addAll(s.endCard.keys);
            }
            // layout settings whose items are scanned for further assets below
            List<LayoutSettings> lss = new ArrayList<>();
            if (s.overlay != null) {
                lss.add(s.overlay);
            }
            // Inside a layout, portrait and landscape are both dereferenced without a null check,
            // so a non-null layout must carry both orientations.
            if (s.layout != null) {
                AdData.Layout l = s.layout;
                // The base and sound blocks are optional, but when a frame, shadow, cover or icon
                // is present, its media (and a cover's thumbnail) must be non-null.
                if (l.portrait.base != null
                        && l.portrait.base.frame != null
                        && l.portrait.base.frame.media.key != null) {
                    assets.add(l.portrait.base.frame.media.key);
                }
                if (l.portrait.base != null
                        && l.portrait.base.shadow != null
                        && l.portrait.base.shadow.media.key != null) {
                    assets.add(l.portrait.base.shadow.media.key);
                }
                if (l.portrait.base != null
                        && l.portrait.base.cover != null
                        && l.portrait.base.cover.media.key != null) {
                    assets.add(l.portrait.base.cover.media.key);
                }
                if (l.portrait.base != null
                        && l.portrait.base.cover != null
                        && l.portrait.base.cover.thumbnail.key != null) {
                    assets.add(l.portrait.base.cover.thumbnail.key);
                }
                if (l.portrait.sound != null
                        && l.portrait.sound.playIcon != null
                        && l.portrait.sound.playIcon.media.key != null) {
                    assets.add(l.portrait.sound.playIcon.media.key);
                }
                if (l.portrait.sound != null
                        && l.portrait.sound.pauseIcon != null
                        && l.portrait.sound.pauseIcon.media.key != null) {
                    assets.add(l.portrait.sound.pauseIcon.media.key);
                }
                if (l.portrait.sound != null
                        && l.portrait.sound.replayIcon != null
                        && l.portrait.sound.replayIcon.media.key != null) {
                    assets.add(l.portrait.sound.replayIcon.media.key);
                }
                if (l.portrait.sound != null
                        && l.portrait.sound.replayIcon != null
                        && l.portrait.sound.replayIcon.thumbnail.key != null) {
                    assets.add(l.portrait.sound.replayIcon.thumbnail.key);
                }
                if (l.portrait.sound != null && l.portrait.sound.icon != null) {
                    assets.add(l.portrait.sound.icon);
                }
                if (l.portrait.sound != null && l.portrait.sound.close != null) {
                    assets.add(l.portrait.sound.close);
                }
                // A sound block always contributes its main layout to the scan list; the alternate
                // layout is added only when present.
                if (l.portrait.sound != null) {
                    lss.add(l.portrait.sound.layout);
                    if (l.portrait.sound.layoutAlt != null) {
                        lss.add(l.portrait.sound.layoutAlt);
                    }
                }
                if (l.landscape.base != null
                        && l.landscape.base.cover != null
                        && l.landscape.base.cover.media.key != null) {
                    assets.add(l.landscape.base.cover.media.key);
                }
                if (l.landscape.base != null
                        && l.landscape.base.thumbnail != null
                        && l.landscape.base.thumbnail.media.key != null) {
                    assets.add(l.landscape.base.thumbnail.media.key);
                }
                if (l.landscape.base != null && l.landscape.base.shadow != null) {
                    assets.add(l.landscape.base.shadow);
                }
                if (l.landscape.base != null && l.landscape.base.buttons != null) {
                    // Each button config must have a non-null position; its image is added even if
                    // null.
                    for (AdData.Config.ButtonConfig bcfg : l.landscape.base.buttons) {
                        assets.add(bcfg.position.image);
                    }
                }
                if (l.landscape.sound != null
                        && l.landscape.sound.pauseIcon != null
                        && l.landscape.sound.pauseIcon.media.key != null) {
                    assets.add(l.landscape.sound.pauseIcon.media.key);
                }
                if (l.landscape.sound != null
                        && l.landscape.sound.replayIcon != null
                        && l.landscape.sound.replayIcon.media.key != null) {
                    assets.add(l.landscape.sound.replayIcon.media.key);
                }
                if (l.landscape.sound != null && l.landscape.sound.playIcon != null) {
                    assets.add(l.landscape.sound.playIcon);
                }
                if (l.landscape.sound != null && l.landscape.sound.icon != null) {
                    assets.add(l.landscape.sound.icon);
                }
                if (l.landscape.sound != null && l.landscape.sound.close != null) {
                    assets.add(l.landscape.sound.close);
                }
                if (l.landscape.sound != null) {
                    lss.add(l.landscape.sound.layout);
                    if (l.landscape.sound.layoutAlt != null) {
                        lss.add(l.landscape.sound.layoutAlt);
                    }
                }
            }

            // Every queued layout must have a non-null item list, and every item a non-null
            // content. A sprite's key list is added without a null check, unlike frames.
            for (LayoutSettings ls : lss) {
                for (LayoutItem i : ls.items) {
                    if (i.content.key != null) {
                        assets.add(i.content.key);
                    }
                    if (i.content.sprite != null) {
                        assets.addAll(i.content.sprite.keys);
                    }
                    if (i.content.frames != null && i.content.frames.keys != null) {
                        assets.addAll(i.content.frames.keys);
                    }
                    if (i.content.fill != null && i.content.fill.top != null) {
                        assets.add(i.content.fill.top);
                    }
                    if (i.content.fill != null && i.content.fill.bottom != null) {
                        assets.add(i.content.fill.bottom);
                    }
                }
            }
        }
        return assets;
    }
}
