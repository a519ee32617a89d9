package net.belvevo.sdk.device;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;

import java.util.Locale;

/**
 * Device, app and network values for the ad request.
 */
public class NetworkUtils {
  private static final String SDK_VERSION = "1.0.0";

  public static String getSdkVersion() {
    return SDK_VERSION;
  }

  public static boolean isNetworkAvailable(Context context) {
    NetworkInfo info = activeNetwork(context);
    return info != null && info.isConnected();
  }

  /** "wifi", "mobile", "ethernet", "other", or null without a network. */
  public static String getNetworkType(Context context) {
    NetworkInfo info = activeNetwork(context);
    if (info == null) {
      return null;
    }
    switch (info.getType()) {
      case ConnectivityManager.TYPE_WIFI:
        return "wifi";
      case ConnectivityManager.TYPE_MOBILE:
        return "mobile";
      case ConnectivityManager.TYPE_ETHERNET:
        return "ethernet";
      // Any other connection type, such as Bluetooth or a VPN, reads as "other".
      default:
        return "other";
    }
  }

  private static NetworkInfo activeNetwork(Context context) {
    ConnectivityManager manager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A missing connectivity service counts the same as no active network.
    return manager == null ? null : manager.getActiveNetworkInfo();
  }

  /** The app's version name, or null when the package cannot be read. */
  public static String getAppVersion(Context context) {
    try {
      // Flags 0 ask for the basic package info only, which holds the version name.
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }

  public static String getUserAgent(Context context) {
    return WebSettings.getDefaultUserAgent(context);
  }

  public static String getModel() {
    return Build.MODEL;
  }

  public static String getLanguage() {
    // Only the language code, such as "en", without the country.
    return Locale.getDefault().getLanguage();
  }

  /** The network operator's country code, or null when it is unknown. */
  public static String getMcc(Context context) {
    String operator = networkOperator(context);
    // The first three digits are the country code: "44010" gives "440" here and "10" from getMnc.
    return operator == null ? null : operator.substring(0, 3);
  }

  /** The network operator's own code, or null when it is unknown. */
  public static String getMnc(Context context) {
    String operator = networkOperator(context);
    return operator == null ? null : operator.substring(3);
  }

  private static String networkOperator(Context context) {
    TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    String operator = manager == null ? null : manager.getNetworkOperator();
    // Fewer than five characters counts as unknown, so the substrings in getMcc and getMnc stay in
    // range.
    return operator == null || operator.length() < 5 ? null : operator;
  }

  /** Whether some activity takes the intent. */
  public static boolean canHandle(Context context, Intent intent) {
    // Callers check this before startActivity, which throws when no activity matches the intent.
    return context.getPackageManager().resolveActivity(intent, 0) != null;
  }
}
