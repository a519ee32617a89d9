/*
 * Wraps an InterstitialView for a full-screen ad, turning a null or empty frame id into an empty
 * string and a null listener into a no-op one. While an ad is showing, load reports a
 * ShowException through onLoadFailure. Otherwise it loads the current view if that view reports
 * isInit, or destroys it and loads a fresh one. Mediation settings are only stored until load
 * passes them to the view.
 */
package net.belvevo.sdk.view;

import android.content.Context;
import android.text.TextUtils;

import net.jalnelin.exception.ShowException;
import net.belvevo.sdk.device.NetworkUtils;
import net.jalnelin.internal.interstitial.InterstitialView;
import net.jalnelin.internal.mediation.AdType;
import net.belvevo.sdk.listener.AdEventListener;
import net.belvevo.sdk.log.Logger;

public class FullscreenInterstitial {
  private static final EmptyFullscreenListener EMPTY_LISTENER = new EmptyFullscreenListener();
  private static final Logger LOG = new Logger(FullscreenInterstitial.class);

  private static class EmptyFullscreenListener extends AdEventListener {
  }

  private final Context context;
  private final String frameId;
  private final AdEventListener listener;
  private InterstitialView fullscreenAd;
  private AdType mediation = AdType.OTHER;
  private String mediationId = "";
  private String mediationParam = "";

  public FullscreenInterstitial(Context context, String frameId, AdEventListener listener) {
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
    // Created at once so load can query isShowing and isInit on the first call.
    fullscreenAd = new InterstitialView(this.context, this.frameId, this.listener);
    LOG.debug("SDK version=" + NetworkUtils.getSdkVersion() + ", frame id=" + this.frameId);
  }

  public void load() {
    LOG.debug("load()");
    if (fullscreenAd.isShowing()) {
      LOG.debug("The ad is showing now.");
      LOG.debug("AdFullscreenInterstitialListener#onLoadFailure(AdIllegalStateException e)");
      listener.onLoadFailure(new ShowException("The ad is showing now."));
    } else if(fullscreenAd.isInit()) {
      // Parameters are applied here instead of at construction so that setMediation calls made
      // later still count.
      fullscreenAd.setAdParams(mediation, mediationId, mediationParam);
      fullscreenAd.load();
    } else {
      reloadAd();
    }
  }

  private void reloadAd() {
    // The old view is destroyed before its replacement is loaded; the replacement is built with
    // the same context, frame id and listener.
    fullscreenAd.destroy();
    fullscreenAd = new InterstitialView(context, frameId, listener);
    fullscreenAd.setAdParams(mediation, mediationId, mediationParam);
    fullscreenAd.load();
  }

  public void show() {
    LOG.debug("show()");
    fullscreenAd.show();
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
