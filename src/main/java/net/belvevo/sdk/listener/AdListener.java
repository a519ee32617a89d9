/*
 * Banner callbacks that receive the AdBannerView concerned; each does nothing by default, so
 * subclasses override only what they need.
 */
package net.belvevo.sdk.listener;

import net.belvevo.sdk.view.AdBannerView;

public abstract class AdListener {
  public void onReceiveAd(AdBannerView banner) {}
  public void onFailure(AdBannerView banner, Exception e) {}
  public void onTapAd(AdBannerView banner) {}
  public void onBackApplication(AdBannerView banner) {}
}
