/*
 * Drives interstitial ads end to end against a local AdServer. Each test points the SDK at the
 * server and registers frame i1 with display rate 1.0, refresh off and one ad. Tests then check
 * the show-failure message for each state, the recording listener's event counts, the HTML placed
 * in the shown WebView, and the pings the server records. The shown view is found by scanning the
 * window list.
 */
package net.belvevo.sdk.view;

import static net.belvevo.sdk.view.AdTestSupport.await;
import static net.belvevo.sdk.view.AdTestSupport.loadedHtml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;

import java.util.List;

import net.jalnelin.exception.NoAdException;
import net.jalnelin.exception.ShowException;
import net.jalnelin.internal.interstitial.InterstitialView;
import net.jalnelin.internal.net.params.ConfigUrlBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    private AdServer server;
    private Activity activity;
    private final AdTestSupport.RecordingInterstitialListener listener = new AdTestSupport.RecordingInterstitialListener();

    @Before
    public void setUp() throws Exception {
        server = new AdServer();
        // Sends config and ad requests to this server's free port.
        System.setProperty(ConfigUrlBuilder.SERVER_PROPERTY, server.baseUrl());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A refresh of 0 makes the server send refresh as disabled.
        server.addFrame("i1", 320, 480, 1.0, 0);
        server.addAds("i1", "<a href='http://example.com/'>ad</a>");
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Scans every window view for the interstitial. Null means none is attached, which the close
     * check relies on.
     */
    private static InterstitialView shownView() {
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view instanceof InterstitialView) {
                return (InterstitialView) view;
            }
        }
        return null;
    }

    private String lastShowFailure() {
        List<Exception> errors = listener.events.errors;
        // Returns the message of the newest recorded exception, and throws if none has been
        // recorded yet.
        return errors.get(errors.size() - 1).getMessage();
    }

    @Test
    public void fullscreenLoadsShowsTapsClosesAndLoadsAgain() throws Exception {
        FullscreenInterstitial ad = new FullscreenInterstitial(activity, "i1", listener);
        ad.show();
        assertEquals("The ad is not loaded. Please load again.", lastShowFailure());
        ad.load();
        // Spins until the load has posted work to the main looper, then runs just that one task.
        // This leaves the ad mid-load rather than received when show is called.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).runOneTask();
        ad.show();
        assertEquals("The ad is loading.", lastShowFailure());
        await(() -> listener.events.count("receive") == 1);

        ad.show();
        assertEquals(1, listener.events.count("show"));
        InterstitialView view = shownView();
        WebView web = (WebView) view.getChildAt(0);
        assertEquals("<a href='http://example.com/'>ad</a>", loadedHtml(web));
        // The server numbers ads per frame starting at 1, so the first ad served for i1 pings with
        // ad=1.
        await(() -> server.impressions().contains("frameid=i1&ad=1"));
        ad.show();
        assertEquals("The ad is showing now.", lastShowFailure());
        ad.load();
        // Loading while the ad is shown records a ShowException, so its type is checked instead of
        // a message.
        assertTrue(listener.events.errors.get(listener.events.errors.size() - 1) instanceof ShowException);

        // Calling the WebView client directly simulates clicks: an ordinary link counts as a tap,
        // and the close scheme closes the ad.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.com/");
        assertEquals(1, listener.events.count("tap"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "zucksadclose://close");
        assertEquals(1, listener.events.count("close"));
        // Runs any posted work before checking that the view has left the window list.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shownView());

        ad.load();
        // The second request is numbered ad=2, but with one HTML for the frame it serves the same
        // markup, since (2-1) % 1 is 0.
        await(() -> listener.events.count("receive") == 2);
        ad.show();
        assertEquals(2, listener.events.count("show"));
    }

    @Test
    public void destroyedViewLoadsAgainAsItsMessageSays() throws Exception {
        InterstitialView view = new InterstitialView(activity, "i1", listener);
        view.load();
        await(() -> listener.events.count("receive") == 1);
        view.destroy();
        view.show();
        assertEquals("The ad is destroyed. Please load again.", lastShowFailure());
        view.load();
        await(() -> listener.events.count("receive") == 2);
    }

    @Test
    public void noAdFailsWithNoAdExceptionAndPingsTheFailureUrl() throws Exception {
        server.addFrame("empty", 320, 480, 1.0, 0);
        InterstitialAd ad = new InterstitialAd(activity, "empty", listener);
        ad.load();
        await(() -> listener.events.count("loadFailure") == 1);
        assertTrue(listener.events.errors.get(0) instanceof NoAdException);
        // The frame has no ads, so the server answers 204; the expected ping carries the config's
        // failureUrl query.
        await(() -> server.impressions().contains("frameid=empty&kind=failure"));
        ad.show();
        // Index 1 works for both lists because both events carry exceptions: loadFailure is entry
        // 0 in names and errors alike.
        assertEquals("showFailure", listener.events.names.get(1));
        assertTrue(listener.events.errors.get(1) instanceof NoAdException);
    }

    @Test
    public void interstitialAdShowsAndAZeroRateCancelsTheDisplay() throws Exception {
        InterstitialAd ad = new InterstitialAd(activity, "i1", listener);
        ad.load();
        await(() -> listener.events.count("receive") == 1);
        ad.show();
        assertEquals(1, listener.events.count("show"));
        assertTrue(shownView() != null);

        // With display rate 0.0 the ad still loads, but showing it only records cancelRate, so the
        // show count stays at 1.
        server.addFrame("never", 320, 480, 0.0, 0);
        server.addAds("never", "<p>never</p>");
        InterstitialAd never = new InterstitialAd(activity, "never", listener);
        never.load();
        await(() -> listener.events.count("receive") == 2);
        never.show();
        assertEquals(1, listener.events.count("cancelRate"));
        assertEquals(1, listener.events.count("show"));
    }
}
