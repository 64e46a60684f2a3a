/*
 * Generic callback that receives one value of type T.
 */
package com.zalvovan.googleplay.internal;

public interface Callback<T> {
    void invoke(T value);
}
