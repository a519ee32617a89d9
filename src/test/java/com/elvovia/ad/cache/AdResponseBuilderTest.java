package com.elvovia.ad.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.elvovia.ad.AdType;
import com.elvovia.ad.core.model.html.HtmlAsset;
import com.elvovia.ad.layout.AnimatedImageSettings;
import com.elvovia.ad.layout.LayoutItem;
import com.elvovia.ad.layout.LayoutObject;
import com.elvovia.ad.layout.LayoutSettings;
import com.elvovia.ad.layout.ProgressBarSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdResponseBuilderTest {
    /**
     * Every key in this test shares the prefix that the name list later removes.
     */
    private static CacheKey k(String name) {
        return CacheKey.ofPrimary("http://cdn/" + name);
    }

    private static AdData.Config.ElementObject element(String name) {
        AdData.Config.ElementObject element = new AdData.Config.ElementObject();
        element.key = k(name);
        return element;
    }

    private static AdData.Config.ImageLayout image(String name) {
        AdData.Config.ImageLayout image = new AdData.Config.ImageLayout();
        image.element = element(name);
        return image;
    }

    private static AdData.Config.ButtonLayout button(String name) {
        AdData.Config.ButtonLayout button = new AdData.Config.ButtonLayout();
        button.element = element(name);
        return button;
    }

    private static AdData.Config.ElementLayoutPair pair(String first, String second) {
        AdData.Config.ElementLayoutPair pair = new AdData.Config.ElementLayoutPair();
        pair.first = element(first);
        pair.second = element(second);
        return pair;
    }

    /**
     * Puts each object in a 10 by 10 item inside a 100 by 100 layout; the geometry is fixed
     * because only the objects' keys are read.
     */
    private static LayoutSettings layout(LayoutObject... objects) {
        List<LayoutItem> items = new ArrayList<>();
        for (LayoutObject object : objects) {
            items.add(new LayoutItem(object, 0, 0, 10, 10, 0, null));
        }
        return new LayoutSettings(100, 100, items, Collections.emptyList());
    }

    @Test
    public void buildCarriesTheValuesAndCollectsAssetsInOrder() {
        AdResponseBuilder builder = new AdResponseBuilder();
        builder.mediaInfo = new AdKey("ad", 3, "movie");
        builder.adType = AdType.MOVIE;
        builder.size = new AdSize(320, 180);
        // playerType is left unset, so the built ad shows the default.
        builder.playbackWindow = new PlaybackWindow(4096);
        builder.title = "Title";
        builder.videoKey = k("video");
        builder.imageKey = k("image");
        builder.endCardKey = k("endcard");

        AdData.Scene scene = new AdData.Scene();
        scene.mediaSettings = new AdData.Scene.MediaSettings();
        scene.mediaSettings.mediaKeys.add(k("scene-media"));
        scene.fade = new AdData.Scene.FadeEffect();
        scene.fade.fadeKeys.add(k("scene-fade"));
        scene.transition = new AdData.Scene.Transition();
        scene.transition.transitionScene = new AdData.Scene.SceneRef();
        scene.transition.transitionScene.keys.add(k("scene-ref"));
        scene.postMovie = new AdData.Scene.PostMovie();
        scene.postMovie.postMovieTrack = new HtmlAsset(Arrays.asList(k("end-html")));
        scene.layoutSettings = layout(
                LayoutObject.ofImage(k("item-image")),
                LayoutObject.ofHtml(new HtmlAsset(Arrays.asList(k("item-html")))),
                LayoutObject.ofAnimatedImage(new AnimatedImageSettings(true, Arrays.asList(k("frame-1"), k("frame-2")), 100)),
                LayoutObject.ofProgressBar(new ProgressBarSettings(k("bar-filled"), k("bar-empty"))));

        AdData.Layout l = new AdData.Layout();
        l.mid = new AdData.Config.MidConfig();
        l.mid.landscape = new AdData.Config.LandscapeConfig();
        l.mid.landscape.image = image("mid-l-image");
        l.mid.landscape.layoutPair = pair("mid-l-first", "mid-l-second");
        l.mid.portrait = new AdData.Config.PortraitConfig();
        l.mid.portrait.button = button("mid-p-button");
        l.mid.portrait.imageKey = k("mid-p-imagekey");
        l.mid.portrait.layoutSettings = layout(LayoutObject.ofImage(k("mid-p-layout")));
        l.post = new AdData.Config.PostConfig();
        l.post.inline = new AdData.Config.InlineConfig();
        l.post.inline.imageKey = k("inline-imagekey");
        AdData.Config.ButtonConfig cta = new AdData.Config.ButtonConfig();
        cta.position = element("inline-cta");
        l.post.inline.elements.add(cta);
        l.post.fullScreen = new AdData.Config.FullScreenConfig();
        l.post.fullScreen.image = image("full-image");
        l.post.fullScreen.audioKey = k("full-audiokey");
        l.post.fullScreen.layoutSettings = layout(LayoutObject.ofImage(k("full-layout")));
        l.post.fullScreen.playerLayout = layout(LayoutObject.ofImage(k("full-player")));
        scene.layout = l;
        builder.sceneList.add(scene);

        AdData ad = builder.build();
        assertEquals(new AdKey("ad", 3, "movie"), ad.adKey);
        assertSame(builder.size, ad.adSize);
        assertEquals("Title", ad.title);
        assertSame(builder.videoKey, ad.videoKey);
        // With no player type given, the ad is a full-cache player and therefore not a
        // partial-cache movie.
        assertEquals(PlayerType.FULL_CACHE_PLAYER, ad.playerType);
        assertEquals(4096, ad.playbackWindow.minBytes);
        assertTrue(!ad.isPartialCacheMovie());

        List<String> names = new ArrayList<>();
        // eventTypes holds CacheKeys; stripping the shared prefix turns them back into the names
        // they were created with.
        for (CacheKey key : ad.eventTypes) {
            names.add(key.primary.substring("http://cdn/".length()));
        }
        // The expected order is: the builder's own video, image and end-card keys; then the
        // scene's media, fade, transition and post-movie keys; then the mid landscape, mid
        // portrait, inline and full-screen config keys; then every key from the scene's layout
        // items, with an animated image giving its frames in order; and last the nested layout
        // settings of mid portrait and full screen, ending with the full-screen player layout. No
        // icon key was set, and none appears.
        assertEquals(Arrays.asList("video", "image", "endcard",
                "scene-media", "scene-fade", "scene-ref", "end-html",
                "mid-l-image", "mid-l-first", "mid-l-second",
                "mid-p-button", "mid-p-imagekey",
                "inline-imagekey", "inline-cta",
                "full-image", "full-audiokey",
                "item-image", "item-html", "frame-1", "frame-2", "bar-filled", "bar-empty",
                "mid-p-layout", "full-layout", "full-player"), names);
    }
}
