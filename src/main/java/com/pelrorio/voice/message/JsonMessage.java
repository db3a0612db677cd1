package com.pelrorio.voice.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A text message: {"path": "...", "model": {...}}. The path names what the model is.
 */
public class JsonMessage {
    private final String path;
    private final JSONObject model;

    public JsonMessage(String path, JSONObject model) {
        this.path = path;
        this.model = model;
    }

    public static JsonMessage parse(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        return new JsonMessage(json.getString("path"), json.optJSONObject("model"));
    }

    public String getPath() {
        return path;
    }

    /**
     * Builds the model class from the message's model through its JSONObject constructor.
     */
    public <T> T getModel(Class<T> type) throws JSONException {
        try {
            return type.getConstructor(JSONObject.class).newInstance(model);
        } catch (ReflectiveOperationException e) {
            throw new JSONException(type.getName() + ": " + e);
        }
    }

    public String pack() throws JSONException {
        return new JSONObject().put("path", path).put("model", model).toString();
    }

    @Override
    public String toString() {
        return path + " " + model;
    }
}
