package com.dorsator.sdk.util.event;

import java.util.ArrayList;

/**
 * Passes an int event to every added listener (the login screens close on 0).
 */
public class ListenerManager {
    private static ListenerManager instance;

    public static synchronized ListenerManager getInstance() {
        if (instance == null) {
            instance = new ListenerManager();
        }
        return instance;
    }

    public interface Listener {
        void onEvent(int event);
    }

    private final ArrayList<Listener> listeners = new ArrayList<Listener>();

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void dispatchEvent(int event) {
        // a copy, since listeners remove themselves while handling the event
        for (Listener listener : new ArrayList<Listener>(listeners)) {
            listener.onEvent(event);
        }
    }
}
