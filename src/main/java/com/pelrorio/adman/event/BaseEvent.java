package com.pelrorio.adman.event;

/**
 * An event of one kind (its key) and one type; it calls the matching method of its listeners.
 */
public abstract class BaseEvent<T extends Enum<T>, L> {
    private final String key;
    private final T type;
    private volatile boolean stopped;

    protected BaseEvent(String key, T type) {
        this.key = key;
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public T getType() {
        return type;
    }

    /**
     * Listeners after the current one are not called for this event.
     */
    public void stopPropagation() {
        stopped = true;
    }

    public boolean isPropagationStopped() {
        return stopped;
    }

    protected abstract void notify(L listener);
}
