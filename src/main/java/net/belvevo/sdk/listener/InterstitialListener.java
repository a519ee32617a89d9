/*
 * Redeclares all seven AdEventListener callbacks as empty no-ops, giving interstitial callers a
 * distinct type with unchanged behaviour.
 */
package net.belvevo.sdk.listener;

public abstract class InterstitialListener extends AdEventListener {
  public void onLoadFailure(Exception e) {}
  public void onReceiveAd() {}
  public void onShowAd() {}
  public void onShowFailure(Exception e) {}
  public void onCloseAd() {}
  public void onCancelDisplayRate() {}
  public void onTapAd() {}
}
