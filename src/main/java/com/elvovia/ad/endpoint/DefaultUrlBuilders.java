/*
 * Supplies the default endpoint bases. Each call returns a fresh HTTPS Uri.Builder for one host,
 * so a caller can append paths and query parameters without affecting later calls.
 */
package com.elvovia.ad.endpoint;

import android.net.Uri;

public final class DefaultUrlBuilders implements UrlBuilders {

    @Override
    public final Uri.Builder adUrl() {
        return new Uri.Builder().scheme("https").authority("ad.sdk-host.example");
    }

    @Override
    public final Uri.Builder adCheckUrl() {
        return new Uri.Builder().scheme("https").authority("adcheck.sdk-host.example");
    }

    @Override
    public final Uri.Builder bidUrl() {
        return new Uri.Builder().scheme("https").authority("bid.sdk-host.example");
    }

    @Override
    public final Uri.Builder logUrl() {
        return new Uri.Builder().scheme("https").authority("log.sdk-host.example");
    }
}
