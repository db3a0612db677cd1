package com.pelrorio.adman.event;

/**
 * A command to the player: from the public calls, the banner and the views.
 */
public class ControlEvent extends BaseEvent<ControlEvent.Type, ControlEvent.Listener> {
    public static final String TYPE = "control";

    public enum Type {
        RESUME,
        PAUSE,
        SKIP,
        CLICK
    }

    public interface Listener {
        void onControlEvent(ControlEvent event);
    }

    public ControlEvent(Type type) {
        super(TYPE, type);
    }

    @Override
    protected void notify(Listener listener) {
        listener.onControlEvent(this);
    }
}
