package com.pelrorio.voice.core.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the client asks for, sent as the first message of a search.
 */
public class RequestModel {
    /**
     * IETF tag of the spoken language, e.g. "en-US".
     */
    public String language;
    /**
     * Name of the recogniser to use.
     */
    public String source;

    public RequestModel(String language, String source) {
        this.language = language;
        this.source = source;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("language", language).put("source", source);
    }
}
