package com.pelrorio.voice.core.model;

import org.json.JSONObject;

/**
 * A partial transcript: the words recognised so far.
 */
public class TranscriptModel {
    private final String transcript;

    public TranscriptModel(JSONObject json) {
        transcript = json.optString("transcript");
    }

    public String getTranscript() {
        return transcript;
    }
}
