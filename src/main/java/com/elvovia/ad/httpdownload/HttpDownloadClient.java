/*
 * Downloads one resource over HTTP on a HandlerThread that each client creates for itself,
 * reporting to a DownloadListener. start posts a task that opens, configures and connects the
 * connection. That task then posts a second one that checks the status code and reports a range, a
 * full response, a 416 completion or an error. Body reads run as one posted task per 8192-byte
 * chunk, each posting the next. Every ending path (fail, the 416 case, end of stream, cancel)
 * calls release, which closes the connection, nulls the handler and quits the thread, so a client
 * serves a single download and cannot be started again.
 */
package com.elvovia.ad.httpdownload;

import android.os.Handler;
import android.os.HandlerThread;

import com.elvovia.ad.core.AdError;
import com.elvovia.ad.core.ErrorCode;
import com.elvovia.ad.cache.CacheKey;
import com.elvovia.ad.httpconnection.HttpConnection;
import com.elvovia.ad.httpconnection.HttpConnectionFactory;
import com.elvovia.ad.util.Result;
import com.elvovia.ad.util.Status;

import java.net.HttpURLConnection;

public final class HttpDownloadClient {
    /**
     * Set by start's first task and nulled by release.
     */
    HttpConnection connection;
    HttpConnectionFactory connectionFactory;
    /**
     * Owned by this client; it lives from the constructor until release quits it.
     */
    private HandlerThread thread;

    final CacheKey request;
    final DownloadListener listener;
    /**
     * Nulled by release; cancel reads it to tell whether the download is still running.
     */
    Handler handler;

    /**
     * The thread starts here, so a client holds a live thread until release even if start is never
     * called.
     */
    public HttpDownloadClient(CacheKey request, DownloadListener
                              listener, HttpConnectionFactory connectionFactory) {
        this.request = request;
        this.listener = listener;
        this.connectionFactory = connectionFactory;
        // http client has a dedicated thread for itself.
        this.thread = new HandlerThread(String.format(
            "HttpDownloadClient for %s", request.primary));
        this.thread.start();
        this.handler = new Handler(this.thread.getLooper());
    }

    /**
     * Posted at the front of the queue so it runs before any pending read or response step; once
     * release() has nulled the handler, the download has ended and there is nothing to cancel.
     */
    public final void cancel() {
        Handler handler = this.handler;
        if (handler == null) {
            return;
        }
        handler.postAtFrontOfQueue(new Runnable(){

            @Override
            public final void run() {
                // client abort.
                HttpDownloadClient.this.listener.onCancelled();
                // release quits the looper, which discards tasks still queued, such as the next
                // chunk read or the status check, so no further listener call follows onCancelled.
                HttpDownloadClient.this.release();
            }
        });
    }

