/*
 * Receives error reports either as text messages or as throwables.
 */
package com.elvovia.ad.core.listener;

public interface ErrorListener {
    public void onMessage(String message);

    public void onError(Throwable throwable);
}
