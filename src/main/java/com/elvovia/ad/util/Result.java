package com.elvovia.ad.util;

import com.elvovia.ad.core.AdError;
import com.elvovia.ad.core.ErrorCode;

/**
 * Result<T> is a class that holds either (1) an AdError, or (2) a value of type T.
 */
public class Result<T> {

    /**
     * Fields are public and mutable; callers check success before reading value or error.
     */
    public boolean success;
    public AdError error;
    public T value;

    protected Result() {}

    protected Result(boolean success, AdError error, T result) {
        this.success = success;
        this.error = error;
        this.value = result;
    }

    public static <T> Result<T> failure(AdError error) {
        // value is null on failure, and error is null on success.
        return new Result<T>(false, error, null);
    }

    public static <T> Result<T> failure(ErrorCode code) {
        return Result.failure(new AdError(code));
    }

    public static <T> Result<T> success(T value) {
        return new Result<T>(true, null, value);
    }

}
