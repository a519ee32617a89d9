/*
 * Single no-argument callback, passed to subscribers as a download canceller.
 */
package com.elvovia.ad.a.h.download;

public interface DoneCallback {
  void onDone();
}
