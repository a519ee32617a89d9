/*
 * Holds the description of one cached ad and the nested types that describe its scenes, layouts
 * and player configuration. The outer class keeps final references to metadata, cache keys,
 * tracking lists and beacons, all set once by the constructor. The nested classes are plain public
 * holders with mutable fields and a few defaults. Each nested enum pairs its constants with
 * integer codes and maps a code back through a `fromValue` scan. The query methods resolve a tag
 * to a scene through the button list, find beacons and tracking entries by `ImpressionCriteria`,
 * match cache entries against resource names, and test for a partial-cache movie.
 */
package com.elvovia.ad.cache;

import com.elvovia.ad.AdType;
import com.elvovia.ad.core.ErrorCode;
import com.elvovia.ad.core.model.html.HtmlAsset;
import com.elvovia.ad.layout.LayoutSettings;
import com.elvovia.ad.beacon.Beacon;
import com.elvovia.ad.beacon.ImpressionCriteria;
import com.elvovia.ad.beacon.TrackingEntry;
import com.elvovia.ad.error.UnknownDetailedErrorCode;
import com.elvovia.ad.image.CacheEntry;
import com.elvovia.ad.cache.file.ResourceNames;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Every top-level field is final, so the references cannot be reassigned after construction, but
 * the lists and nested objects they point to stay mutable and are shared with whoever built them.
 */
public final class AdData {

    /**
     * One scene of the ad, made of optional effect and layout blocks; any of its reference fields
     * may be null, because none of them is given a default here.
     */
    public static final class Scene {
        /**
         * Matched by value against `Button.index` in `findSceneForTag`, so two scenes with the
         * same id make the later one unreachable through that lookup.
         */
        public Integer sceneId;
        public Region region;
        public PostMovie postMovie;
        public ScaleEffect scale;
        public Transition transition;
        public MediaSettings mediaSettings;
        public FadeEffect fade;
        public StartEffect start;
        public EndEffect end;
        public LayoutSettings layoutSettings;
        public Layout layout;

        /**
         * Groups what happens once playback ends: the replay mode, the layout kind to show, dialog
         * texts, an HTML asset and the element's size.
         */
        public static final class PostMovie {
            // Replay behaviour after the movie ends
            public PostMovieEventType postMovieEvent;
            // Specifies the type of layout to show after the movie
            public PostMovieLayoutType postMovieLayout;
            // Texts for the post movie dialog
            public Dialog postMovieButton;
            public HtmlAsset postMovieTrack;
            // Position and size of post movie element
            public Size postMovieStyle;

        }

        public static final class ScaleEffect {
            public SeekBarStyle scaleEffect;
            public ClickSetting scaleStyle;
            public EffectSetting scaleDuration;
        }

        public static final class Transition {
            public SeekBarStyle transitionEffect;
            public ClickSetting transitionStyle;
            public EffectSetting transitionDuration;
            // Scene reference with its cache keys
            public SceneRef transitionScene;
        }

        public static final class MediaSettings {
            public SeekBarStyle mediaEffect;
            public ClickSetting mediaStyle;
            public Integer mediaWidth;
            public Integer mediaHeight;
            public String mediaUrl;
            public String mediaTag;
            public Integer mediaX;
            public Integer mediaY;
            /**
             * Starts as an empty list rather than null, so iterating it needs no null check unless
             * the field is reassigned.
             */
            public List<CacheKey> mediaKeys = new ArrayList<>();
            public String mediaPath;

        }

        public static final class FadeEffect {
            public SeekBarStyle fadeEffect;
            public ClickSetting fadeStyle;
            public Integer fadeDuration;
            public String fadeTag;
            public CacheKey fadeFromKey;
            public CacheKey fadeToKey;
            public String fadeUrl;
            public String fadeImage;
            public String fadeText;
            /**
             * Like `mediaKeys`, this starts empty, whereas the single `fadeFromKey` and
             * `fadeToKey` fields start null.
             */
            public List<CacheKey> fadeKeys = new ArrayList<>();
        }

        public static final class EndEffect {
            public SeekBarStyle endEffect;
            public ClickSetting endStyle;
        }

        public static final class StartEffect {
            public SeekBarStyle startEffect;
            public ClickSetting startStyle;
        }

        /**
         * The integer codes are contiguous from 0 to 2, so any other code read by `fromValue`
         * fails.
         */
        public enum EffectType {
            NONE(0),
            FADE_IN(1),
            SCALE(2);

            final int value;

            private EffectType(int value) {
                this.value = value;
            }

