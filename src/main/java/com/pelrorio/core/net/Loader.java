/*
 * Abstract HTTP loader built on OkHttp that returns a typed result D through a callback. request
 * stores the URL, method, headers and callback, then hands the loader to a connection task built
 * by its helper; doCall runs the request, and onSuccess or onFail forward the outcome to the
 * callback if one is set. Subclasses implement onResponse to turn a successful response into D.
 * Redirects are followed manually with cycle detection, and doRelease clears the form, the
 * redirect history and the busy flag between uses.
 */
package com.pelrorio.core.net;

import android.os.Build;

import com.pelrorio.core.async.IAsyncTaskContent;
import com.pelrorio.core.net.helper.HelperFactory;
import com.pelrorio.core.net.helper.ILoaderHelper;

import java.net.ConnectException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class Loader<D> implements ILoader<D>, IAsyncTaskContent<D> {
    /**
     * Process-wide: setUserAgent changes the header for every loader; the default is "Android "
     * plus the OS release.
     */
    private static String userAgent;

    static {
        userAgent = "Android " + Build.VERSION.RELEASE;
    }

    protected ILoaderHelper<D> helper;

    protected ICallback<D> callback;

    protected String url;
    protected Map<String, String> headers;
    protected Map<String, String> form;
    protected RequestMethod method;
    protected Set<String> redirectSet;

    protected int timeout;
    protected boolean busy;

    public static String getUserAgent() {
        return userAgent;
    }

    public static void setUserAgent(String newAgent) {
        userAgent = newAgent;
    }

    public Loader() {
        this(null);
    }

    public Loader(ILoaderHelper<D> helper) {
        // A null helper falls back to the factory default, so both constructors yield a usable
        // loader.
        this.helper = (helper == null) ? HelperFactory.buildHelper() : helper;
        this.busy = false;
        // Milliseconds; applied only as the connect timeout.
        this.timeout = 10000;
    }


    @Override
    public void request(String url, RequestMethod method, Map<String, String> headers, ICallback<D> callback) {
        this.url = url;
        this.method = method;
        this.headers = headers;
        this.callback = callback;
        // Fields are overwritten per call, so one loader serves one request at a time.
        helper.buildConnectionTask(this).execute();
    }

    public void GET(String url) {
        request(url, RequestMethod.GET, null, null);
    }

    public void GET(String url, ICallback<D> callback) {
        request(url, RequestMethod.GET, null, callback);
    }

    public void GET(String url, Map<String, String> headers, ICallback<D> callback) {
        request(url, RequestMethod.GET, headers, callback);
    }

    public void POST(String url, Map<String, String> form, ICallback<D> callback) {
        // The form is set before request because request does not take one; it stays until
        // doRelease, and GET never builds a body from it.
        this.form = form;
        request(url, RequestMethod.POST, null, callback);
    }

    protected void checkIsBusy() throws ConnectException {
        if (busy) throw new ConnectException("Connection is busy for " + url);
    }

    protected RequestBody buildBody() {
        FormBody.Builder builder = new FormBody.Builder();
        if (form != null) {
            for (Map.Entry<String, String> entry : form.entrySet()) {
                builder.add(entry.getKey(), entry.getValue());
            }
        }
        // A null form still produces a valid, empty form body.
        return builder.build();
    }

    protected D runRequest(String url) throws Exception {
        Response response = null;

        try {
            checkIsBusy();
            Request.Builder builder = new Request.Builder();
            builder = builder.url(url).header("User-Agent", userAgent);
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    // header() replaces earlier values, so a caller's User-Agent entry overrides
                    // the default set above.
                    builder = builder.header(entry.getKey(), entry.getValue());
                }
            }

            switch (method) {
                case GET:
                    builder = builder.get();
                    break;

                case POST:
                    builder = builder.post(buildBody());
                    break;

                default:
                    throw new ConnectException("Unsupported request method: " + method + " for " + this.url);
            }

            // timeout is in milliseconds
            OkHttpClient client = (new OkHttpClient.Builder().connectTimeout(timeout, TimeUnit.MILLISECONDS)).build();
            response = client.newCall(builder.build()).execute();
            // Runs before the finally block closes the response, so onResponse must read the body
            // before returning; on a redirect this response stays open until the nested request
            // returns.
            return processResponse(response);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    private D processResponse(Response response) throws Exception {
        if (response.isRedirect()) {
            String location = response.header("Location");
            if (location == null) {
                throw new ConnectException("Incorrect Redirect for " + url);
            }
            // The starting URL is not recorded, so a cycle is caught one hop late: A redirects to
            // B, set {B}; B to A, set {B, A}; A to B again finds B and throws.
            if (redirectSet == null) {
                redirectSet = new HashSet<>();
            }
            if (redirectSet.contains(location)) {
                throw new ConnectException("Cyclic Redirect for " + this.url);
            }
            redirectSet.add(location);
            // Recursion re-applies the same method, headers and form to the new location.
            return runRequest(location);
        } else {
            if (response.isSuccessful()) {
                return onResponse(response);
            } else {
                // Non-redirect, non-2xx statuses fail with the code in the message; messages name
                // the original URL, not the redirected one.
                throw new ConnectException("HTTP status code " + response.code() + " for " + url);
            }
        }
    }

    @Override
    public D doCall() throws Exception {
        return runRequest(url);
    }

    @Override
    public void doRelease() {
        form = null;
        redirectSet = null;
        busy = false;
    }

    @Override
    public void onSuccess(D data) {
        if (callback != null) {
            callback.onSuccess(data);
        }
    }

    @Override
    public void onFail(Throwable t) {
        if (callback != null) {
            callback.onFail(t);
        }
    }

    protected abstract D onResponse(Response response) throws Exception;
}
