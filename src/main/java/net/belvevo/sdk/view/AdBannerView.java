/*
 * A RelativeLayout that fetches the advertising id, requests a banner ad and rotates between two
 * AdBannerDisplay children. load validates the frame id and network, then the asynchronous id
 * lookup calls requestAd, which builds the URLs, creates both displays and starts an
 * InterstitialLoader whose LoaderListener routes results to handleAd or handleMediatedAd.
 * ViewState gates each step: INIT allows load, LOAD shows the first ad in the primary display,
 * VIEW preloads into the secondary and schedules a swap, and BACKGROUND, set by pause, holds until
 * resume reloads. Failures go to the AdListener.
 */
package net.belvevo.sdk.view;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import net.jalnelin.exception.DisplaySizeTooSmallException;
import net.jalnelin.exception.FrameIdNotFoundException;
import net.jalnelin.exception.LoadException;
import net.jalnelin.exception.NetworkNotFoundException;
import net.jalnelin.exception.ParentNotFoundException;
import net.jalnelin.exception.ShowException;
import net.jalnelin.internal.banner.AdBannerDisplay;
import net.jalnelin.internal.interstitial.InterstitialLoader;
import net.belvevo.sdk.device.AdvertisingIdProvider;
import net.belvevo.sdk.device.NetworkUtils;
import net.jalnelin.internal.mediation.AdType;
import net.jalnelin.internal.model.AdData;
import net.jalnelin.internal.model.AdSize;
import net.jalnelin.internal.model.AdvertisingId;
import net.belvevo.sdk.net.params.AdUrlBuilder;
import net.jalnelin.internal.net.params.ConfigUrlBuilder;
import net.belvevo.sdk.listener.AdListener;
import net.belvevo.sdk.log.Logger;

public class AdBannerView extends RelativeLayout {
  private static final EmptyAdListener EMPTY_LISTENER = new EmptyAdListener();
  private static final Logger LOG = new Logger(AdBannerView.class);

  /**
   * Forwards loader results to handleMediatedAd or handleAd, depending on the mediation type at
   * the moment the result arrives.
   */
  private class LoaderListener implements InterstitialLoader.LoadListener {
    private final AdBannerView owner;
    private final AdListener listener;

    public LoaderListener(AdBannerView owner, AdListener listener) {
      this.owner = owner;
      this.listener = listener;
    }

    @Override
    public void onLoadSuccess(InterstitialLoader.LoadedAd response) {
      if (owner.isMediated()) {
        owner.handleMediatedAd(response);
      } else {
        owner.handleAd(response);
      }
    }

    @Override
    public void onAdLoadFailure(InterstitialLoader.LoadedAd response, Exception e) {
      LOG.debug("AdBannerListener#onFailure(AdBanner banner, Exception e)", e);
      listener.onFailure(owner, new LoadException(e));
      // The failure is reported, yet the response is still passed on, so the handler's own checks
      // decide whether anything shows; onConfigLoadFailure only reports.
      if (owner.isMediated()) {
        owner.handleMediatedAd(response);
      } else {
        owner.handleAd(response);
      }
    }

    @Override
    public void onConfigLoadFailure(Exception e) {
      LOG.debug("AdBannerListener#onFailure(AdBanner banner, Exception e)", e);
      listener.onFailure(owner, new LoadException(e));
    }
  }


  /**
   * Used in place of a null listener so every listener call can be made without a null check.
   */
  private static class EmptyAdListener extends AdListener {
  }

  private enum ViewState {
    INIT, LOAD, VIEW, BACKGROUND, DESTROY
  }

  /**
   * Runs from onPostExecute on the main thread, so storing the id and requesting the ad both
   * happen there.
   */
  private class AdvertisingIdCallback implements AdvertisingIdProvider.AdvertisingIdListener {
    private final AdBannerView owner;

    public AdvertisingIdCallback(AdBannerView owner) {
      this.owner = owner;
    }

    @Override
    public void onComplete(AdvertisingId advertisingId) {
      owner.setAdvertisingId(advertisingId);
      owner.requestAd();
    }
  }

