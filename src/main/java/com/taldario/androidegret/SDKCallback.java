package com.taldario.androidegret;

/**
 * Result of a platform or SDK call: code 0 is success, data carries the payload.
 */
public interface SDKCallback<T> {
    void callback(int code, T data);
}
