/*
 * Error value with a code plus an optional message and cause; the single-argument constructor
 * leaves both null.
 */
package com.elvovia.ad.core;

public final class AdError {
    public final ErrorCode code;

    public final String message;
    public final Throwable cause;

    public AdError(ErrorCode code) {
        this(code, null, null);
    }

    public AdError(ErrorCode code, String message, Throwable cause) {
        this.code = code;
        this.message = message;
        this.cause = cause;
    }
}
