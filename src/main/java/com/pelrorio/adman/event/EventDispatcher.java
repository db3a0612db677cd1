/*
 * Keeps, per event key, a list of listeners sorted by descending priority and delivers events to
 * them in that order. addListener and removeListener edit the lists under the instance lock.
 * dispatch copies the key's list under the lock and then calls each listener outside it, checking
 * the event's stop flag before each call. A listener may therefore add or remove listeners during
 * a dispatch without changing who receives the current event.
 */
package com.pelrorio.adman.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Calls the listeners of an event's kind, highest priority first, listeners of equal priority in
 * the order they were added; a listener may stop the rest from seeing an event. Events may be
 * dispatched from any thread.
 */
public class EventDispatcher {
    private static final int DEFAULT_PRIORITY = 0;

    private static class Entry {
        final Object listener;
        final int priority;

        Entry(Object listener, int priority) {
            this.listener = listener;
            this.priority = priority;
        }
    }

    private final Map<String, List<Entry>> listeners = new HashMap<>();

    public void addListener(String type, Object listener) {
        addListener(type, listener, DEFAULT_PRIORITY);
    }

    public synchronized void addListener(String type, Object listener, int priority) {
        // Adding a listener that is already registered under the key first removes it, so
        // re-adding it moves it to its new priority instead of duplicating it.
        removeListener(type, listener);
        List<Entry> list = listeners.get(type);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(type, list);
        }
        int index = 0;
        // The >= puts a new entry after all entries of equal priority. With priorities 20, 0, 0,
        // -10 present, a new 0 lands at index 3, just before the -10.
        while (index < list.size() && list.get(index).priority >= priority) {
            index++;
        }
        list.add(index, new Entry(listener, priority));
    }

    public synchronized void removeListener(String type, Object listener) {
        List<Entry> list = listeners.get(type);
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                // Listeners are matched by identity, not equals, and only the first match is
                // removed.
                if (list.get(i).listener == listener) {
                    list.remove(i);
                    return;
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <L> void dispatch(BaseEvent<?, L> event) {
        List<Entry> list;
        synchronized (this) {
            List<Entry> current = listeners.get(event.getKey());
            if (current == null) {
                return;
            }
            // The snapshot is taken so that listeners can be called without holding the lock.
            list = new ArrayList<>(current);
        }
        for (Entry entry : list) {
            // stopPropagation called inside a listener takes effect at the next entry, so
            // lower-priority listeners never see that event.
            if (event.isPropagationStopped()) {
                return;
            }
            event.notify((L) entry.listener);
        }
    }
}
