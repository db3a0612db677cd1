/*
 * Defines the ad-level event delivered under the key "adman" to AdmanEvent.Listener.
 * DefaultAdmanView draws its overlay on STARTED and closes it on COMPLETED, SKIPPED or FAILED.
 */
package com.pelrorio.adman.event;

/**
 * What happens to the ad as a whole, for the app.
 */
public class AdmanEvent extends BaseEvent<AdmanEvent.Type, AdmanEvent.Listener> {
    public static final String TYPE = "adman";

    public enum Type {
        PREPARE,
        NONE,
        READY,
        STARTED,
        FAILED,
        SKIPPED,
        COMPLETED
    }

    public interface Listener {
        void onAdmanEvent(AdmanEvent event);
    }

    public AdmanEvent(Type type) {
        super(TYPE, type);
    }

    @Override
    protected void notify(Listener listener) {
        listener.onAdmanEvent(this);
    }
}
