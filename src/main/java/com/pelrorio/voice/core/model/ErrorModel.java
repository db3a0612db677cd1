/*
 * Reads the error field of a JSON message; optString returns a default instead of throwing when
 * the field is missing.
 */
package com.pelrorio.voice.core.model;

import org.json.JSONObject;

public class ErrorModel {
    private final String error;

    public ErrorModel(JSONObject json) {
        error = json.optString("error");
    }

    public String getError() {
        return error;
    }
}
