/*
 * Abstracts the four endpoint base URLs as builders so the hosts can be swapped.
 */
package com.elvovia.ad.endpoint;

import android.net.Uri;

public interface UrlBuilders {
    Uri.Builder adUrl();
    Uri.Builder adCheckUrl();
    Uri.Builder bidUrl();
    Uri.Builder logUrl();
}
