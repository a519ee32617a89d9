package net.jalnelin.internal.net.params;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class ConfigUrlBuilder {
  /**
   * The system property that gives the ad server's base URL, for the config and the ad URLs.
   */
  public static final String SERVER_PROPERTY = "net.belvevo.sdk.server";

  public static String serverUrl() {
    // Setting the property points both the config and the ad URLs at another server.
    return System.getProperty(SERVER_PROPERTY, "https://ads.adserver.example");
  }

  public static URL buildUrl(String frameId) throws UnsupportedEncodingException, MalformedURLException {
    // The frame id is form-encoded, so, for example, a space becomes "+".
    return new URL(serverUrl() + "/config?frameid=" + URLEncoder.encode(frameId, "UTF-8"));
  }
}
