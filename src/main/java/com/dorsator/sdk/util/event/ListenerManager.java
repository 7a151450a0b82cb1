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
        // a copy, since listeners remove themselves while handling the event; newest first, so the pages
        // on top close before the login page acts (100 re-opens the own-account login, which finds its views by id)
        ArrayList<Listener> copy = new ArrayList<Listener>(listeners);
        for (int i = copy.size() - 1; i >= 0; i--) {
            copy.get(i).onEvent(event);
        }
    }
}