  private final String frameId;
  private final Handler handler;
  private AdvertisingIdProvider advertisingIdFetcher;
  private AdvertisingId advertisingId;
  private boolean limitAdTracking = false;
  private InterstitialLoader adLoader;
  private ViewState state;
  private AdListener listener;
  /**
   * Primary is the display on screen, while secondary receives the next ad ahead of time; the two
   * swap on each refresh.
   */
  private AdBannerDisplay primaryBanner;
  private AdBannerDisplay secondaryBanner;
  /**
   * OTHER means a direct banner; only ADMOB and MOPUB count as mediated, as isMediated checks.
   */
  private AdType mediation = AdType.OTHER;
  private String mediationId = "";
  private String mediationParam = "";
  /**
   * Stays 0x0 until the first response reaches showBanner.
   */
  private AdSize sizeInDp = new AdSize(0, 0);



  public AdBannerView(Context context, String frameId, AdListener listener) {
    this(context, frameId, listener, false);
  }

  public AdBannerView(Context context, String frameId, AdListener listener,
                      boolean isLimitAdTracking) {
    super(context);
    this.frameId = frameId;
    // A Handler built this way binds to the constructing thread's Looper, which runs the scheduled
    // refreshes.
    this.handler = new Handler();
    this.state = ViewState.INIT;
    if (listener == null) {
      this.listener = EMPTY_LISTENER;
    } else {
      this.listener = listener;
    }
    setAdvertisingId(AdvertisingId.empty());
    advertisingIdFetcher = new AdvertisingIdProvider();
    setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    limitAdTracking = isLimitAdTracking;
    LOG.debug("SDK version=" + NetworkUtils.getSdkVersion() + ", frame id=" + this.frameId);
  }

  private void setAdvertisingId(AdvertisingId advertisingId) {
    this.advertisingId = advertisingId;
  }

  public void load() {
    LOG.debug("load()");
    // The state leaves INIT only once the id lookup finishes and requestAd succeeds, so a second
    // call before then restarts the lookup, because fetch cancels the earlier task.
    if (state != ViewState.INIT) {
      LOG.debug("This banner is already loading.");
      return;
    }
    // If validation fails, onFailure has already been called and the state stays INIT, so load can
    // be retried.
    if (validateEnvironment()) {
      advertisingIdFetcher.fetch(getContext(), new AdvertisingIdCallback(this));
    }
  }

  private boolean validateEnvironment() {
    if (TextUtils.isEmpty(frameId)) {
      LOG.debug("AdBannerListener#onFailure(AdBanner banner, FrameIdNotFoundException e)");
      listener.onFailure(this, new FrameIdNotFoundException());
      return false;
    }
    if (!NetworkUtils.isNetworkAvailable(getContext())) {
      LOG.debug("AdBannerListener#onFailure(AdBanner banner, NetworkNotFoundException e)");
      listener.onFailure(this, new NetworkNotFoundException());
      return false;
    }
    return true;
  }

  private void requestAd() {
    try {
      // buildRequest must run first because it assigns adLoader, and the state becomes LOAD before
      // load() so the first result takes the LOAD branch. On an encoding or URL error the state
      // stays INIT.
      buildRequest();
      createBanners();
      state = ViewState.LOAD;
      adLoader.load();
      return;
    } catch (UnsupportedEncodingException | MalformedURLException e) {
      LOG.debug("AdBannerListener#onFailure(AdBanner banner, Exception e)", e);
      listener.onFailure(this, new LoadException(e));
    }
  }

  private void buildRequest() throws UnsupportedEncodingException, MalformedURLException {
    URL configUrl = ConfigUrlBuilder.buildUrl(frameId);
    URL requestUrl = AdUrlBuilder.buildUrl(
        getContext(), frameId, advertisingId, limitAdTracking, mediation, mediationId,
        mediationParam
    );
    adLoader = new InterstitialLoader(configUrl, requestUrl, new LoaderListener(this, listener));
    return;
  }

