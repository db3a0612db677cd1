/*
 * HTTP methods a loader request may use.
 */
package com.pelrorio.core.net;

public enum RequestMethod {
    GET,
    POST
}
