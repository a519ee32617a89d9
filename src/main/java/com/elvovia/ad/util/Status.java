package com.elvovia.ad.util;

import com.elvovia.ad.core.AdError;
import com.elvovia.ad.core.ErrorCode;

/**
 * Status is a Result without a value: it holds either success or an AdError.
 */
public final class Status extends Result<Void> {

    /**
     * Always carries a null value; errors come only from the failure factories.
     */
    private Status(boolean success, AdError error) {
        super(success, error, null);
    }

    public static Status success() {
        return new Status(true, null);
    }

    public static Status failure(AdError error) {
        return new Status(false, error);
    }

    public static Status failure(ErrorCode code) {
        return Status.failure(new AdError(code));
    }

}