            /**
             * Walks `values()` in declaration order and returns the first constant whose code
             * equals the argument. With at most a few constants, the linear scan costs nothing
             * noticeable. For example, `fromValue(2)` returns `SCALE`. Every other `fromValue` in
             * this file follows the same pattern and differs only in the field it compares and the
             * `ErrorCode` it reports.
             */
            public static EffectType fromValue(int value) throws UnknownDetailedErrorCode {
                for (EffectType v : EffectType.values()) {
                    if (v.value == value) {
                        return v;
                    }
                }
                // An unknown code is never mapped to a fallback such as `NONE`; it raises a
                // checked exception that carries both the enum-specific error code and the
                // offending value, so the caller must handle or propagate it.
                throw new UnknownDetailedErrorCode(ErrorCode.ENUM_UNKNOWN_EFFECT_TYPE, value);
            }
        }

        public static final class EffectSetting {
            /**
             * `effectType` defaults to `NONE`, while `duration` and `url` stay null until set, so
             * a fresh instance describes no effect.
             */
            public EffectType effectType = EffectType.NONE;
            public Long duration;
            public String url;
        }

        /**
         * Unlike `EffectType`, its `value` field is public, so code outside the package can read
         * the raw code of a constant.
         */
        public enum PostMovieEventType {
            NONE(0),
            REPLAY_WITH_BEACON(1),
            REPLAY_WITHOUT_BEACON(2);

            public final int value;

            private PostMovieEventType(int value) {
                this.value = value;
            }

            public static PostMovieEventType fromValue(int value) throws UnknownDetailedErrorCode {
                for (PostMovieEventType v : PostMovieEventType.values()) {
                    if (v.value == value) {
                        return v;
                    }
                }
                throw new UnknownDetailedErrorCode(ErrorCode.ENUM_UNKNOWN_POST_MOVIE_EVENT_TYPE, value);
            }
        }

        /**
         * Codes run from 0 to 3, with `LAST_FRAME` as 3; `fromValue(4)` throws with the
         * post-movie-layout error code.
         */
        public enum PostMovieLayoutType {
            NONE(0),
            OS_PROMPT(1),
            HTML_PROMPT(2),
            LAST_FRAME(3);
            public final int value;

            private PostMovieLayoutType(int value) {
                this.value = value;
            }

            public static PostMovieLayoutType fromValue(int value) throws UnknownDetailedErrorCode {
                for (PostMovieLayoutType v : PostMovieLayoutType.values()) {
                    if (v.value == value) {
                        return v;
                    }
                }
                throw new UnknownDetailedErrorCode(ErrorCode.ENUM_UNKNOWN_POST_MOVIE_LAYOUT_TYPE, value);
            }

        }

        /**
         * All three positions start hidden (`NONE`) and share one default opacity; each opacity is
         * a boxed `Double`, so it can also be set to null.
         */
        public static final class SeekBarStyle {
            public ShowButtonType leftSeekBar = ShowButtonType.NONE;
            public ShowButtonType rightSeekBar = ShowButtonType.NONE;
            public ShowButtonType centerSeekBar = ShowButtonType.NONE;
            public Double leftOpacity = 0.09375d;
            public Double rightOpacity = 0.09375d;
            public Double centerOpacity = 0.09375d;
        }

        /**
         * A fresh setting means no click action and a delay of 0; `clickDelay` is a boxed
         * `Integer`, so a null assigned later would fail when unboxed.
         */
        public static final class ClickSetting {
            public ClickType clickType = ClickType.NONE;
            public Integer clickDelay = 0;
        }

        /**
         * Four corners coded 1 to 4, with `NONE` as 0; the code set is narrower than
         * `Config.ElementPosition`, which adds centre and middle positions.
         */
        public enum PositionType {
            NONE(0),
            TOP_LEFT(1),
            TOP_RIGHT(2),
            BOTTOM_LEFT(3),
            BOTTOM_RIGHT(4);

            public final int value;

            private PositionType(int value) {
                this.value = value;
            }

            public static PositionType fromValue(int value) throws UnknownDetailedErrorCode {
                for (PositionType v : PositionType.values()) {
                    if (v.value == value) {
                        return v;
                    }
                }
                throw new UnknownDetailedErrorCode(ErrorCode.ENUM_UNKNOWN_POSITION, value);
            }
        }

        /**
         * Both corners default to `NONE` rather than null, so reading them without a null check is
         * fine on a new instance.
         */
        public static final class Region {
            public PositionType topLeft = PositionType.NONE;
            public PositionType bottomRight = PositionType.NONE;
        }

        public enum ClickType {
            NONE(0),
            PAUSE_RESUME(1),
            REDIRECT(2),
            PLAY_IN_FULLSCREEN(3),
            TOGGLE_SOUND(4);

            final int value;

            private ClickType(int value) {
                this.value = value;
            }

            public static ClickType fromValue(int value) throws UnknownDetailedErrorCode {
                for (ClickType v : ClickType.values()) {
                    if (v.value == value) {
                        return v;
                    }
                }
                throw new UnknownDetailedErrorCode(ErrorCode.ENUM_UNKNOWN_CLICK_TYPE, value);
            }
        }