    /**
     * from and to go to RangeHeaders.rangeHeader; when it returns null no Range header is sent.
     */
    public final void start(final int from, final int to) {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                // open the url connection.
                Result<HttpConnection> openResult =
                    HttpDownloadClient.this.connectionFactory.open(
                        HttpDownloadClient.this.request.primary);
                if (!openResult.success) {
                    HttpDownloadClient.this.fail(openResult.error);
                    return;
                }
                HttpDownloadClient.this.connection = openResult.value;
                // configure the url connection.
                HttpDownloadClient.this.connection.setConnectTimeout();
                // Both timeouts are set before connect so that the underlying connection applies
                // them.
                HttpDownloadClient.this.connection.setReadTimeout();
                // arrange Range header if needed.
                String range = RangeHeaders.rangeHeader(from, to);
                if (range != null) {
                    HttpDownloadClient.this.connection.setRequestProperty("Range", range);
                }
                // connect to the url.
                Status connectStatus = HttpDownloadClient.this.connection.connect();
                if (!connectStatus.success) {
                    HttpDownloadClient.this.fail(connectStatus.error);
                    return;
                }
                final HttpDownloadClient client = HttpDownloadClient.this;
                // The status check is a separate queued task, so a cancel posted at the front of
                // the queue can run between connecting and reading the response.
                client.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Result<Integer> scResult =
                            client.connection.getResponseCode();
                        if (!scResult.success) {
                            client.fail(scResult.error);
                            return;
                        }
                        int statusCode = scResult.value;
                        // A 206 reply must carry a Content-Range whose start, end and total length
                        // all parse; each parse result below zero fails the download with its own
                        // error code.
                        if (statusCode == HttpURLConnection.HTTP_PARTIAL) {
                            // check and determine the range.
                            String contentRange = client.connection.getHeader("Content-Range");
                            // Checked before parseEnd, so a header lacking everything reports the
                            // start error.
                            int start = RangeHeaders.parseStart(contentRange);
                            if (start < 0) {
                                client.fail(new AdError(
                                    ErrorCode.HTTP_DOWNLOAD_CLIENT_CONTENT_RANGE_START_POSITION_UNAVAILABLE_FOR_206));
                                return;
                            }
                            int end = RangeHeaders.parseEnd(contentRange);
                            if (end < 0) {
                                client.fail(new AdError(
                                    ErrorCode.HTTP_DOWNLOAD_CLIENT_CONTENT_RANGE_END_POSITION_UNAVAILABLE_FOR_206));
                                return;
                            }
                            int totalLength = RangeHeaders.parseLength(contentRange);
                            if (totalLength < 0) {
                                client.fail(new AdError(
                                    ErrorCode.HTTP_DOWNLOAD_CLIENT_CONTENT_RANGE_WHOLE_LENGTH_UNAVAILABLE_FOR_206));
                                return;
                            }
                            // notify the listener
                            client.listener.onRangeResponse(start, end, totalLength);
                            client.readChunk();
                        } else if (statusCode == 416) {
                            // check total length
                            String contentRange = client.connection.getHeader("Content-Range");
                            // On a 416 the server rejected the requested range. The listener gets
                            // the total length, and the download then completes with no body read.
                            int totalLength = RangeHeaders.parseLength(contentRange);
                            if (totalLength < 0) {
                                client.fail(new AdError(
                                    ErrorCode.HTTP_DOWNLOAD_CLIENT_CONTENT_RANGE_WHOLE_LENGTH_UNAVAILABLE_FOR_416));
                                return;
                            }
                            client.listener.onRangeUnsatisfiable(totalLength);
                            // complete and end
                            client.listener.onComplete();
                            client.release();
                        } else if (statusCode / 100 == 2) {
                            // full content response
                            client.listener.onFullResponse();
                            // Any other 2xx, such as 200, means the whole body follows; 206 never
                            // reaches here because it is tested first.
                            client.readChunk();
                        } else if (statusCode / 100 == 3) {
                            // 3xx, 4xx and 5xx each map to their own error code; any other code,
                            // such as 1xx, maps to a generic one.
                            client.fail(new AdError(
                                ErrorCode.HTTP_DOWNLOAD_CLIENT_UNEXPECTED_RESPONSE_CODE_3XX));
                        } else if (statusCode / 100 == 4) {
                            client.fail(new AdError(
                                ErrorCode.HTTP_DOWNLOAD_CLIENT_UNEXPECTED_RESPONSE_CODE_4XX));
                        } else if (statusCode / 100 == 5) {
                            client.fail(new AdError(
                                ErrorCode.HTTP_DOWNLOAD_CLIENT_UNEXPECTED_RESPONSE_CODE_5XX));
                        } else {
                            client.fail(new AdError(
                                ErrorCode.HTTP_DOWNLOAD_CLIENT_UNEXPECTED_RESPONSE_CODE));
                        }
                    }
                });
            }
        });
    }

    /**
     * Reports the error, then releases; each caller returns right after, since the connection and
     * handler are gone.
     */
    final void fail(AdError error) {
        this.listener.onDownloadError(error);
        this.release();
    }

    /**
     * Each read uses a fresh 8192-byte array, so the listener can keep the array it receives; only
     * its first size bytes are data.
     */
    final void readChunk() {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                // read the data from the stream till a negative count is returned.
                byte[] chunk = new byte[8192];
                Result<Integer> readResult =
                    HttpDownloadClient.this.connection.read(chunk);
                if (!readResult.success) {
                    HttpDownloadClient.this.fail(readResult.error);
                    return;
                }
                int bytesRead = readResult.value;
                // A negative count ends the stream and completes the download; a zero count is
                // passed on as data and reading continues.
                if (bytesRead < 0) {
                    HttpDownloadClient.this.listener.onComplete();
                    HttpDownloadClient.this.release();
                    return;
                }
                HttpDownloadClient.this.listener.onData(chunk, bytesRead);
                // Posting each read instead of looping lets a cancel at the front of the queue run
                // between chunks.
                HttpDownloadClient.this.readChunk();
            }
        });
    }

    /**
     * Runs on the client thread. Nulling the handler makes later cancel calls return at once, and
     * quitting the thread drops any task still queued behind the current one.
     */
    final void release() {
        if (this.connection != null) {
            this.connection.close();
            this.connection = null;
        }
        this.handler = null;
        this.thread.quit();
        this.thread = null;
    }
}
