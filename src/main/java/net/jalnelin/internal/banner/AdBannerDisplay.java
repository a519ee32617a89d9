package net.jalnelin.internal.banner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URL;

import net.belvevo.sdk.device.LayoutUtil;
import net.belvevo.sdk.device.NetworkUtils;
import net.belvevo.sdk.listener.AdListener;
import net.belvevo.sdk.view.AdBannerView;
import net.jalnelin.internal.entity.AdConfig;
import net.jalnelin.internal.model.AdData;

/**
 * One of a banner's two displays: a web view that holds one ad and stays hidden until shown.
 * A tap on a link reports onTapAd, opens the link and sets the click flag.
 */
@SuppressLint("ViewConstructor")
public class AdBannerDisplay extends WebView {
  private URL impressionUrl;
  private boolean ready;
  private boolean clicked;

  @SuppressLint("SetJavaScriptEnabled")
  public AdBannerDisplay(Context context, final AdBannerView banner, final AdListener listener,
                         boolean limitAdTracking) {
    super(context);
    getSettings().setJavaScriptEnabled(true);
    // Transparent, so a page that does not fill the view lets what is behind it show through.
    setBackgroundColor(Color.TRANSPARENT);
    setVisibility(View.GONE);
    setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Set before the listener runs, so the tap is recorded even when no app can open the link.
        clicked = true;
        listener.onTapAd(banner);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed because the view's context need not be an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With no activity for the link, the tap is still reported but nothing opens.
        if (NetworkUtils.canHandle(view.getContext(), intent)) {
          view.getContext().startActivity(intent);
        }
        // True keeps the web view from loading the link in place of the ad.
        return true;
      }
    });
  }

  /**
   * Leaves the click flag alone; only getAndInitClickFlag clears it.
   */
  public void reset() {
    stopLoading();
    ready = false;
    impressionUrl = null;
    hide();
  }

  /** Loads the ad, sized as the config says; its impression URL is the ad's. */
  public void setAd(AdConfig config, AdData content) {
    setLayoutParams(LayoutUtil.createLayoutParams(getContext(), config.size));
    loadDataWithBaseURL(null, content.html, "text/html", "UTF-8", null);
    impressionUrl = content.impressionUrl;
    ready = true;
  }

  /** No ad: the display stays empty and its impression URL is the config's. */
  public void setAd(AdConfig config) {
    impressionUrl = config.impressionUrl;
    // Only the impression URL and the ready flag change; any earlier page and layout stay.
    ready = false;
  }

  public boolean isReady() {
    return ready;
  }

  public void show() {
    setVisibility(View.VISIBLE);
  }

  public void hide() {
    setVisibility(View.GONE);
  }

  public URL getImpressionUrl() {
    return impressionUrl;
  }

  /** Whether the ad was tapped since the last call. */
  public boolean getAndInitClickFlag() {
    boolean flag = clicked;
    clicked = false;
    return flag;
  }
}