        public static final class Size {
            public Integer width;
            public Integer height;
            public Rect margin;
            public Rect padding;
        }

        public static final class Rect {
            public Integer top;
            public Integer left;
            public Integer bottom;
            public Integer right;
        }

        public static final class Dialog {
            public String title;
            public String message;
            public String positiveButtonText;
            public String negativeButtonText;
        }

        /**
         * The constructor has no explicit modifier, but enum constructors are implicitly private,
         * so behaviour matches the other enums.
         */
        public enum ShowButtonType {
            NONE(0),
            ALL_TIME(1),
            AFTER_VIEW_THROUGH(2),
            BEFORE_VIEW_THROUGH(3);

            /**
             * Named differently from the `value` fields elsewhere; `fromValue` below compares this
             * field.
             */
            final int showButtonValue;

            ShowButtonType(int value) {
                this.showButtonValue = value;
            }

            public static ShowButtonType fromValue(int value) throws UnknownDetailedErrorCode {
                for (ShowButtonType v : ShowButtonType.values()) {
                    if (v.showButtonValue == value) {
                        return v;
                    }
                }
                throw new UnknownDetailedErrorCode(ErrorCode.ENUM_UNKNOWN_SHOW_BUTTON_TYPE, value);
            }
        }

        /**
         * Points at another scene by index and carries up to three named cache keys plus a list of
         * further keys.
         */
        public static final class SceneRef {

            public Integer sceneIndex;
            public CacheKey primaryKey;
            public CacheKey secondaryKey;
            public CacheKey tertiaryKey;
            public String name;
            public String tag;
            public String label;
            /**
             * Initialised empty, so an instance built without keys still iterates safely.
             */
            public List<CacheKey> keys = new ArrayList<>();
        }
    }

    /**
     * Namespace for player and overlay configuration types referenced by `Layout` and by the mid
     * and post configs.
     */
    public static final class Config {
        /**
         * There is no code 0 here, so `fromValue(0)` throws with the left-element error code
         * instead of yielding a default.
         */
        public enum SeekBarLeftElementType {

            PAUSE_RESUME(1),

            TOGGLE_SOUND(2);

            SeekBarLeftElementType(int value) {
                this.value = value;
            }

            final int value;

            public static SeekBarLeftElementType fromValue(int value) throws UnknownDetailedErrorCode {
                for (SeekBarLeftElementType v : SeekBarLeftElementType.values()) {
                    if (v.value == value) {
                        return v;
                    }
                }
                throw new UnknownDetailedErrorCode(ErrorCode.ENUM_UNKNOWN_SEEK_BAR_LEFT_ELEMENT_TYPE, value);
            }
        }

        /**
         * `enabled` and `displayType` start null while `muted` starts false and both element lists
         * start empty; code that unboxes `enabled` must handle null first.
         */
        public static final class SeekBarConfig {
            public ElementDisplayType displayType;
            public String label;
            public Boolean enabled;
            public List<SeekBarLeftElementType> leftElements = new ArrayList<>();
            public List<SeekBarRightElementType> rightElements = new ArrayList<>();
            public Boolean muted = false;
        }

        /**
         * Uses the same codes (1 and 2) as the left-side enum, but unknown codes report the
         * right-side error code.
         */
        public enum SeekBarRightElementType {
            PAUSE_RESUME(1),
            TOGGLE_SOUND(2);
            SeekBarRightElementType(int value) {
                this.value = value;
            }
            final int value;
            public static SeekBarRightElementType fromValue(int value) throws UnknownDetailedErrorCode {
                for (SeekBarRightElementType v : SeekBarRightElementType.values()) {
                    if (v.value == value) {
                        return v;
                    }
                }
                throw new UnknownDetailedErrorCode(ErrorCode.ENUM_UNKNOWN_SEEK_BAR_RIGHT_ELEMENT_TYPE, value);
            }
        }

        public static final class ElementContent {
            public String text;
            public String imageUrl;
            public String label;
        }

        /**
         * Only 1 (text) and 2 (image) are valid; 0 is rejected by `fromValue`.
         */
        public enum ElementObjectType {

            TEXT(1),

            IMAGE(2);

            ElementObjectType(int value) {
                this.value = value;
            }

            final int value;

            public static ElementObjectType fromValue(int value) throws UnknownDetailedErrorCode {
                for (ElementObjectType v : ElementObjectType.values()) {
                    if (v.value == value) {
                        return v;
                    }
                }
                throw new UnknownDetailedErrorCode(ErrorCode.ENUM_UNKNOWN_ELEMENT_OBJECT_TYPE, value);
            }
        }

