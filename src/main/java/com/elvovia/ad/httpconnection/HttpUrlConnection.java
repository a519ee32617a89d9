/*
 * Wraps a java.net.HttpURLConnection behind HttpConnection, turning exceptions from connect, reads
 * and status lookup into a failed Result or Status with a specific error code. Callers set
 * timeouts and request properties before connect, then read the status, headers and body. The body
 * stream is opened lazily on the first read. close shuts both the body and error streams and then
 * disconnects.
 */
package com.elvovia.ad.httpconnection;

import com.elvovia.ad.core.AdError;
import com.elvovia.ad.core.ErrorCode;
import com.elvovia.ad.util.Result;
import com.elvovia.ad.util.Status;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

public final class HttpUrlConnection implements HttpConnection {
    private HttpURLConnection connection;
    private InputStream inputStream;

    HttpUrlConnection(HttpURLConnection connection) {
        this.connection = connection;
        this.inputStream = null;
    }

    @Override
    public final Result<Integer> read(byte[] chunk) {
        // The stream is fetched on first read; a timeout here gets its own error code, separate
        // from other I/O failures.
        if (this.inputStream == null) {
            try {
                this.inputStream = this.connection.getInputStream();
            } catch (SocketTimeoutException e) {
                return Result.failure(ErrorCode.HTTP_URL_CONNECTION_GET_INPUT_STREAM_TIMEOUT);
            } catch (IOException e) {
                return Result.failure(ErrorCode.HTTP_URL_CONNECTION_GET_INPUT_STREAM);
            }
        }
        try {
            // Passes on InputStream.read's count, which is -1 at end of stream; HttpDownloadClient
            // treats any negative count as completion.
            return Result.success(this.inputStream.read(chunk));
        } catch (IOException e) {
            return Result.failure(ErrorCode.HTTP_URL_CONNECTION_READ_INPUT_STREAM);
        }
    }

    @Override
    public final String getHeader(String name) {
        return this.connection.getHeaderField(name);
    }

    @Override
    public final void setConnectTimeout() {
        // Both timeouts are 60 × 1000 = 60000 milliseconds.
        this.connection.setConnectTimeout(60 * 1000);
    }

    @Override
    public final void setRequestProperty(String key, String value) {
        this.connection.setRequestProperty(key, value);
    }

    @Override
    public final void setReadTimeout() {
        this.connection.setReadTimeout(60 * 1000);
    }

    @Override
    public final Status connect() {
        try {
            this.connection.connect();
        } catch (SocketTimeoutException e) {
            return Status.failure(new AdError(
                ErrorCode.HTTP_URL_CONNECTION_CONNECT_TIMEOUT, null, e));
        } catch (IOException e) {
            return Status.failure(new AdError(
                ErrorCode.HTTP_URL_CONNECTION_CONNECT_FAIL, null, e));
        } catch (Exception e) {
            // Any other exception from connect, such as a runtime one, also becomes a failure
            // status instead of propagating.
            return Status.failure(new AdError(
                ErrorCode.HTTP_URL_CONNECTION_CONNECT_FAIL_OTHER_EXCEPTION, null, e));
        }
        return Status.success();
    }

    @Override
    public final Result<Integer> getResponseCode() {
        try {
            return Result.success(this.connection.getResponseCode());
        } catch (IOException e) {
            return Result.failure(ErrorCode.HTTP_URL_CONNECTION_GET_RESPONSE_CODE);
        }
    }

    @Override
    public final void close() {
        if (this.inputStream != null) {
            try {
                this.inputStream.close();
            } catch (IOException e) {
                // do nothing
            }
            this.inputStream = null;
        }
        // The error stream is closed too, so a non-2xx response leaves no stream open before
        // disconnect.
        InputStream errorStream = this.connection.getErrorStream();
        if (errorStream != null) {
            try {
                errorStream.close();
            } catch (IOException e) {
                // do nothing
            }
        }
        this.connection.disconnect();
        // With the connection nulled, every other method would fail afterwards, so close must be
        // the last call.
        this.connection = null;
    }
}
