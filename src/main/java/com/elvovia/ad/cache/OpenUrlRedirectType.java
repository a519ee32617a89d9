package com.elvovia.ad.cache;

import com.elvovia.ad.core.ErrorCode;
import com.elvovia.ad.error.UnknownDetailedErrorCode;

/**
 * Describes how to open a URL
 */
public enum OpenUrlRedirectType {
    /** Open the URL in a browser. */
    REDIRECT_IN_BROWSER(0),
    /** Open the URL in a webview. */
    REDIRECT_IN_WEBVIEW(1);

    /** Code information that represents this type */
    public final int code;

    OpenUrlRedirectType(int code) {
        this.code = code;
    }

    /**
     * Only 0 and 1 resolve. Any other value throws rather than falling back to opening in the
     * browser.
     */
    public static OpenUrlRedirectType fromCode(int code) throws UnknownDetailedErrorCode {
        for (OpenUrlRedirectType s : values()) {
            if (s.code == code) {
                return s;
            }
        }
        throw new UnknownDetailedErrorCode(
                ErrorCode.ENUM_UNKNOWN_OPEN_URL_REDIRECT_TYPE, code);
    }
}