  private void createBanners() {
    // Earlier displays are cleared before two fresh ones are added; the secondary is added last
    // and so draws above the primary.
    removeAllViews();
    primaryBanner = new AdBannerDisplay(getContext(), this, listener, limitAdTracking);
    addView(primaryBanner);
    secondaryBanner = new AdBannerDisplay(getContext(), this, listener, limitAdTracking);
    addView(secondaryBanner);
  }

  private void handleAd(InterstitialLoader.LoadedAd response) {
    try {
      if (canDisplay(response)) {
        // Only LOAD and VIEW are handled; a result arriving in any other state is dropped.
        switch (state) {
          case LOAD:
            state = ViewState.VIEW;
            primaryBanner.reset();
            showBanner(primaryBanner, response);
            if (primaryBanner.isReady()) {
              primaryBanner.show();
            } else {
              primaryBanner.hide();
            }
            adLoader.sendImpression(primaryBanner.getImpressionUrl());
            // With refresh on, the next ad is requested at once. It arrives in VIEW and is
            // prepared in the secondary, then scheduleRefresh waits the interval, e.g. 30000 ms,
            // before swapping and loading again.
            if (response.getConfig().refresh.enabled) {
              adLoader.load();
            }
            break;
          case VIEW:
            secondaryBanner.reset();
            showBanner(secondaryBanner, response);
            if (response.getConfig().refresh.enabled) {
              scheduleRefresh(response.getConfig().refresh.intervalMillis);
            }
            break;
        }
      }
    } catch (RuntimeException e) {
      // Any RuntimeException while preparing or showing is reported as a ShowException instead of
      // propagating.
      LOG.debug("AdBannerListener#onFailure(AdBanner banner, AdIllegalStateException e)");
      listener.onFailure(this, new ShowException(e));
    }
  }

  private boolean canDisplay(InterstitialLoader.LoadedAd response) {
    // Mediated banners skip the parent check; both failure cases call onFailure before returning
    // false.
    if (!isMediated() && getParent() == null) {
      LOG.debug("AdBannerListener#onFailure(AdBanner banner, ParentNotFoundException e)");
      listener.onFailure(this, new ParentNotFoundException());
      return false;
    } else if (isScreenTooSmall(getContext(), response)) {
      LOG.debug("AdBannerListener#onFailure(AdBanner banner, DisplaySizeTooSmallException e)");
      listener.onFailure(this, new DisplaySizeTooSmallException());
      return false;
    } else {
      return true;
    }
  }

  private boolean isScreenTooSmall(Context context, InterstitialLoader.LoadedAd response) {
    Display display = ((WindowManager) context
        .getSystemService(Context.WINDOW_SERVICE))
        .getDefaultDisplay();
    float density = context.getResources().getDisplayMetrics().density;
    // Compares pixels: a 320x50 dp ad at density 3 needs a display at least 960 px wide and 150 px
    // high, so a display 720 px wide counts as too small.
    return display.getWidth() < response.getConfig().size.width * density ||
        display.getHeight() < response.getConfig().size.height * density;
  }

  private void showBanner(AdBannerDisplay bannerDisplay, InterstitialLoader.LoadedAd response) {
    // The size is recorded even when the response carries no ad; onReceiveAd fires only when an ad
    // is present.
    sizeInDp = response.getConfig().size;
    if (!AdData.isEmpty(response.getAds().ad)) {
      bannerDisplay.setAd(response.getConfig(), response.getAds().ad);
      LOG.debug("AdBannerListener#onReceiveAd(AdBanner banner)");
      listener.onReceiveAd(this);
    } else {
      bannerDisplay.setAd(response.getConfig());
    }
  }


  private void scheduleRefresh(long millis) {
    Runnable loadTask = new Runnable() {
      @Override
      public void run() {
        // The state is rechecked when the task runs, so a refresh that fires outside VIEW does
        // nothing.
        if (state == ViewState.VIEW) {
          refreshBanner();
          adLoader.load();
        }
      }
    };
    handler.postDelayed(loadTask, millis);
  }

  private void refreshBanner() {
    LOG.debug("This banner has been refreshed.");
    primaryBanner.hide();
    if (secondaryBanner.isReady()) {
      secondaryBanner.show();
    } else {
      secondaryBanner.hide();
    }
    // The impression is for the newly shown secondary, and the swap then makes it primary so the
    // next ad fills the display just hidden.
    adLoader.sendImpression(secondaryBanner.getImpressionUrl());
    swapBanners();
  }

