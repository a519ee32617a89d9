package net.jalnelin.internal.mediation;

/**
 * Who requests the ad; the value is sent as the ad URL's pt parameter.
 */
public enum AdType {
  /**
   * The strings, not the ordinals, are sent, so declaration order does not matter.
   */
  OTHER("0"), ADMOB("1"), MOPUB("2");

  private final String value;

  AdType(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
