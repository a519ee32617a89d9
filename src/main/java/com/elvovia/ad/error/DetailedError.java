/*
 * Exception carrying an error code. toString appends the code's text, and then the cause's text if
 * there is one, to the standard throwable text.
 */
package com.elvovia.ad.error;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.core.ErrorCode;

public class DetailedError extends Exception {
    public final ErrorCode errorCode;

    public DetailedError(@NonNull ErrorCode errorCode, @NonNull String message, @Nullable Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        // The parts are joined with no separator, so the code text follows the message directly.
        return super.toString() +
                errorCode.toString() +
                (getCause() == null ? "" : getCause().toString());
    }
}