        /**
         * Stores its code in a field named `code` rather than `value`; lookups compare that field.
         */
        public enum CtaButtonType {
            // Closes current full screen overlay, and returns back to non-fullscreen view
            EXIT_FULL_SCREEN(1),
            // Redirects to exit/link
            REDIRECT(2),
            // Replays the movie
            REPLAY(3);

            CtaButtonType(int value) {
                this.code = value;
            }

            final int code;

            public static CtaButtonType fromValue(int value) throws UnknownDetailedErrorCode {
                for (CtaButtonType v : CtaButtonType.values()) {
                    if (v.code == value) {
                        return v;
                    }
                }
                throw new UnknownDetailedErrorCode(ErrorCode.ENUM_UNKNOWN_CTA_BUTTON_TYPE, value);
            }
        }

        /**
         * Holds two `ElementObject`s placed together with one shared position, margin and display
         * rule.
         */
        public static final class ElementLayoutPair {
            public ElementPosition position;
            public Margins margins;
            public ElementDisplayType displayType;
            public ElementObject first;
            public ElementObject second;
        }

        public final static class ButtonConfig {
            public CtaButtonType buttonType;
            public ElementObject position;
            public Margins effect;
        }

        /**
         * `key` is a cache key for the element's resource, kept alongside its text or image
         * content.
         */
        public static final class ElementObject {
            // Defines element to be either text or an image
            public ElementObjectType type;
            public ElementContent content;
            public CacheKey key;
        }

        public static final class ButtonLayout {
            public ElementPosition position;
            public Margins margins;
            public ElementDisplayType displayType;
            public ElementObject element;
        }

        public static final class ImageLayout {
            public ElementPosition position;
            public Margins margins;
            public ElementDisplayType displayType;
            public ElementObject element;
        }

        public static final class Margins {
            public Double top;
            public Double left;
            public Double bottom;
            public Double right;
        }

        /**
         * `type` selects the post-playback behaviour, and the inline and full-screen blocks hold
         * the configuration for each presentation.
         */
        public static final class PostConfig {
            public PostType type;
            public InlineConfig inline;
            public FullScreenConfig fullScreen;
        }

        /**
         * The codes skip 4: they run 1, 2, 3, 5.
         */
        public enum PostType {
            CALL_TO_ACTION(1),
            EXIT_FULL_SCREEN(2),
            REPLAY(3),
            CUSTOM_LAYOUT(5);

            PostType(int value) {
                this.value = value;
            }

            final int value;

            /**
             * For example, `fromValue(5)` returns `CUSTOM_LAYOUT`, while `fromValue(4)` finds no
             * match and throws with `ENUM_UNKNOWN_POST_TYPE`.
             */
            public static PostType fromValue(int value) throws UnknownDetailedErrorCode {
                for (PostType v : PostType.values()) {
                    if (v.value == value) {
                        return v;
                    }
                }
                throw new UnknownDetailedErrorCode(ErrorCode.ENUM_UNKNOWN_POST_TYPE, value);
            }
        }

        /**
         * Inline-presentation settings; `sound` defaults to false and `elements` to an empty list,
         * while every other field starts null.
         */
        public final static class InlineConfig {
            public OrientationType orientation;
            public Boolean enabled;
            public VideoClickType videoClick;
            public BlankSpaceClickType blankSpaceClick;
            public ElementTiming timing;
            public CacheKey imageKey;
            public ImageLayout image;
            public ButtonLayout button;
            public SeekBarConfig seekBar;
            public Boolean sound = false;
            public List<ButtonConfig> elements = new ArrayList<>();
        }

        /**
         * All three fields are boxed and start null, so unboxing `startSeconds` or `endSeconds`
         * before they are set throws a `NullPointerException`.
         */
        public final static class ElementTiming {
            public Boolean enabled;
            public Integer startSeconds;
            public Integer endSeconds;
        }

        /**
         * Shares its first nine fields with `InlineConfig` and adds video and audio keys plus two
         * layout settings; it has no `elements` list.
         */
        public final static class FullScreenConfig {
            public OrientationType orientation;
            public Boolean enabled;
            public VideoClickType videoClick;
            public BlankSpaceClickType blankSpaceClick;
            public ElementTiming timing;
            public CacheKey imageKey;
            public ImageLayout image;
            public ButtonLayout button;
            public SeekBarConfig seekBar;
            public CacheKey videoKey;
            public LayoutSettings layoutSettings;
            public CacheKey audioKey;
            public LayoutSettings playerLayout;
            public Boolean sound = false;
        }

        /**
         * Unlike most `Config` enums, codes start at 0, which maps to
         * `FIX_TO_CURRENT_ORIENTATION`.
         */
        public enum OrientationType {
            FIX_TO_CURRENT_ORIENTATION(0),
            FIX_TO_LANDSCAPE(1),
            FIX_TO_PORTRAIT(2),
            FOLLOW_TO_DEVICE_ORIENTATION(3);

