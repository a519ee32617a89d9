/*
 * Robolectric tests of the banner view against a local ad server, whose URL is set through a
 * system property before each test. A banner is placed in a FrameLayout that becomes the activity
 * content, then loaded. It is checked through listener events, its two child WebViews, and the ad,
 * impression and config requests the server records. idleFor advances main-looper time to drive
 * the refresh timers, while await waits for work done off the main thread. The tests cover ad
 * rotation and pausing, reporting a tap and the return after it, the exception for each failure,
 * and the mediated mode.
 */
package net.belvevo.sdk.view;

import static net.belvevo.sdk.view.AdTestSupport.await;
import static net.belvevo.sdk.view.AdTestSupport.loadedHtml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.Map;

import net.jalnelin.exception.DisplaySizeTooSmallException;
import net.jalnelin.exception.FrameIdNotFoundException;
import net.jalnelin.exception.HttpStatusException;
import net.jalnelin.exception.LoadException;
import net.jalnelin.exception.NetworkNotFoundException;
import net.jalnelin.exception.ParentNotFoundException;
import net.jalnelin.internal.mediation.AdType;
import net.jalnelin.internal.net.params.ConfigUrlBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AdBannerViewTest {
    private AdServer server;
    private Activity activity;
    private final AdTestSupport.RecordingBannerListener listener = new AdTestSupport.RecordingBannerListener();

    @Before
    public void setUp() throws Exception {
        server = new AdServer();
        // This must be set before any banner is created, so that its requests go to the local
        // server.
        System.setProperty(ConfigUrlBuilder.SERVER_PROPERTY, server.baseUrl());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Placement gives the banner a parent inside the activity; a banner built without one fails
     * with ParentNotFoundException in the failure test.
     */
    private AdBannerView placedBanner(String frameId) {
        AdBannerView banner = new AdBannerView(activity, frameId, listener);
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        parent.addView(banner);
        return banner;
    }

    /**
     * Advances the main looper's clock by the given time, running any delayed tasks that fall due
     * within it, such as refresh timers.
     */
    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void loadShowsRefreshesAndPausesWithVisibility() throws Exception {
        // The last argument, 30000, matches the idle time after which the two ads swap below.
        server.addFrame("f1", 320, 50, 1.0, 30000);
        server.addAds("f1", "<p>one</p>", "<p>two</p>");
        AdBannerView banner = placedBanner("f1");
        banner.load();
        // Two ads arrive together: the first shows in child 0 and the second waits, hidden, in
        // child 1.
        await(() -> listener.events.count("receive") == 2);
        WebView primary = (WebView) banner.getChildAt(0);
        WebView secondary = (WebView) banner.getChildAt(1);
        assertEquals("<p>one</p>", loadedHtml(primary));
        assertEquals(View.VISIBLE, primary.getVisibility());
        assertEquals("<p>two</p>", loadedHtml(secondary));
        assertEquals(View.GONE, secondary.getVisibility());
        assertEquals(320, banner.getWidthInDp());
        assertEquals(50, banner.getHeightInDp());
        await(() -> server.impressions().contains("frameid=f1&ad=1"));

        // After 30 s the children swap and the second ad's impression is sent. A third receive
        // then reloads the now hidden primary, here with "<p>one</p>" again.
        idleFor(30000);
        assertEquals(View.GONE, primary.getVisibility());
        assertEquals(View.VISIBLE, secondary.getVisibility());
        await(() -> server.impressions().contains("frameid=f1&ad=2"));
        await(() -> listener.events.count("receive") == 3);
        assertEquals("<p>one</p>", loadedHtml(primary));

        // While the banner is hidden, no refresh request is made even across 60 s. The sleep gives
        // any stray off-thread request time to arrive before the count of 3 is checked. Showing
        // the banner again must bring one more request and receive.
        banner.setVisibility(View.GONE);
        idleFor(60000);
        Thread.sleep(200);
        assertEquals(3, server.adRequests().size());

        banner.setVisibility(View.VISIBLE);
        await(() -> server.adRequests().size() == 4 && listener.events.count("receive") == 4);
    }

    @Test
    public void tapThenReturnReportsBackApplication() throws Exception {
        server.addFrame("f1", 320, 50, 1.0, 0);
        server.addAds("f1", "<a href='http://example.com/'>ad</a>");
        AdBannerView banner = placedBanner("f1");
        banner.load();
        await(() -> listener.events.count("receive") == 1);
        WebView primary = (WebView) banner.getChildAt(0);
        // The WebView client must consume the link and report a tap. The first window hide and
        // show after the tap report one "back", and a later pair reports none.
        assertTrue(shadowOf(primary).getWebViewClient().shouldOverrideUrlLoading(primary, "http://example.com/"));
        assertEquals(1, listener.events.count("tap"));
        banner.dispatchWindowVisibilityChanged(View.GONE);
        banner.dispatchWindowVisibilityChanged(View.VISIBLE);
        assertEquals(1, listener.events.count("back"));
        banner.dispatchWindowVisibilityChanged(View.GONE);
        banner.dispatchWindowVisibilityChanged(View.VISIBLE);
        assertEquals(1, listener.events.count("back"));
    }

    @Test
    public void failuresAreReportedWithTheirExceptions() throws Exception {
        // A 2000 dp-wide frame must fail with DisplaySizeTooSmallException, while f1 serves the
        // later cases.
        server.addFrame("wide", 2000, 50, 1.0, 0);
        server.addAds("wide", "<p>wide</p>");
        server.addFrame("f1", 320, 50, 1.0, 0);
        server.addAds("f1", "<p>one</p>");

        // An empty frame id fails at once, inside load, so no await is needed; the other cases
        // fail only after a round trip.
        placedBanner("").load();
        assertTrue(listener.events.errors.get(0) instanceof FrameIdNotFoundException);

        placedBanner("wide").load();
        await(() -> listener.events.errors.size() == 2);
        assertTrue(listener.events.errors.get(1) instanceof DisplaySizeTooSmallException);

        new AdBannerView(activity, "f1", listener).load();
        await(() -> listener.events.errors.size() == 3);
        assertTrue(listener.events.errors.get(2) instanceof ParentNotFoundException);

        // An unknown frame must surface as a LoadException caused by an HttpStatusException whose
        // status is 404.
        placedBanner("unknown").load();
        await(() -> listener.events.errors.size() == 4);
        assertTrue(listener.events.errors.get(3) instanceof LoadException);
        assertEquals(404, ((HttpStatusException) listener.events.errors.get(3).getCause()).statusCode);

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the load fails inside load itself with NetworkNotFoundException;
        // no case in this test delivers an ad.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        placedBanner("f1").load();
        assertTrue(listener.events.errors.get(4) instanceof NetworkNotFoundException);
        assertEquals(0, listener.events.count("receive"));
    }

    @Test
    public void mediatedBannerSendsItsValuesAndShowsOnlyTheFirstAd() throws Exception {
        server.addFrame("m1", 320, 50, 1.0, 30000);
        server.addAds("m1", "<p>one</p>", "<p>two</p>");
        AdBannerView banner = placedBanner("m1");
        // The mediation values must reach the ad request: pt is "1" for ADMOB, and the two version
        // strings go in as pver and bver.
        banner.setMediation(AdType.ADMOB, "9.1", "2.0");
        banner.dispatchWindowVisibilityChanged(View.VISIBLE);
        banner.load();
        await(() -> listener.events.count("receive") == 1);
        Map<String, String> request = server.adRequests().get(0);
        assertEquals("1", request.get("pt"));
        assertEquals("9.1", request.get("pver"));
        assertEquals("2.0", request.get("bver"));
        await(() -> server.impressions().contains("frameid=m1&ad=1"));
        // Even with a 30000 ms refresh configured and a minute idled, the mediated banner makes
        // only one request and keeps its first ad showing.
        idleFor(60000);
        Thread.sleep(200);
        assertEquals(1, server.adRequests().size());
        assertEquals(View.VISIBLE, banner.getChildAt(0).getVisibility());
    }

    @Test
    public void mediatedEmptyAdHidesAndPingsTheConfigImpression() throws Exception {
        // Frame m2 has no ads, so the mediated load must report a LoadException, hide the WebView
        // and still ping the frame's config impression.
        server.addFrame("m2", 320, 50, 1.0, 0);
        AdBannerView banner = placedBanner("m2");
        banner.setMediation(AdType.MOPUB, null, null);
        banner.load();
        await(() -> server.impressions().contains("frameid=m2&kind=frame"));
        assertTrue(listener.events.errors.get(0) instanceof LoadException);
        assertEquals(View.GONE, banner.getChildAt(0).getVisibility());
        assertEquals(0, listener.events.count("receive"));
    }
}
