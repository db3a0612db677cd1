package com.pelrorio.voice.core.model;

import org.json.JSONObject;

/**
 * The final result of a search.
 */
public class ResponseModel {
    private final String transcript;
    private final String body;

    public ResponseModel(JSONObject json) {
        transcript = json.optString("transcript");
        body = json.toString();
    }

    public String getTranscript() {
        return transcript;
    }

    /**
     * The result as received, in JSON.
     */
    @Override
    public String toString() {
        return body;
    }
}