            OrientationType(int value) {
                this.orientationValue = value;
            }

            final int orientationValue;

            public static OrientationType fromValue(int value) throws UnknownDetailedErrorCode {
                for (OrientationType v : OrientationType.values()) {
                    if (v.orientationValue == value) {
                        return v;
                    }
                }
                throw new UnknownDetailedErrorCode(ErrorCode.ENUM_UNKNOWN_ORIENTATION_TYPE, value);
            }
        }

        // Action taken when the video is tapped
        public enum VideoClickType {
            NONE(0),
            PAUSE_RESUME(1),
            REDIRECT(2),
            DISPLAY_ELEMENTS(3);

            VideoClickType(int videoClickValue) {
                this.videoClickValue = videoClickValue;
            }

            final int videoClickValue;

            /**
             * Codes 0 to 3 are accepted; the same numeric codes in `BlankSpaceClickType` are a
             * separate enum with its own error code.
             */
            public static VideoClickType fromValue(int value) throws UnknownDetailedErrorCode {
                for (VideoClickType v : VideoClickType.values()) {
                    if (v.videoClickValue == value) {
                        return v;
                    }
                }
                throw new UnknownDetailedErrorCode(ErrorCode.ENUM_UNKNOWN_VIDEO_CLICK_TYPE, value);
            }
        }

        // Action taken when the blank space is tapped
        public enum BlankSpaceClickType {
            NONE(0),
            PAUSE_RESUME(1),
            REDIRECT(2),
            DISPLAY_ELEMENTS(3);

            BlankSpaceClickType(int value) {
                this.value = value;
            }

            final int value;

            public static BlankSpaceClickType fromValue(int value) throws UnknownDetailedErrorCode {
                for (BlankSpaceClickType v : BlankSpaceClickType.values()) {
                    if (v.value == value) {
                        return v;
                    }
                }
                throw new UnknownDetailedErrorCode(ErrorCode.ENUM_UNKNOWN_BLANK_SPACE_CLICK_TYPE, value);
            }
        }

        /**
         * Only 1 and 2 are valid, so a 0 from the source fails rather than meaning "not set".
         */
        public enum ElementDisplayType {
            ALWAYS(1),
            ON_TAP(2);

            ElementDisplayType(int value) {
                this.value = value;
            }

            final int value;

            public static ElementDisplayType fromValue(int value) throws UnknownDetailedErrorCode {
                for (ElementDisplayType v : ElementDisplayType.values()) {
                    if (v.value == value) {
                        return v;
                    }
                }
                throw new UnknownDetailedErrorCode(ErrorCode.ENUM_UNKNOWN_ELEMENT_DISPLAY_TYPE, value);
            }
        }

        /**
         * Codes 0 to 9 cover a full three-by-three grid plus `NONE`; the corners keep the same
         * codes 1 to 4 as `Scene.PositionType`.
         */
        public enum ElementPosition {
            NONE(0),
            TOP_LEFT(1),
            TOP_RIGHT(2),
            BOTTOM_LEFT(3),
            BOTTOM_RIGHT(4),
            TOP_CENTER(5),
            MIDDLE_LEFT(6),
            MIDDLE_CENTER(7),
            MIDDLE_RIGHT(8),
            BOTTOM_CENTER(9);

            ElementPosition(int value) {
                this.value = value;
            }

            final int value;

            public static ElementPosition fromValue(int value) throws UnknownDetailedErrorCode {
                for (ElementPosition v : ElementPosition.values()) {
                    if (v.value == value) {
                        return v;
                    }
                }
                throw new UnknownDetailedErrorCode(ErrorCode.ENUM_UNKNOWN_ELEMENT_POSITION, value);
            }
        }

        // Content for mid layout configuration type
        public final static class MidConfig {
            /**
             * `type` tells which kind of mid configuration this is, and landscape and portrait
             * each get their own block.
             */
            public MidType type;
            public LandscapeConfig landscape;
            public PortraitConfig portrait;
        }

        /**
         * Stores its code in `midValue`; codes are 1 and 2 only.
         */
        public enum MidType {
            BUTTON_PLACEMENT_CONFIG(1),
            CUSTOM_LAYOUT_CONFIG(2);

            MidType(int midValue) {
                this.midValue = midValue;
            }

            final int midValue;

            public static MidType fromValue(int value) throws UnknownDetailedErrorCode {
                for (MidType v : MidType.values()) {
                    if (v.midValue == value) {
                        return v;
                    }
                }
                throw new UnknownDetailedErrorCode(ErrorCode.ENUM_UNKNOWN_MID_TYPE, value);
            }
        }

