/*
 * Single-method consumer that receives a value, as passed by Task implementations.
 */
package com.elvovia.ad.callback;

public interface Callback<T> {
    void accept(T t);
}
