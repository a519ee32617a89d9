package com.elvovia.ad.httpdownload;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the Range request header and reads the Content-Range response header
 * ("bytes start-end/length", or "bytes *&#47;length" with a 416).
 */
final class RangeHeaders {
    /**
     * Groups 1 and 2 are the range bounds and are absent for "*"; group 3 is the length or "*".
     */
    private static final Pattern CONTENT_RANGE =
            Pattern.compile("^\\s*bytes\\s+(?:(\\d+)-(\\d+)|\\*)/(\\d+|\\*)\\s*$");

    private RangeHeaders() {
    }

    /**
     * The Range header for length bytes from the given offset; a length of 0 means to the end.
     * Null when the whole file is wanted, so no Range is sent.
     */
    static String rangeHeader(int from, int length) {
        if (length == 0) {
            // A non-zero start with no length gives an open range: from 5 it is "bytes=5-".
            return from == 0 ? null : "bytes=" + from + "-";
        }
        // The end is inclusive: from 3000 with length 3000 gives "bytes=3000-5999".
        return "bytes=" + from + "-" + (from + length - 1);
    }

    /** The first byte's position, or -1 when the header is absent or bad. */
    static int parseStart(String contentRange) {
        return group(contentRange, 1);
    }

    /** The last byte's position, or -1 when the header is absent or bad. */
    static int parseEnd(String contentRange) {
        return group(contentRange, 2);
    }

    /** The whole length, or -1 when the header is absent, bad or gives "*". */
    static int parseLength(String contentRange) {
        return group(contentRange, 3);
    }

    private static int group(String contentRange, int group) {
        if (contentRange == null) {
            return -1;
        }
        Matcher m = CONTENT_RANGE.matcher(contentRange);
        if (!m.matches() || m.group(group) == null || m.group(group).equals("*")) {
            return -1;
        }
        try {
            // Digits too large for an int fail to parse and also give -1.
            return Integer.parseInt(m.group(group));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
