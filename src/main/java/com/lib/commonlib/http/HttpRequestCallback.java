/*
 * Carries one request's outcome: a typed result or the failing exception.
 */
package com.lib.commonlib.http;

public interface HttpRequestCallback<T> {

    void onResult(T result);

    void onError(Exception e);
}
