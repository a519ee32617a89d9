/*
 * Hands a callback to an implementation that later calls it with a value of type T.
 */
package com.elvovia.ad.callback;

import androidx.annotation.NonNull;

public interface Task<T> {
    void execute(@NonNull final Callback<T> callback);
}
