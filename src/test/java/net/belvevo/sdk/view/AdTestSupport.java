/*
 * Helpers for ad listener tests: await polls a condition while draining the Robolectric main
 * looper, loadedHtml reads the HTML a WebView was last given, and two recording listeners log a
 * fixed event name, plus any exception, into their own Events log. Tests then query that log by
 * name count or by index.
 */
package net.belvevo.sdk.view;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.belvevo.sdk.listener.AdListener;
import net.belvevo.sdk.listener.InterstitialListener;

/** Waiting on the SDK's threads, and listeners that record what they hear. */
class AdTestSupport {
    /**
     * Idles the main looper before each check so callbacks posted from background threads have
     * run. After 10 seconds it fails the test. The check comes before the deadline test, so a
     * condition met on the last pass still succeeds.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // A short pause gives the background threads time between polls.
            Thread.sleep(10);
        }
    }

    static String loadedHtml(WebView view) {
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    static class Events {
        /**
         * Synchronized because callbacks may arrive off the test thread. names gets every event
         * but errors only those with an exception, so their indexes can differ: receive then
         * showFailure gives two names but one error.
         */
        final List<String> names = Collections.synchronizedList(new ArrayList<String>());
        final List<Exception> errors = Collections.synchronizedList(new ArrayList<Exception>());

        void add(String name, Exception e) {
            names.add(name);
            if (e != null) {
                errors.add(e);
            }
        }

        int count(String name) {
            // Copies first because iterating a synchronized list is not locked by the list itself,
            // and the copy is a consistent snapshot.
            return Collections.frequency(new ArrayList<>(names), name);
        }
    }

    static class RecordingBannerListener extends AdListener {
        final Events events = new Events();

        @Override public void onReceiveAd(AdBannerView banner) { events.add("receive", null); }
        @Override public void onFailure(AdBannerView banner, Exception e) { events.add("failure", e); }
        @Override public void onTapAd(AdBannerView banner) { events.add("tap", null); }
        @Override public void onBackApplication(AdBannerView banner) { events.add("back", null); }
    }

    static class RecordingInterstitialListener extends InterstitialListener {
        final Events events = new Events();

        @Override public void onLoadFailure(Exception e) { events.add("loadFailure", e); }
        @Override public void onReceiveAd() { events.add("receive", null); }
        @Override public void onShowAd() { events.add("show", null); }
        @Override public void onShowFailure(Exception e) { events.add("showFailure", e); }
        @Override public void onCloseAd() { events.add("close", null); }
        @Override public void onCancelDisplayRate() { events.add("cancelRate", null); }
        @Override public void onTapAd() { events.add("tap", null); }
    }
}
