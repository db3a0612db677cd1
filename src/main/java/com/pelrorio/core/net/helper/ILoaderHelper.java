/*
 * Wraps loader work in an AsyncTask that takes no parameters and yields D.
 */
package com.pelrorio.core.net.helper;

import android.os.AsyncTask;

import com.pelrorio.core.async.IAsyncTaskContent;

public interface ILoaderHelper<D> {
    AsyncTask<Void, Void, D> buildConnectionTask(IAsyncTaskContent<D> content);
}
