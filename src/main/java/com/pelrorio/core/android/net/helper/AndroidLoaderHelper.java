/*
 * Adapts an IAsyncTaskContent to an AsyncTask with no parameters or progress.
 */
package com.pelrorio.core.android.net.helper;

import android.os.AsyncTask;

import com.pelrorio.core.async.IAsyncTaskContent;
import com.pelrorio.core.net.helper.ILoaderHelper;

/**
 * Runs doCall on a background thread, then reports the result and releases the content on the
 * main thread.
 */
public class AndroidLoaderHelper<D> implements ILoaderHelper<D> {

    @Override
    public AsyncTask<Void, Void, D> buildConnectionTask(final IAsyncTaskContent<D> content) {
        return new AsyncTask<Void, Void, D>() {
            private Throwable error;

            @Override
            protected D doInBackground(Void... params) {
                try {
                    return content.doCall();
                } catch (Throwable t) {
                    // The throwable is kept rather than thrown, so no failure escapes the
                    // background thread; onPostExecute reads it after doInBackground returns.
                    error = t;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(D result) {
                try {
                    // onSuccess is reached only when doCall returned normally, possibly with null.
                    if (error != null) {
                        content.onFail(error);
                    } else {
                        content.onSuccess(result);
                    }
                } finally {
                    // In finally, so release happens even when a callback throws.
                    content.doRelease();
                }
            }
        };
    }
}
