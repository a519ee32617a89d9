/*
 * HTTP connection abstraction for the download client: set timeouts and headers, connect, read
 * status and headers, stream the body, close.
 */
package com.elvovia.ad.httpconnection;

import com.elvovia.ad.util.Result;
import com.elvovia.ad.util.Status;

public interface HttpConnection {
    Status connect();
    Result<Integer> read(byte[] buffer);
    Result<Integer> getResponseCode();
    String getHeader(String field);
    void setConnectTimeout();
    void setReadTimeout();
    void setRequestProperty(String field, String value);
    void close();
}
