/*
 * Full-screen interstitial view driven by a state machine of INIT, LOADING, LOADED, SHOW, FAILURE
 * and DESTROY. load() checks the frame ID and network, then fetches an advertising ID. Its
 * callback builds the config and ads URLs, a new InterstitialLoader and AdWebView, and enters
 * LOADING. LoadCallback receives the loader's result on the main thread, applies the ad to the web
 * view or records the failure, and forwards the event to the AdEventListener. show() succeeds only
 * from LOADED after a display-rate draw: it adds the view to the WindowManager, locks portrait and
 * pings the impression URL, while close() and destroy() undo this.
 */
package net.jalnelin.internal.interstitial;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import net.jalnelin.exception.FrameIdNotFoundException;
import net.jalnelin.exception.HttpStatusException;
import net.jalnelin.exception.LoadException;
import net.jalnelin.exception.NetworkNotFoundException;
import net.jalnelin.exception.NoAdException;
import net.jalnelin.exception.ShowException;
import net.jalnelin.internal.entity.ViewSize;
import net.jalnelin.internal.mediation.AdType;
import net.jalnelin.internal.model.AdvertisingId;
import net.jalnelin.internal.net.params.ConfigUrlBuilder;
import net.belvevo.sdk.device.AdvertisingIdProvider;
import net.belvevo.sdk.device.NetworkUtils;
import net.belvevo.sdk.listener.AdEventListener;
import net.belvevo.sdk.log.Logger;
import net.belvevo.sdk.net.params.AdUrlBuilder;

import org.json.JSONException;

/**
 * AdFullscreenInterstitial広告表示クラス.
 */
@SuppressLint("ViewConstructor")
public class InterstitialView extends RelativeLayout {

    private static final Logger log = new Logger(InterstitialView.class);
    private final String frameId;
    private AdvertisingId advertisingId;
    /**
     * setAdParams turns null into these defaults, so the URL builder never gets null for the type
     * or either extra parameter.
     */
    private AdType adType = AdType.OTHER;
    private AdEventListener listener;
    /**
     * Replaced on each startLoad; released and nulled by destroy().
     */
    private InterstitialLoader loader;
    private String extraParam1 = "";
    private String extraParam2 = "";

    /**
     * Config probability of showing the ad; stays 1.0 until a successful load replaces it.
     */
    private double displayRate;
    private AdvertisingIdProvider advertisingIdProvider;
    /**
     * Set by applyAd to the ad's impression URL, or by applyFailedAd to the config's failure URL.
     */
    private URL impressionUrl;

    /**
     * Current ViewState, changed only through the setState methods below.
     */
    private ViewState state;
    /**
     * Error saved by LoadCallback and handed to onShowFailure when show() is called in FAILURE.
     */
    private Exception causeException;
    private AdWebView webView;
    /**
     * Orientation the activity requested before show() locked portrait; put back when the view
     * leaves the window.
     */
    private int savedOrientation;

    /**
     * コンストラクタ.
     *
     * @param context  コンテキスト
     * @param frameId  フレームID
     * @param listener リスナ
     */
    public InterstitialView(final Context context, final String frameId, final AdEventListener listener) {
        super(context);
        this.frameId = frameId;
        this.listener = listener;
        setStateInit();
        this.displayRate = 1.0;
        setAdvertisingId(AdvertisingId.empty());
        advertisingIdProvider = new AdvertisingIdProvider();
    }

    /**
     * 広告識別IDの設定.
     *
     * @param advertisingId 広告識別ID
     */
    private void setAdvertisingId(final AdvertisingId advertisingId) {
        this.advertisingId = advertisingId;
    }

    /**
     * 広告パラメータ設定.
     *
     * @param adType      設定する広告タイプ
     * @param extraParam1 設定する広告タイプ毎のパラメータ1
     * @param extraParam2 設定する広告タイプ毎のパラメータ2
     */
    public void setAdParams(final AdType adType, final String extraParam1, final String extraParam2) {
        if (adType == null) {
            this.adType = AdType.OTHER;
        } else {
            this.adType = adType;
        }
        if (extraParam1 == null) {
            this.extraParam1 = "";
        } else {
            this.extraParam1 = extraParam1;
        }
        if (extraParam2 == null) {
            this.extraParam2 = "";
        } else {
            this.extraParam2 = extraParam2;
        }
    }

