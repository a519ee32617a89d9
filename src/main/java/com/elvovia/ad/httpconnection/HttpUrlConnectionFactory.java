/*
 * Builds HttpUrlConnection wrappers by parsing the string as a URL and opening a connection. A
 * malformed URL and an I/O failure map to distinct error codes.
 */
package com.elvovia.ad.httpconnection;

import com.elvovia.ad.core.ErrorCode;
import com.elvovia.ad.util.Result;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public final class HttpUrlConnectionFactory implements HttpConnectionFactory {
    @Override
    public final Result<HttpConnection> open(String url) {
        URL urlObject = null;
        try {
            urlObject = new URL(url);
        } catch (MalformedURLException e) {
            return Result.failure(
                ErrorCode.HTTP_URL_CONNECTION_MALFORMED_URL);
        }
        HttpURLConnection connection = null;
        try {
            // openConnection only creates the connection object; the network connect happens later
            // in HttpUrlConnection.connect.
            connection = (HttpURLConnection) urlObject.openConnection();
        } catch (IOException e) {
            return Result.failure(
                ErrorCode.HTTP_URL_CONNECTION_OPEN_CONNECTION);
        }
        return Result.success(new HttpUrlConnection(connection));
    }
}
