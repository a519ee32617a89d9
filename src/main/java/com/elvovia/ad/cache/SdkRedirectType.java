package com.elvovia.ad.cache;

import com.elvovia.ad.core.ErrorCode;
import com.elvovia.ad.error.UnknownDetailedErrorCode;

/**
 * Codes run from 0 to 4. REDIRECT_IN_BROWSER and REDIRECT_IN_WEBVIEW share codes 0 and 1 with
 * OpenUrlRedirectType, but the two enums are separate types.
 */
public enum SdkRedirectType {
    /** Redirect in a browser. */
    REDIRECT_IN_BROWSER(0),
    /** Redirect in a webview. */
    REDIRECT_IN_WEBVIEW(1),
    BEACON(2),
    REDIRECT_TO_APP(3),
    /** No redirect. */
    NONE(4);

    /** Code information that represents this type */
    public final int code;

    SdkRedirectType(int code) {
        this.code = code;
    }

    /**
     * An unknown code throws with ENUM_UNKNOWN_SDK_REDIRECT_TYPE, and no value is returned as a
     * default.
     */
    public static SdkRedirectType fromCode(int code) throws UnknownDetailedErrorCode {
        for (SdkRedirectType s : values()) {
            if (s.code == code) {
                return s;
            }
        }
        throw new UnknownDetailedErrorCode(
                ErrorCode.ENUM_UNKNOWN_SDK_REDIRECT_TYPE, code);
    }
}
