/*
 * Checked exception for VAST failures, carrying an optional cause.
 */
package com.pelrorio.vast;

public class VASTException extends Exception {
    public VASTException(String message) {
        super(message);
    }

    public VASTException(String message, Throwable cause) {
        super(message, cause);
    }
}
