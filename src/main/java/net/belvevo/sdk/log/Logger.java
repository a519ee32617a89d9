/*
 * Wraps android.util.Log under a tag built from the class name; each method returns 0 and logs
 * nothing while the shared disabled flag is true.
 */
package net.belvevo.sdk.log;

import android.util.Log;

public final class Logger {
  private final String tag;
  private static boolean disabled = true;

  public Logger(Class<?> clazz) {
    this.tag = "SampleAdNetworkSDK:" + clazz.getName();
  }

  public int debug(String msg) {
    return disabled ? 0 : Log.d(tag, msg);
  }

  public int debug(String msg, Throwable tr) {
    return disabled ? 0 : Log.d(tag, msg, tr);

  }

  /**
   * Log.d has no overload taking only a Throwable, so the stack trace is turned into the message.
   */
  public int debug(Throwable tr) {
    return disabled ? 0 : Log.d(tag, Log.getStackTraceString(tr));

  }

  public int error(String msg, Throwable tr) {
    return disabled ? 0 : Log.e(tag, msg, tr);
  }

}
