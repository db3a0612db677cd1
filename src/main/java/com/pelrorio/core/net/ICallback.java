package com.pelrorio.core.net;

/**
 * Result of an asynchronous call: exactly one of the two methods is called.
 */
public interface ICallback<T> {
    void onSuccess(T result);

    void onFail(Throwable error);
}
