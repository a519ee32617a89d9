/*
 * Base class of ad event callbacks; every method is an empty no-op, so subclasses override only
 * the events they handle.
 */
package net.belvevo.sdk.listener;

public abstract class AdEventListener {
  public void onReceiveAd() {}
  public void onLoadFailure(Exception e) {}
  public void onShowAd() {}
  public void onShowFailure(Exception e) {}
  public void onCloseAd() {}
  public void onTapAd() {}
  public void onCancelDisplayRate() {}
}