  private void swapBanners() {
    AdBannerDisplay tmp = primaryBanner;
    primaryBanner = secondaryBanner;
    secondaryBanner = tmp;
  }

  private void handleMediatedAd(InterstitialLoader.LoadedAd response) {
    // Mediated banners show one ad, in LOAD only: there is no refresh, and a result in any other
    // state is ignored.
    if (canDisplay(response)) {
      switch (state) {
        case LOAD:
          state = ViewState.VIEW;
          primaryBanner.reset();

          // With no ad, the display stays hidden and the config's impression URL is sent instead
          // of the display's.
          if (AdData.isEmpty(response.getAds().ad)) {
            primaryBanner.hide();
            adLoader.sendImpression(response.getConfig().impressionUrl);
            return;
          }

          showBanner(primaryBanner, response);
          primaryBanner.show();
          adLoader.sendImpression(primaryBanner.getImpressionUrl());
          break;
        default:
          break;
      }
    }
  }

  private boolean isMediated() {
    return mediation == AdType.ADMOB
      || mediation == AdType.MOPUB;
  }


  /**
   * Null arguments fall back to OTHER and empty strings; the values reach the request only at the
   * next buildRequest.
   */
  public void setMediation(AdType mediation, String mediationId, String mediationParam) {
    if (mediation == null) {
      this.mediation = AdType.OTHER;
    } else {
      this.mediation = mediation;
    }
    if (mediationId == null) {
      this.mediationId = "";
    } else {
      this.mediationId = mediationId;
    }
    if (mediationParam == null) {
      this.mediationParam = "";
    } else {
      this.mediationParam = mediationParam;
    }
  }


  /**
   * Width of the current ad in dp.
   * @return int
   */
  public int getWidthInDp() {
    return sizeInDp.width;
  }

  /**
   * Height of the current ad in dp.
   * @return int
   */
  public int getHeightInDp() {
    return sizeInDp.height;
  }

  @Override
  protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    // notifyBackApplication runs before resume because it needs the BACKGROUND state that resume
    // replaces with LOAD.
    switch (visibility) {
      case View.VISIBLE:
        notifyBackApplication();
        if (isMediated()) {
          // A paused mediated banner goes straight back to VIEW without a reload.
          if (state == ViewState.BACKGROUND) {
            state = ViewState.VIEW;
          }
        } else {
          resume();
        }
        break;
      case View.GONE:
      case View.INVISIBLE:
        pause();
        break;
      default:
        // nop
    }
  }

  @Override
  public void setVisibility(int visibility) {
    super.setVisibility(visibility);
    // Unlike a window visibility change, this calls resume for mediated banners too.
    switch (visibility) {
      case View.VISIBLE:
        resume();
        break;
      case View.GONE:
      case View.INVISIBLE:
        pause();
        break;
      default:
        // nop
    }
  }

  private void notifyBackApplication() {
    // BACKGROUND is only entered from LOAD or VIEW, after createBanners, so primaryBanner is set
    // here; the && means the click flag is read only in BACKGROUND.
    if (state == ViewState.BACKGROUND &&
        primaryBanner.getAndInitClickFlag()) {
      LOG.debug("AdBannerListener#onBackApplication(AdBanner banner)");
      listener.onBackApplication(this);
    }
  }

  private void resume() {
    LOG.debug("resume()");
    if (state == ViewState.BACKGROUND) {
      // The reload goes through the LOAD branch, so the primary display is reset and shown afresh.
      // adLoader exists because BACKGROUND always follows a successful requestAd.
      state = ViewState.LOAD;
      adLoader.load();
    }
  }

  private void pause() {
    LOG.debug("pause()");
    if (state == ViewState.LOAD ||
        state == ViewState.VIEW) {
      state = ViewState.BACKGROUND;
      // Passing null removes every pending runnable and message on this handler, which cancels
      // scheduled refreshes.
      handler.removeCallbacksAndMessages(null);
    }
  }
}