        /**
         * Compared with `PortraitConfig`, it lacks `imageKey`, `layoutSettings`, `audioKey` and
         * `playerLayout`, so the two orientations are not interchangeable types.
         */
        public final static class LandscapeConfig {
            public OrientationType orientation;
            public Boolean enabled;
            public VideoClickType videoClick;
            public BlankSpaceClickType blankSpaceClick;
            public ElementTiming timing;
            public ImageLayout image;
            public ButtonLayout button;
            public ElementLayoutPair layoutPair;
            public SeekBarConfig seekBar;
            public Boolean sound = false;
        }

        public final static class PortraitConfig {
            public OrientationType  orientation;
            public Boolean enabled;
            public VideoClickType videoClick;
            public BlankSpaceClickType blankSpaceClick;
            public ElementTiming timing;
            public ImageLayout image;
            public ButtonLayout button;
            public ElementLayoutPair layoutPair;
            public SeekBarConfig seekBar;
            public CacheKey imageKey;
            public LayoutSettings layoutSettings;
            public CacheKey audioKey;
            public LayoutSettings playerLayout;
            public Boolean sound = false;
        }

        // Sound behaviour when entering full screen
        public static final class EnterSoundSettings {

            /**
             * `enabled` is a boxed `Boolean` with no default, unlike the `sound` flags elsewhere,
             * which start false.
             */
            public Boolean enabled;
            public EnterSoundType enterSound;
        }

        public enum EnterSoundType {
            CONTINUE_BEFORE_ENTER_FULL_SCREEN(0),
            ENABLE(1),
            DISABLE(2);

            EnterSoundType(int value) {
                this.value = value;
            }

            final int value;

            public static EnterSoundType fromValue(int value) throws UnknownDetailedErrorCode {
                for (EnterSoundType v : EnterSoundType.values()) {
                    if (v.value == value) {
                        return v;
                    }
                }
                throw new UnknownDetailedErrorCode(ErrorCode.ENUM_UNKNOWN_ENTER_SOUND_CONFIG, value);
            }
        }

        // Sound behaviour when exiting full screen
        public static final class ExitSoundSettings {
            public ExitSoundType exitSound;
        }

        /**
         * Adds code 3 beyond the enter-side values, and keeps its code in `exitSoundValue`.
         */
        public enum ExitSoundType {
            CONTINUE_BEFORE_EXIT_FULL_SCREEN(0),
            ENABLE(1),
            DISABLE(2),
            CONTINUE_PREVIOUS_PLAYING_IN_NON_FULL_SCREEN(3);

            final int exitSoundValue;

            ExitSoundType(int exitSoundValue) {
                this.exitSoundValue = exitSoundValue;
            }

            public static ExitSoundType fromValue(int value) throws UnknownDetailedErrorCode {
                for (ExitSoundType v : ExitSoundType.values()) {
                    if (v.exitSoundValue == value) {
                        return v;
                    }
                }
                throw new UnknownDetailedErrorCode(ErrorCode.ENUM_UNKNOWN_EXIT_SOUND_CONFIG, value);
            }
        }
    }

    /**
     * Top-level layout for a scene, grouping the enter and exit sound rules with the mid and post
     * configurations; `color` is the only field with a default.
     */
    public static final class Layout {
        public Config.EnterSoundSettings enterSound;
        public Config.ExitSoundSettings exitSound;
        public Config.MidConfig mid;
        public Config.PostConfig post;
        // Color as a hex string
        public String color = "FF000000";
    }

    /**
     * Codes 0 to 2 are kept in a package-private field.
     */
    public enum DisplayMode {
        UNSPECIFIED(0),
        ENABLED(1),
        DISABLED(2);
        final int value; 
        private DisplayMode(int value) { 
            this.value = value;
        }
    }

    /**
     * The constructor assigns these from its arguments without checks, so any of the reference
     * fields may be null.
     */
    public final String id;
    public final AdType adType;
    public final String name;
    public final Long duration;
    public final AdKey adKey;
    public final ViewType viewType;
    public final LifetimeType lifetimeType;
    public final Long timeoutMs;
    /**
     * Time ranges, kept apart from `sceneList`, which holds the full `Scene` objects that
     * `findSceneForTag` searches.
     */
    public final List<TimeRange> scenes;
    public final double ratio;
    public final AdSize adSize;
    public final Integer maxBitrate;
    public final PlayerType playerType;
    public final PlaybackWindow playbackWindow;
    public final SdkRedirectType sdkRedirectType;
    public final OpenUrlRedirectType openUrlRedirectType;
    public final String mimeType;
    public final String language;
    public final List<String> trackingUrls;
    public final List<String> impressionUrls;
    public final int version;
    public final CacheKey videoKey;
    public final CacheKey audioKey;
    public final CacheKey imageKey;
    public final CacheKey iconKey;
    public final CacheKey endCardKey;
    public final String creativeId;
    public final Object extra;
    public final String title;
    public final String description;
    public final String clickUrl;
    public final String landingUrl;
    /**
     * Read by `findSceneForTag` to turn a tag into a scene id; it is iterated without a null check
     * there.
     */
    public final List<Button> buttons;
    public final List<Scene> sceneList;
    public final List<TrackingEntry> trackings;
    public final double threshold;
    public final Beacon startTrigger;
    public final Beacon endTrigger;
    public final List<Beacon> placements;
    public final Wrapper wrapper;
    public final String token;
    /**
     * Each key is turned into a resource name and compared with cache entry keys in
     * `isEventTracked`.
     */
    public final List<CacheKey> eventTypes;

