/*
 * Checks the activity's ad rectangle through the a_2 view inside it. Each test builds the activity
 * with Robolectric, pulls that view out of the rectangle's layout, and reads the state, loadCount
 * and settings it records. These change as the activity starts, pauses, resumes and stops, or as
 * failure codes arrive. Other tests render the window to sample a pixel, and check the ID
 * checker's clipboard text and toast.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.socdm.d.adgeneration.a_2;
import com.socdm.d.adgeneration.b_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

/**
 * Native graphics mode makes drawing produce real pixels, which the pixel check needs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppActivityTest {

    private static a_2 adgView(AppActivity activity) {
        AdgRectangleView rectangle = activity.findViewById(R.id.adg_rectangle);
        // Depends on the layout: child 1 of the rectangle must be a LinearLayout whose first child
        // is the ad view, or the casts fail.
        return (a_2) ((LinearLayout) rectangle.getChildAt(1)).getChildAt(0);
    }

    @Test
    public void startShowsTheStartedAdInTheRectangleAndSavesTheWindow() throws Exception {
        // visible() gets the decor view laid out with a real size, which createBitmap below needs.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().visible().get();
        a_2 adg = adgView(activity);
        // "started" and a raised loadCount come only from f(), so setup must have called it.
        assertEquals("started", adg.state);
        assertEquals("10001", adg.locationId);
        assertEquals(a_2.d.RECT, adg.frameSize);

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/app-window.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        int[] location = new int[2];
        adg.getLocationInWindow(location);
        // Samples 5 px inside the view's top-left corner, so it hits the blue background a_2 sets
        // rather than its centred white text.
        int pixel = bitmap.getPixel(location[0] + 5, location[1] + 5);
        assertEquals(Color.rgb(0, 90, 200), pixel);
    }

    @Test
    public void idCheckerCopiesTheTextAndEveryIdString() throws Exception {
        Field activityField = IDChecker.class.getDeclaredField("_mActivity");
        activityField.setAccessible(true);
        // The singleton outlives each test, so its activity is cleared by reflection to reach the
        // not-set-up path whatever ran earlier.
        activityField.set(IDChecker.getInstance(), null);
        try {
            IDChecker.execute("before");
            fail("execute before setup must throw");
        } catch (RuntimeException expected) {
            assertEquals("Need IDChecker.getInstance().setup", expected.getMessage());
        }

        // Building the activity sets the checker up again, as the successful execute below shows.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        IDChecker.execute("ids:\n");
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The text passed to execute comes first, then an [adg] section with the location id and a
        // [version] section, each ended by a blank line.
        assertEquals("ids:\n[adg]\n10001\n\n[version]\n1.0\n\n", copied);
        assertEquals("hey", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyNonFatalFailureCodesReload() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        AdgRectangleView rectangle = activity.findViewById(R.id.adg_rectangle);
        a_2 adg = adgView(activity);
        AdgRectangleView.AdgListener listener = rectangle.new AdgListener();
        int loads = adg.loadCount;
        listener.a(b_2.a_2.EXCEED_LIMIT);
        listener.a(b_2.a_2.NEED_CONNECTION);
        listener.a(b_2.a_2.NO_AD);
        // EXCEED_LIMIT, NEED_CONNECTION and NO_AD must leave loadCount alone; only
        // COMMUNICATION_ERROR raises it, by exactly one.
        assertEquals(loads, adg.loadCount);
        listener.a(b_2.a_2.COMMUNICATION_ERROR);
        assertEquals(loads + 1, adg.loadCount);
    }

    @Test
    public void lifecycleReachesTheAdView() {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        a_2 adg = adgView(controller.get());
        controller.pause();
        assertEquals("paused", adg.state);
        int loads = adg.loadCount;
        controller.resume();
        assertEquals("started", adg.state);
        // Resuming reloads, so loadCount rises by one.
        assertEquals(loads + 1, adg.loadCount);
        controller.pause().stop().destroy();
        // The stopped state survives destroy, and the destroyed activity still holds the same view
        // instance.
        assertEquals("stopped", adg.state);
        assertSame(adg, adgView(controller.get()));
    }
}
