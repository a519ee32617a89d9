package net.jalnelin.internal.model;

import java.net.URL;

/**
 * One ad: the HTML to show and the URL pinged when it is shown.
 */
public class AdData {
  public final String html;
  public final URL impressionUrl;

  public AdData(String html, URL impressionUrl) {
    this.html = html;
    this.impressionUrl = impressionUrl;
  }

  public static boolean isEmpty(AdData ad) {
    // A null ad counts as empty; html itself must not be null.
    return ad == null || ad.html.isEmpty();
  }
}
