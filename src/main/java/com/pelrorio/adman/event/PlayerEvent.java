/*
 * Defines the player event delivered under the key "player". Listeners read only its type; on
 * PROGRESS, DefaultAdmanView asks the player itself for position and duration.
 */
package com.pelrorio.adman.event;

/**
 * What the ad's player reports.
 */
public class PlayerEvent extends BaseEvent<PlayerEvent.Type, PlayerEvent.Listener> {
    public static final String TYPE = "player";

    /**
     * AdmanVoice swallows the first COMPLETE of a voice ad and dispatches a new one later.
     */
    public enum Type {
        PREPARE,
        READY,
        PLAYING,
        PLAY,
        PAUSE,
        PROGRESS,
        SKIPPABLE,
        CLOSEABLE,
        COMPLETE,
        FAILED
    }

    public interface Listener {
        void onPlayerEvent(PlayerEvent event);
    }

    public PlayerEvent(Type type) {
        super(TYPE, type);
    }

    @Override
    protected void notify(Listener listener) {
        listener.onPlayerEvent(this);
    }
}