    /**
     * 広告読み込み.
     */
    public void load() {
        if (!validateBeforeLoad()) {
            return;
        }
        // destroy() drops the provider, so a load after it takes a new one.
        if (advertisingIdProvider == null) {
            advertisingIdProvider = new AdvertisingIdProvider();
        }
        // Nothing else is built until the receiver gets the ID and calls startLoad.
        advertisingIdProvider.fetch(getContext(), new AdvertisingIdReceiver(this));
    }

    /**
     * Each failure is reported through onLoadFailure right away, and the state is left unchanged.
     */
    private boolean validateBeforeLoad() {
        log.debug("validateOnLoad()");
        if (TextUtils.isEmpty(frameId)) {
            log.debug("AdFullscreenInterstitialListener#onLoadFailure(FrameIdNotFoundException e)");
            listener.onLoadFailure(new FrameIdNotFoundException());
            return false;
        }
        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            log.debug("AdFullscreenInterstitialListener#onLoadFailure(NetworkNotFoundException e)");
            listener.onLoadFailure(new NetworkNotFoundException());
            return false;
        }

        return true;
    }

    /**
     * Runs only from AdvertisingIdReceiver. The state becomes LOADING just before the request is
     * posted, and LoadCallback checks that state to drop results that arrive late.
     */
    private void startLoad() {
        if (!prepareLoader()) {
            return;
        }
        setupLayout();
        setupWebView();
        setStateLoading();
        loader.load();
    }

    private boolean prepareLoader() {
        try {

            // URL生成
            final URL configUrl = ConfigUrlBuilder.buildUrl(frameId);
            // Either builder can fail on encoding or a malformed URL; that leaves the view in
            // FAILURE and reports onLoadFailure instead of starting a request.
            final URL adsUrl = AdUrlBuilder.buildUrl(getContext(), frameId, advertisingId, false, adType, extraParam1, extraParam2);

            // Loader生成
            loader = new InterstitialLoader(configUrl, adsUrl, new LoadCallback(this, listener));
            return true;
        } catch (MalformedURLException | UnsupportedEncodingException e) {
            setStateFailure();
            log.debug("AdFullscreenInterstitialListener#onLoadFailure(Exception e)", e);
            listener.onLoadFailure(new LoadException(e));
            return false;
        }
    }

    private void setupLayout() {
        setBackgroundColor(Color.BLACK);
        setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private void setupWebView() {
        final WebViewClient client = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                if (url == null) {
                    return false;
                }
                // This scheme is the page's close request; it is consumed without opening
                // anything.
                if (url.startsWith("zucksadclose://")) {
                    close();
                    return true;
                }

                // Links carrying this marker open without an onTapAd event.
                if (!url.contains("belvevo_dncb=1")) {
                    log.debug("AdFullscreenInterstitialListener#onTapAd()");
                    listener.onTapAd();
                }
                // Other links go to an external app as a new task; if no app can handle the
                // intent, the web view loads the URL itself.
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (NetworkUtils.canHandle(view.getContext(), intent)) {
                    // Closing before starting the activity removes the overlay and fires onCloseAd
                    // if the ad was on screen.
                    close();
                    view.getContext().startActivity(intent);
                    return true;
                }
                log.debug("This intent is not available. URL=" + url);
                return false;
            }

            @Override
            public void onReceivedError(final WebView view, final int errorCode,
                                        final String description, final String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                log.debug("errorCode=" + errorCode);
                log.debug("description=" + description);
                log.debug("failingUrl=" + failingUrl);
            }
        };

        // A fresh web view is made for every load, because destroy() releases and nulls the
        // previous one.
        webView = new AdWebView(getContext());
        webView.setWebViewClient(client);
    }

    /**
     * 広告を消す.
     */
    public void close() {
        // Removal is checked before destroy(), because after destroy() sets DESTROY,
        // removeFromWindow would always return false.
        final boolean isShowing = removeFromWindow();
        destroy();
        if (isShowing) {
            log.debug("AdFullscreenInterstitialListener#onCloseAd()");
            listener.onCloseAd();
        }
    }

    /**
     * 広告を表示する.<BR>
     * 広告情報が読み込み済みのときのみ表示する.
     */
    public void show() {
        if (!canShow()) {
            return;
        }

        try {
            // Saved before the window add and the portrait lock, so the restore puts back the
            // app's own setting.
            saveOrientation();
            ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                    .addView(this, getWindowManagerLayoutParams());
            attachWebView();
            lockPortrait();
            setStateShowing();
            log.debug("AdFullscreenInterstitialListener#onShowAd()");
            listener.onShowAd();
            // Sent after onShowAd; the loader ignores a null impression URL.
            sendImpression();
        } catch (WindowManager.BadTokenException e) {
            // addView throws this when the activity's window is gone. The view moves to FAILURE
            // and is then destroyed, since destroy() acts in any state but INIT and DESTROY.
            log.debug("The view context has already died.", e);
            log.debug("AdFullscreenInterstitialListener#onShowFailure(AdIllegalStateException e)");
            setStateFailure();
            listener.onShowFailure(new ShowException(e));
            destroy();
        }
    }

    /**
     * Orientation is changed only when the context is an Activity; with any other context these
     * three methods do nothing.
     */
    private void saveOrientation() {
        if (getContext() instanceof Activity) {
            savedOrientation = ((Activity) getContext()).getRequestedOrientation();
        }
    }

    private void lockPortrait() {
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private void restoreOrientation() {
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).setRequestedOrientation(savedOrientation);
        }
    }

    /**
     * Checks run in this order, and each one reports its own onShowFailure or onCancelDisplayRate.
     * Every state except LOADED is rejected before the rate draw.
     */
    private boolean canShow() {
        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            log.debug("AdFullscreenInterstitialListener#onShowFailure(NetworkNotFoundException e)");
            listener.onShowFailure(new NetworkNotFoundException());
            return false;
        }
        if (isInit()) {
            log.debug("AdFullscreenInterstitialListener#onShowFailure(AdIllegalStateException e):init");
            listener.onShowFailure(new ShowException("The ad is not loaded. Please load again."));
            return false;
        }
        if (isLoading()) {
            log.debug("AdFullscreenInterstitialListener#onShowFailure(AdIllegalStateException e):loading");
            listener.onShowFailure(new ShowException("The ad is loading."));
            return false;
        }
        // A failed load is reported with its stored cause and the view is destroyed, so a second
        // show() reports the destroyed message instead.
        if (isFailed()) {
            log.debug("AdFullscreenInterstitialListener#onShowFailure(Exception e):failure", causeException);
            listener.onShowFailure(causeException);
            destroy();
            return false;
        }
        if (isDestroyed()) {
            log.debug("AdFullscreenInterstitialListener#onShowFailure(AdIllegalStateException e):destroy");
            listener.onShowFailure(new ShowException("The ad is destroyed. Please load again."));
            return false;
        }
        if (isShowing()) {
            log.debug("AdFullscreenInterstitialListener#onShowFailure(AdIllegalStateException e):show");
            listener.onShowFailure(new ShowException("The ad is showing now."));
            return false;
        }
        if (!shouldShowByRate()) {
            log.debug("AdFullscreenInterstitialListener#onCancelDisplayRate()");
            listener.onCancelDisplayRate();
            return false;
        }

        return true;
    }

    /**
     * Math.random() is in [0, 1), so a rate of 0.3 shows about 3 times in 10 and a rate of 1.0 or
     * more always shows. AdType.MOPUB skips the draw.
     */
    private boolean shouldShowByRate() {
        return Math.random() <= displayRate || adType == AdType.MOPUB;
    }

    private WindowManager.LayoutParams getWindowManagerLayoutParams() {
        // Full-screen application window that takes no focus and lets touches outside it through.
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        // Asks for portrait on this window too, alongside lockPortrait on the activity.
        lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        return lp;
    }

    private void attachWebView() {
        // addView throws for a child that already has a parent, so children are cleared before
        // reattaching after a configuration change.
        removeAllViews();
        addView(webView);
        webView.show();
    }

    private void sendImpression() {
        loader.sendImpression(impressionUrl);
    }

    /**
     * Returns true only if the view was attached and actually removed; close() uses this to decide
     * whether onCloseAd is sent.
     */
    private boolean removeFromWindow() {
        if (isDestroyed()) {
            return false;
        }
        // ウィンドウからViewを削除できる状態であれば、アプリで広告が表示されている状態
        if (getParent() == null || getWindowToken() == null) {
            // ViewがすでにActivityから外れていた場合は処理しない
            log.debug("View not attached to window manager.");
            // A view with no parent or window token is not on screen, so there is nothing to
            // remove.
            return false;
        }
        try {
            final WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            windowManager.removeView(this);
            // The orientation is restored only after a successful removal.
            restoreOrientation();
            return true;
        } catch (IllegalArgumentException e) {
            // removeView throws this when the window manager does not know the view; this counts
            // as not showing.
            log.debug("View not attached to window manager.", e);
            return false;
        }
    }

    /**
     * Before load has started, when loader and webView do not exist yet, and once destroyed, it
     * only cancels a pending advertising ID fetch. Setting the state first keeps repeated calls
     * from releasing twice.
     */
    public void destroy() {
        if (isInit() || isDestroyed()) {
            if (advertisingIdProvider != null) {
                advertisingIdProvider.cancel();
            }
            return;
        }

        setStateDestroyed();

        advertisingIdProvider.cancel();
        advertisingIdProvider = null;

        loader.release();
        loader = null;

        // Children are removed before the web view is released and dropped.
        removeAllViews();
        webView.release();
        webView = null;
    }

    public boolean isInit() {
        return state == ViewState.INIT;
    }

    public boolean isLoading() {
        return state == ViewState.LOADING;
    }

    public boolean isShowing() {
        return state == ViewState.SHOW;
    }

    private boolean isFailed() {
        return state == ViewState.FAILURE;
    }

    private boolean isDestroyed() {
        return state == ViewState.DESTROY;
    }

    private void setStateInit() {
        state = ViewState.INIT;
    }

    private void setStateLoading() {
        state = ViewState.LOADING;
    }

    private void setStateLoaded() {
        state = ViewState.LOADED;
    }

    private void setStateShowing() {
        state = ViewState.SHOW;
    }

    private void setStateFailure() {
        state = ViewState.FAILURE;
    }

    private void setStateDestroyed() {
        state = ViewState.DESTROY;
    }

    @Override
    protected void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reattaches the web view after a configuration change such as rotation.
        attachWebView();
    }

    @Override
    protected void onWindowVisibilityChanged(final int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // A window that becomes hidden, for example when the activity goes to the background,
        // closes and destroys the ad.
        if (visibility == View.INVISIBLE || visibility == View.GONE) {
            close();
        }
    }

    /**
     * 広告情報をWebViewに適用する.
     *
     * @param loadedAd 読み込んだ広告
     * @throws JSONException 適用不可の場合
     */
    private void applyAd(final InterstitialLoader.LoadedAd loadedAd) throws JSONException {
        // Called from onLoadSuccess after the state is LOADED; a JSONException here moves the view
        // to FAILURE.
        webView.reset();
        webView.load(loadedAd.getConfig(), loadedAd.getAds(), getViewSize());
        impressionUrl = loadedAd.getAds().ad.impressionUrl;
    }

    /**
     * Converts the display size to dp with the status bar removed. Example: a portrait 1080x1920
     * display at density 3.0 with a 72 px status bar gives ViewSize(360, 616), since 1080 / 3 =
     * 360 and (1920 - 72) / 3 = 616.
     */
    private ViewSize getViewSize() {
        final Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // 全画面取得
        switch (display.getRotation()) {
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                // In landscape the display height is used as the width, so a 1920x1080 display
                // gives the same 360 by 616. The size is always portrait-shaped, matching the
                // locked window.
                return new ViewSize((int) (display.getHeight() / getResources().getDisplayMetrics().density),
                        (int) ((display.getWidth() - getStatusBarHeight()) / getResources().getDisplayMetrics().density));
            default:
                return new ViewSize((int) (display.getWidth() / getResources().getDisplayMetrics().density),
                        (int) ((display.getHeight() - getStatusBarHeight()) / getResources().getDisplayMetrics().density));
        }
    }

    /**
     * Returns pixels; getViewSize subtracts this value before dividing by density.
     */
    private int getStatusBarHeight() {
        int statusBarHeight;
        // Activityの場合は、ステータスバーの高さを正しく取得(ActivityとしてContextが取得できていれば利用)
        if (getContext() instanceof Activity) {
            final Rect rectangle = new Rect();
            ((Activity) getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);
            // The top of the visible frame is where content begins below the status bar.
            statusBarHeight = rectangle.top;
        } else {
            // Activity以外の場合、ステータスバーの高さを焼きこみ値で対応
            final int density = getResources().getDisplayMetrics().densityDpi;
            // Fixed pixel heights per density bucket: 38 for high, 19 for low, and 25 for medium
            // or any other density.
            switch (density) {
                case DisplayMetrics.DENSITY_HIGH:
                    statusBarHeight = 38;
                    break;
                case DisplayMetrics.DENSITY_LOW:
                    statusBarHeight = 19;
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                default:
                    statusBarHeight = 25;
                    break;
            }
        }
        return statusBarHeight;
    }

    /**
     * After an ads failure, the config's failure URL is pinged through the same path as an
     * impression.
     */
    private void applyFailedAd(final InterstitialLoader.LoadedAd loadedAd) {
        impressionUrl = loadedAd.getConfig().failureUrl;
        sendImpression();
    }

    private void setCurrentDisplayRate(final double displayRate) {
        this.displayRate = displayRate;
    }

    private void setCauseException(final Exception e) {
        this.causeException = e;
    }

    private class AdvertisingIdReceiver implements AdvertisingIdProvider.AdvertisingIdListener {

        private final InterstitialView view;

        AdvertisingIdReceiver(final InterstitialView view) {
            this.view = view;
        }

        @Override
        public void onComplete(final AdvertisingId advertisingId) {
            // The ID is stored before startLoad, because prepareLoader reads it to build the ads
            // URL.
            view.setAdvertisingId(advertisingId);
            view.startLoad();
        }
    }

    /**
     * Turns loader results into state changes and listener events. The success and ad-failure
     * paths return early unless the view is still LOADING, which drops results that arrive after
     * close or destroy.
     */
    private class LoadCallback implements InterstitialLoader.LoadListener {

        private final InterstitialView view;
        private final AdEventListener listener;

        private LoadCallback(final InterstitialView view, final AdEventListener listener) {
            this.view = view;
            this.listener = listener;
        }

        @Override
        public void onLoadSuccess(final InterstitialLoader.LoadedAd loadedAd) {
            if (!view.isLoading()) {
                return;
            }
            try {
                // The display rate and LOADED are set before applyAd, so if applyAd throws,
                // FAILURE overwrites LOADED.
                view.setCurrentDisplayRate(loadedAd.getConfig().displayRate);
                view.setStateLoaded();
                view.applyAd(loadedAd);
                log.debug("AdFullscreenInterstitialListener#onReceiveAd()");
                listener.onReceiveAd();
            } catch (JSONException e) {
                view.setCauseException(new LoadException(e));
                view.setStateFailure();
                log.debug("AdFullscreenInterstitialListener#onLoadFailure(Exception e)", e);
                listener.onLoadFailure(new LoadException(e));
            }
        }

        @Override
        public void onAdLoadFailure(final InterstitialLoader.LoadedAd loadedAd, final Exception e) {
            if (!view.isLoading()) {
                return;
            }
            RuntimeException exception;
            // A 204 status from the ads request becomes NoAdException; any other error becomes
            // LoadException.
            if (isNoContent(e)) {
                exception = new NoAdException(e);
            } else {
                exception = new LoadException(e);
            }

            // The failure ping uses the config delivered with the empty ad response, and runs
            // before the state moves to FAILURE.
            view.applyFailedAd(loadedAd);
            view.setCauseException(exception);
            view.setStateFailure();
            log.debug("AdFullscreenInterstitialListener#onLoadFailure(Exception e)", e);
            listener.onLoadFailure(exception);
        }

        private boolean isNoContent(final Exception e) {
            // 広告なしの場合はステータスコード204が返ってくる
            return e instanceof HttpStatusException && ((HttpStatusException) e).statusCode == HttpURLConnection.HTTP_NO_CONTENT;
        }

        @Override
        public void onConfigLoadFailure(final Exception e) {
            // This callback does not check for LOADING; it always records the cause and sets
            // FAILURE.
            view.setCauseException(new LoadException(e));
            view.setStateFailure();
            log.debug("AdFullscreenInterstitialListener#onLoadFailure(Exception e)", e);
            listener.onLoadFailure(new LoadException(e));
        }
    }

    // 表示状態
    private enum ViewState {
        /**
         * 初期状態
         */
        INIT,
        /**
         * 広告情報読み込み中
         */
        LOADING,
        /**
         * 広告情報読み込み済み
         */

        LOADED,
        /**
         * 広告表示中
         */
        SHOW,
        /**
         * 失敗状態
         */
        FAILURE,
        /**
         * 破棄済み
         */
        DESTROY
    }
}
