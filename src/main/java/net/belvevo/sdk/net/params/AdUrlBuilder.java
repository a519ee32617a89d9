/*
 * Builds the ad request URL by encoding device, app, network, advertising-id and mediation details
 * as query parameters on the server's /ga path. The Context overload gathers the values from
 * NetworkUtils and the AdvertisingId and passes them to the String overload, which constructs an
 * instance. The constructor percent-encodes each non-null value into a map, and toUrl joins the
 * map onto the base URL.
 */
package net.belvevo.sdk.net.params;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import net.belvevo.sdk.device.NetworkUtils;
import net.jalnelin.internal.mediation.AdType;
import net.jalnelin.internal.model.AdvertisingId;
import net.jalnelin.internal.net.params.ConfigUrlBuilder;

public class AdUrlBuilder {
  public static URL buildUrl(Context context, String frameId, AdvertisingId advertisingId,
                             boolean limitAdTracking, AdType mediation, String mediationId,
                             String mediationParam)
      throws UnsupportedEncodingException, MalformedURLException {
    // Arguments are positional: mcc, mnc and network type fill carrier, networkCode and
    // carrierCode. The id's own flag becomes lat while the caller's limitAdTracking becomes adj,
    // and the mediation value, id and param become pt, pver and bver.
    return buildUrl(ConfigUrlBuilder.serverUrl() + "/ga", frameId, NetworkUtils.getSdkVersion(),
      NetworkUtils.getAppVersion(context), NetworkUtils.getUserAgent(context), NetworkUtils.getModel(),
      NetworkUtils.getLanguage(), advertisingId.getId(), advertisingId.isLimitAdTrackingEnabled(),
      NetworkUtils.getMcc(context), NetworkUtils.getMnc(context),
      NetworkUtils.getNetworkType(context), limitAdTracking,
      mediation.getValue(), mediationId, mediationParam);
  }


  public static URL buildUrl(String baseUrl, String frameId, String sdkVersion,
                             String adapterVersion, String userAgent, String model, String language,
                             String advertisingId, boolean limitAdTracking, String carrier,
                             String networkCode, String carrierCode, boolean adjustTracking,
                             String platformType, String platformVersion, String bridgeVersion)
      throws UnsupportedEncodingException, MalformedURLException {
    return new AdUrlBuilder(baseUrl, frameId, sdkVersion, adapterVersion, userAgent, model,
      language, advertisingId, limitAdTracking, carrier, networkCode, carrierCode,
      adjustTracking, platformType, platformVersion, bridgeVersion).toUrl();
  }

  private final Map<String, String> params;
  private final String baseUrl;

  AdUrlBuilder(String baseUrl, String frameId, String sdkVersion, String adapterVersion,
               String userAgent, String model, String language, String advertisingId,
               boolean limitAdTracking, String carrier, String networkCode, String carrierCode,
               boolean adjustTracking, String platformType, String platformVersion,
               String bridgeVersion) throws UnsupportedEncodingException {
    this.baseUrl = baseUrl;
    params = new HashMap<String, String>();
    addParam("frameid", frameId);
    addParam("sver", sdkVersion);
    addParam("aver", adapterVersion);
    addParam("ua", userAgent);
    addParam("model", model);
    addParam("lang", language);
    addParam("ida", advertisingId);
    // Booleans are sent as 1 or 0.
    addParam("lat", limitAdTracking ? "1" : "0");
    addParam("mcc", carrier);
    addParam("mnc", networkCode);
    addParam("nt", carrierCode);
    addParam("adj", adjustTracking ? "1" : "0");
    addParam("pt", platformType);
    addParam("pver", platformVersion);
    addParam("bver", bridgeVersion);
  }

  private void addParam(String key, String value) throws UnsupportedEncodingException {
    // A null value leaves its key out entirely, whereas an empty string still yields key= in the
    // query.
    if (value != null) {
      // URLEncoder uses form encoding and turns a space into +. Swapping that for %20 sends en US
      // as en%20US, and a literal + in the input is already %2B, so it is unaffected.
      params.put(key, URLEncoder.encode(value, "UTF-8").replace("+", "%20"));
    }
  }

  URL toUrl() throws MalformedURLException {
    StringBuilder query = new StringBuilder();
    // HashMap gives no fixed key order, and every pair is followed by &, so the query ends in &
    // or, with no values at all, leaves a bare ? after the base URL.
    for (String key: params.keySet()) {
      query.append(key).append('=').append(params.get(key)).append('&');
    }
    return new URL(baseUrl + "?" + query.toString());
  }

}
