/*
 * Drives a ResizableTextureView under Robolectric, adding its texture views to a plain FrameLayout
 * and recording surface callbacks in a list and errors in an Engine.ErrorsHolder. Tests call the
 * views' SurfaceTextureListener directly to simulate the surface lifecycle. They then advance the
 * paused main looper so that deferred removal from the parent can run. The checks cover one
 * texture view at a time, swapped or detached views leaving their parent on schedule, and
 * screenshots needing a laid-out view.
 */
package com.elvovia.ad.a.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.elvovia.ad.core.ErrorCode;
import com.elvovia.ad.testing.Engine;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResizableTextureViewTest {
    /**
     * Holds Surface objects and "detached <flag>" strings in arrival order, so tests can check
     * both the kind and the sequence of callbacks.
     */
    private final List<Object> events = Collections.synchronizedList(new ArrayList<Object>());
    private final FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
    private final Engine.ErrorsHolder errors = new Engine.ErrorsHolder();
    private final ResizableTextureView video = new ResizableTextureView(RuntimeEnvironment.getApplication(),
            new ResizableTextureView.SurfaceListener() {
                @Override public void onSurfaceReady(Surface surface) { events.add(surface); }
                @Override public void onDetached(boolean detached) { events.add("detached " + detached); }
            }, errors.listener);

    /**
     * Creates the view and attaches it, because removal is observed through getParent() and a
     * screenshot needs a parent to lay the view out.
     */
    private TextureView placed() {
        TextureView view = (TextureView) video.createTextureView();
        parent.addView(view);
        return view;
    }

    /**
     * Runs main-looper tasks that fall due within the given time; idle(0) runs only tasks already
     * due, which is how tests flush a removal that was posted.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void oneTextureViewWhoseSurfaceReachesTheListener() {
        TextureView view = placed();
        // A second call while a texture view exists yields null rather than a new view.
        assertNull(video.createTextureView());
        // Calls the listener by hand; the 320 by 180 size is arbitrary.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(1), 320, 180);
        assertTrue(video.hasSurface());
        assertTrue(events.get(0) instanceof Surface);

        // Returning true tells TextureView that the listener handles the destruction; the view
        // reports "detached true" and drops both its surface and its view at once.
        assertTrue(view.getSurfaceTextureListener().onSurfaceTextureDestroyed(new SurfaceTexture(1)));
        assertEquals("detached true", events.get(1));
        assertFalse(video.hasSurface());
        assertFalse(video.hasTextureView());
        // Removal from the parent is posted rather than done at once, so the view stays attached
        // until the looper runs.
        idle(0);
        assertNull(view.getParent());
        // Once the old view is gone, a fresh one can be created again.
        assertNotNull(video.createTextureView());
        assertTrue(errors.messages.isEmpty());
    }

    @Test
    public void swappedAndDetachedViewsLeaveTheirParents() {
        TextureView first = placed();
        video.swapTextures();
        TextureView second = placed();
        video.swapTextures();
        assertSame(parent, second.getParent());
        // Removal of the first view is delayed by 600 ms: it is still attached at 599 ms, and at
        // 600 ms it is gone with its listener cleared.
        idle(599);
        assertSame(parent, first.getParent());
        idle(1);
        assertNull(first.getParent());
        assertNull(first.getSurfaceTextureListener());

        // Detaching the current view posts its removal with no delay.
        video.detachOldTexture();
        idle(0);
        assertNull(second.getParent());
    }

    @Test
    public void screenshotNeedsALaidOutTextureView() {
        // With no texture view at all, the screenshot result carries the no-texture-view error
        // code.
        assertEquals(ErrorCode.RESIZABLE_AD_VIDEO_VIEW_TAKE_SCREENSHOT_FAILED_NO_TEXTURE_VIEW, video.takeScreenshot().error.code);
        TextureView view = placed();
        // An attached but unmeasured view counts as unavailable and still fails the screenshot
        // with the same code.
        assertTrue(video.isUnavailable());
        assertEquals(ErrorCode.RESIZABLE_AD_VIDEO_VIEW_TAKE_SCREENSHOT_FAILED_NO_TEXTURE_VIEW, video.takeScreenshot().error.code);
        parent.measure(View.MeasureSpec.makeMeasureSpec(64, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(36, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 64, 36);
        // After a 64 by 36 layout the screenshot bitmap has the view's 64-pixel width, and taking
        // it leaves the view where it is.
        assertFalse(video.isUnavailable());
        assertEquals(64, video.takeScreenshot().value.getWidth());
        assertSame(parent, view.getParent());
    }
}