    // Whether the cache entry is named by one of the event type keys.
    public final boolean isEventTracked(CacheEntry cacheEntry) {
        // Returns on the first match, so duplicate keys in the list change nothing; an empty list
        // yields false.
        for (CacheKey cacheKey : this.eventTypes) {
            // The resource name is compared with `equals` against the entry's `key`, so the match
            // is exact and case-sensitive for string keys.
            if (ResourceNames.resourceNameOf(cacheKey).equals(cacheEntry.key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Positional constructor with 42 parameters; neighbouring arguments of the same type (several
     * `CacheKey`s, `String`s and `List<String>`s) can be swapped without a compile error, so
     * callers must keep the order.
     */
    public AdData(final String id,
                  final AdType adType,
                  final String name,
                  final Long duration,
                  final AdKey adKey,
                  final ViewType viewType,
                  final LifetimeType lifetimeType,
                  final Long timeoutMs,
                  final List<TimeRange> scenes,
                  final double ratio,
                  final AdSize adSize,
                  final Integer maxBitrate,
                  final PlayerType playerType,
                  final PlaybackWindow playbackWindow,
                  final SdkRedirectType sdkRedirectType,
                  final OpenUrlRedirectType openUrlRedirectType,
                  final String mimeType,
                  final String language,
                  final List<String> trackingUrls,
                  final List<String> impressionUrls,
                  final int version,
                  final CacheKey videoKey,
                  final CacheKey audioKey,
                  final CacheKey imageKey,
                  final CacheKey iconKey,
                  final CacheKey endCardKey,
                  final String creativeId,
                  final Object extra,
                  final String title,
                  final String description,
                  final String clickUrl,
                  final String landingUrl,
                  final List<Button> buttons,
                  final List<Scene> sceneList,
                  final List<TrackingEntry> trackings,
                  final double threshold,
                  final Beacon startTrigger,
                  final Beacon endTrigger,
                  final List<Beacon> placements,
                  final Wrapper wrapper,
                  final String token,
                  final List<CacheKey> eventTypes) {
        // Each argument is stored by reference; lists passed in are not copied, so later changes
        // by the caller show through this object.
        this.id = id;
        this.adType = adType;
        this.name = name;
        this.duration = duration;
        this.adKey = adKey;
        this.viewType = viewType;
        this.lifetimeType = lifetimeType;
        this.timeoutMs = timeoutMs;
        this.scenes = scenes;
        this.ratio = ratio;
        this.adSize = adSize;
        this.maxBitrate = maxBitrate;
        this.playerType = playerType;
        this.playbackWindow = playbackWindow;
        this.sdkRedirectType = sdkRedirectType;
        this.openUrlRedirectType = openUrlRedirectType;
        this.mimeType = mimeType;
        this.language = language;
        this.trackingUrls = trackingUrls;
        this.impressionUrls = impressionUrls;
        this.version = version;
        this.videoKey = videoKey;
        this.audioKey = audioKey;
        this.imageKey = imageKey;
        this.iconKey = iconKey;
        this.endCardKey = endCardKey;
        this.creativeId = creativeId;
        this.extra = extra;
        this.title = title;
        this.description = description;
        this.clickUrl = clickUrl;
        this.landingUrl = landingUrl;
        this.buttons = buttons;
        this.sceneList = sceneList;
        this.trackings = trackings;
        this.threshold = threshold;
        this.startTrigger = startTrigger;
        this.endTrigger = endTrigger;
        this.placements = placements;
        this.wrapper = wrapper;
        this.token = token;
        this.eventTypes = eventTypes;
    }

    /**
     * Links a tag string to a scene id; `findSceneForTag` reads both fields.
     */
    public static final class Button {
        public final String key;
        /**
         * Compared against `Scene.sceneId` rather than used as a position in `sceneList`.
         */
        public final int index; // the scene index to go to

        public Button(final String key, final int index) {
            this.key = key;
            this.index = index;
        }
    }

    /**
     * A named tracking event with its key and value pairs and the `Placement` that sets when it
     * applies.
     */
    public static final class Tracking {
        public String eventName;
        public List<Metadata> urls;
        public Placement timing;
    }

    public static final class Metadata {
        public String trackingKey;
        public String trackingValue;
    }

    /**
     * Two timing codes, 0 and 1; the empty slot after the trailing comma ends the constant list.
     */
    public enum Placement {
        OnLoad(0),
        Impression(1),
        ;

        final int timingValue;

        Placement(int timingValue) {
            this.timingValue = timingValue;
        }

        /**
         * Same scan as the other enums; any code other than 0 or 1 throws with its own
         * tracking-timing error code.
         */
        public static Placement fromValue(int value) throws UnknownDetailedErrorCode {
            for (Placement v : Placement.values()) {
                if (v.timingValue == value) {
                    return v;
                }
            }
            throw new UnknownDetailedErrorCode(ErrorCode.ENUM_UNKNOWN_MOAT_TRACKING_START_TIMING, value);
        }
    }

    /**
     * Wraps a single `Tracking`.
     */
    public static final class Wrapper {
        public Tracking tracking;
    }

    /**
     * Plain start and end values as primitive longs, so both default to 0 rather than null.
     */
    public static final class TimeRange {
        public long start;
        public long end;
    }

    /**
     * Returns null when `ad` or `tag` is null, when no button carries the tag, or when no scene
     * has the resolved id; otherwise it returns the matching scene.
     */
    public static Scene findSceneForTag(AdData ad, String tag) {
        if (ad == null || tag == null) {
            return null;
        }
        // the last button whose key matches the tag decides the scene index
        Integer sceneIndex = null;
        // The loop does not stop at the first hit. With buttons ("a", 1) and ("a", 3), tag "a"
        // leaves `sceneIndex` at 3.
        for (Button button : ad.buttons) {
            if (tag.equals(button.key)) {
                sceneIndex = button.index;
            }
        }
        // Null here means no button key equalled the tag, which is different from a scene id that
        // exists but has no matching scene.
        if (sceneIndex == null) {
            return null;
        }

        // `Integer.equals` compares values, so a boxed 3 matches a `sceneId` of 3 even when they
        // are different objects, and a null `sceneId` never matches.
        for (Scene scene : ad.sceneList) {
            if (sceneIndex.equals(scene.sceneId)) {
                return scene;
            }
        }
        return null;
    }

    /**
     * Returns the first beacon whose criteria equal the argument, or null when none match or
     * `placements` is null. `assetKey` must be non-null because `equals` is called on it.
     */
    public final Beacon findPlacementFor(ImpressionCriteria assetKey) {
        if (this.placements == null) {
            return null;
        }
        for (Beacon beacon : this.placements) {
            // Matching relies on `ImpressionCriteria.equals`; a beacon with null criteria does not
            // match, provided `equals` follows the usual contract of returning false for null.
            if (assetKey.equals(beacon.criteria)) {
                return beacon;
            }
        }
        return null;
    }

    /**
     * Builds a new set on each call with every distinct non-null criteria from placements and then
     * from trackings; if both lists are null, the set is empty.
     */
    public final Set<ImpressionCriteria> getAssetKeys() {
        Set<ImpressionCriteria> ret = new HashSet<>();
        if (this.placements != null) {
            for (Beacon beacon : placements) {
                if (beacon.criteria != null) {
                    // Deduplication depends on `ImpressionCriteria` keeping `equals` and
                    // `hashCode` consistent; otherwise equal criteria could appear twice.
                    ret.add(beacon.criteria);
                }
            }
        }
        if (this.trackings != null) {
            for (TrackingEntry tracking : this.trackings) {
                if (tracking.criteria != null) {
                    ret.add(tracking.criteria);
                }
            }
        }
        return ret;
    }

    /**
     * Collects every tracking entry whose criteria equal `assetKey`, in list order; unlike
     * `findPlacementFor`, it does not stop at the first match.
     */
    public final List<TrackingEntry> getTrackingsFor(ImpressionCriteria assetKey) {
        if (this.trackings == null) {
            // `Collections.emptyList()` is immutable, so callers must not add to the result in
            // this branch, whereas the other branch returns a fresh `ArrayList`.
            return Collections.emptyList();
        } else {
            List<TrackingEntry> ret = new ArrayList<>();
            for (TrackingEntry tracking : this.trackings) {
                if (assetKey.equals(tracking.criteria)) {
                    ret.add(tracking);
                }
            }
            return ret;
        }
    }

    /**
     * All three conditions must hold. A `MOVIE` ad with `PARTIAL_CACHE_PLAYER` but a null
     * `playbackWindow` returns false, and so does any non-movie ad, whatever its player.
     */
    public final boolean isPartialCacheMovie() {
        return this.adType == AdType.MOVIE && this.playerType == PlayerType.PARTIAL_CACHE_PLAYER && this.playbackWindow != null;
    }
}
