/*
 * Drives an InterstitialView on behalf of an InterstitialListener, substituting an empty frame id
 * for a null or empty one and a no-op listener for null. Each load either fails with a
 * ShowException via onLoadFailure while an ad is on screen, loads the existing view when it
 * reports isInit, or swaps in a new view and loads that. setMediation only stores its values,
 * which are handed to the view right before loading.
 */
package net.belvevo.sdk.view;

import android.content.Context;
import android.text.TextUtils;

import net.jalnelin.exception.ShowException;
import net.belvevo.sdk.device.NetworkUtils;
import net.jalnelin.internal.interstitial.InterstitialView;
import net.jalnelin.internal.mediation.AdType;
import net.belvevo.sdk.listener.InterstitialListener;
import net.belvevo.sdk.log.Logger;

public class InterstitialAd {
  private static final EmptyInterstitialListener EMPTY_LISTENER = new EmptyInterstitialListener();
  private static final Logger LOG = new Logger(InterstitialAd.class);

  private static class EmptyInterstitialListener extends InterstitialListener {
  }

  private final Context context;
  private final String frameId;
  private final InterstitialListener listener;
  private InterstitialView interstitialAd;
  private AdType mediation = AdType.OTHER;
  private String mediationId = "";
  private String mediationParam = "";

  public InterstitialAd(Context context, String frameId, InterstitialListener listener) {
    this.context = context;
    if (!TextUtils.isEmpty(frameId)) {
      this.frameId = frameId;
    } else {
      this.frameId = "";
    }
    if (listener != null) {
      this.listener = listener;
    } else {
      this.listener = EMPTY_LISTENER;
    }
    // Built immediately so the first load can ask it for isShowing and isInit.
    interstitialAd = new InterstitialView(this.context, this.frameId, this.listener);
    LOG.debug("SDK version=" + NetworkUtils.getSdkVersion() + ", frame id=" + this.frameId);
  }

  public void load() {
    LOG.debug("load()");
    if (interstitialAd.isShowing()) {
      LOG.debug("The ad is showing now.");
      LOG.debug("AdInterstitialListener#onLoadFailure(AdIllegalStateException e)");
      listener.onLoadFailure(new ShowException("The ad is showing now."));
    } else if(interstitialAd.isInit()) {
      // Applying the mediation values at load time picks up any setMediation call made since
      // construction.
      interstitialAd.setAdParams(mediation, mediationId, mediationParam);
      interstitialAd.load();
    } else {
      reloadAd();
    }
  }

  private void reloadAd() {
    // Destroys the used view first. The new view reuses the same context, frame id and listener
    // and gets the current mediation values.
    interstitialAd.destroy();
    interstitialAd = new InterstitialView(context, frameId, listener);
    interstitialAd.setAdParams(mediation, mediationId, mediationParam);
    interstitialAd.load();
  }

  public void show() {
    LOG.debug("show()");
    interstitialAd.show();
  }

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
}
