/*
 * Immutable pair of an advertising id and its limit-ad-tracking flag, read through getters.
 */
package net.jalnelin.internal.model;

public class AdvertisingId {
  private final String id;
  private final boolean limitAdTracking;

  public AdvertisingId(String id, boolean limitAdTracking) {
    this.id = id;
    this.limitAdTracking = limitAdTracking;
  }

  /**
   * No id, so the ad URL leaves it out.
   */
  public static AdvertisingId empty() {
    // The id is null and tracking is not limited.
    return new AdvertisingId(null, false);
  }

  public String getId() {
    return id;
  }

  public boolean isLimitAdTrackingEnabled() {
    return limitAdTracking;
  }
}
