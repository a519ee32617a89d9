/*
 * Opens an HttpConnection for a URL string, with failures as a Result.
 */
package com.elvovia.ad.httpconnection;

import com.elvovia.ad.util.Result;

public interface HttpConnectionFactory {
    Result<HttpConnection> open(String url);
}
