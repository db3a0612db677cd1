/*
 * Contract for an asynchronous request whose result of type D, or its error, goes to the callback.
 */
package com.pelrorio.core.net;

import java.util.Map;

public interface ILoader<D> {
    void request(String url, RequestMethod method, Map<String, String> headers, ICallback<D> callback);
}
