package com.pelrorio.adman.voice;

import com.pelrorio.adman.event.BaseEvent;

/**
 * The course of a voice answer. RESPONSE carries the chosen response and its sender ("voice", a
 * view's button, or null from the app); UPDATE and a voice RESPONSE carry the words heard.
 */
public class VoiceEvent extends BaseEvent<VoiceEvent.Type, VoiceEvent.Listener> {
    public static final String TYPE = "voice";

    public enum Type {
        START,
        UPDATE,
        RESPONSE,
        FAIL,
        STOP
    }

    public interface Listener {
        void onVoiceEvent(VoiceEvent event);
    }

    private final String sender;
    private final VoiceResponse response;
    private final String transcript;

    public VoiceEvent(Type type, String sender, VoiceResponse response) {
        this(type, sender, response, null);
    }

    public VoiceEvent(Type type, String sender, VoiceResponse response, String transcript) {
        super(TYPE, type);
        this.sender = sender;
        this.response = response;
        this.transcript = transcript;
    }

    public String getSender() {
        return sender;
    }

    public VoiceResponse getResponse() {
        return response;
    }

    public String getTranscript() {
        return transcript;
    }

    @Override
    protected void notify(Listener listener) {
        listener.onVoiceEvent(this);
    }
}
