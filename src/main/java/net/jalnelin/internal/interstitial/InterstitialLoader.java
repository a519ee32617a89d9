/*
 * Fetches an interstitial ad in two HTTP steps on a background thread and reports the result on
 * the main thread. The constructor starts a "connection" HandlerThread. load() posts one task to
 * it that downloads and parses the config JSON, then the ads JSON. That task posts a single
 * listener callback back through the main-looper handler: config failure, ad failure carrying the
 * config, or success. sendImpression reuses the same worker for pings whose outcome is only
 * logged, and release() clears both handlers and stops the worker thread.
 */
package net.jalnelin.internal.interstitial;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.IOException;
import java.net.URL;

import net.jalnelin.exception.HttpStatusException;
import net.jalnelin.internal.entity.AdConfig;
import net.jalnelin.internal.entity.AdResponse;
import net.belvevo.sdk.log.Logger;
import net.belvevo.sdk.net.HttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AdFullscreenInterstitial広告取得クラス.
 */
public class InterstitialLoader {

    private static final Logger log = new Logger(InterstitialLoader.class);
    private final URL configUrl;
    private final URL adsUrl;
    private final LoadListener listener;
    private final HandlerThread handlerThread;
    private final Handler workerHandler;
    private final Handler mainHandler;

    public InterstitialLoader(final URL configUrl, final URL adsUrl, final LoadListener listener) {
        this.configUrl = configUrl;
        this.adsUrl = adsUrl;
        this.listener = listener;
        // Every network call of this loader runs in order on this one thread, so a load and later
        // impression pings never overlap.
        handlerThread = new HandlerThread("connection");
        handlerThread.start();
        workerHandler = new Handler(handlerThread.getLooper());
        // All listener calls are posted through this handler, so the listener always runs on the
        // UI thread.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public void load() {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                final AdConfig config;
                try {
                    // A config failure returns from the task before the ads URL is requested at
                    // all.
                    config = fetchConfig();
                    log.debug("Load AdFullscreenInterstitial config. URL=" + configUrl.toString());
                } catch (IOException | JSONException | HttpStatusException e) {
                    log.debug("Load failure of the AdFullscreenInterstitial config. URL=" + configUrl.toString(), e);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onConfigLoadFailure(e);
                        }
                    });
                    return;
                }

                final AdResponse ads;
                try {
                    ads = fetchAds();
                    log.debug("Load ads. URL=" + adsUrl.toString());
                } catch (IOException | JSONException | HttpStatusException e) {
                    log.debug("Load failure of the AdFullscreenInterstitial ads. URL=" + adsUrl.toString(), e);
                    // 広告情報を取得できない場合も設定情報は渡す
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The config that did parse is still delivered, paired with
                            // AdResponse.empty(), so the receiver can read values such as its
                            // failure URL.
                            listener.onAdLoadFailure(new LoadedAd(config, AdResponse.empty()), e);
                        }
                    });
                    return;
                }

                // Reached only when both fetches parsed; config and ads arrive together in one
                // LoadedAd.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLoadSuccess(new LoadedAd(config, ads));
                    }
                });
            }
        });
    }

    /**
     * Each fetch parses the whole response body as one JSON object, so a body that is not a JSON
     * object ends in JSONException.
     */
    private AdConfig fetchConfig() throws IOException, JSONException {
        return new AdConfig(new JSONObject(HttpClient.fetchString(configUrl)));
    }

    private AdResponse fetchAds() throws IOException, JSONException {
        return new AdResponse(new JSONObject(HttpClient.fetchString(adsUrl)));
    }

    /**
     * A null URL is logged and dropped; ping failures are only logged, so callers get no result
     * either way.
     */
    public void sendImpression(final URL url) {
        if (url == null) {
            log.debug("URL is null");
            return;
        }
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpClient.ping(url);
                    log.debug("Send AdFullscreenInterstitial impression. URL=" + url);
                } catch (IOException | HttpStatusException e) {
                    log.debug("It failed to send impressions. URL=" + url, e);
                }
            }
        });
    }

    void release() {
        // Clearing the main handler drops listener callbacks that were queued but not yet
        // delivered.
        mainHandler.removeCallbacksAndMessages(null);
        workerHandler.removeCallbacksAndMessages(null);
        // Stops the worker looper after its queue was emptied; a task already running still
        // finishes its HTTP call.
        handlerThread.quit();
    }

    /**
     * Each task posted by load() ends in exactly one of these three, called on the main thread.
     */
    public interface LoadListener {
        /**
         * 設定情報読み込み失敗通知
         *
         * @param e エラー
         */
        void onConfigLoadFailure(Exception e);

        /**
         * 広告読み込み成功通知
         *
         * @param loadedAd ロードした広告
         */
        void onLoadSuccess(LoadedAd loadedAd);

        /**
         * 広告読み込み失敗通知
         *
         * @param loadedAd ロードした広告
         * @param e        エラー
         */
        void onAdLoadFailure(LoadedAd loadedAd, Exception e);
    }

    /**
     * Pairs a parsed config with its ad response; after an ads failure the response is
     * AdResponse.empty().
     */
    public static class LoadedAd {
        private final AdConfig config;
        private final AdResponse ads;

        LoadedAd(AdConfig config, AdResponse ads) {
            this.config = config;
            this.ads = ads;
        }

        public AdConfig getConfig() {
            return config;
        }

        public AdResponse getAds() {
            return ads;
        }
    }
}
