package com.pelrorio.core.async;

/**
 * Work that a task runs: doCall off the calling thread, then onSuccess or onFail, then doRelease.
 */
public interface IAsyncTaskContent<D> {
    D doCall() throws Exception;

    void doRelease();

    void onSuccess(D data);

    void onFail(Throwable t);
}
