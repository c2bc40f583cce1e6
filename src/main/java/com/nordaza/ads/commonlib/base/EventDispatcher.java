/*
 * Keeps a registry of controllers and the event types they listen for, and forwards each
 * dispatched event to the matching ones. Adding and removing are synchronized. dispatch copies the
 * matches under the lock and calls onEvent outside it, so a listener may add or remove listeners
 * while it is being notified.
 */
package com.nordaza.ads.commonlib.base;

import java.util.ArrayList;
import java.util.List;

/**
 * Delivers SDK events (3 = app installed) to the controllers registered for them.
 */
public class EventDispatcher {
    private static EventDispatcher instance = new EventDispatcher();

    /**
     * listeners.get(i) is registered for types.get(i); both lists must change together to keep the
     * indexes aligned.
     */
    private final List<BaseAdController> listeners = new ArrayList<>();
    private final List<Integer> types = new ArrayList<>();

    public static EventDispatcher getInstance() {
        return instance;
    }

    public synchronized void addListener(BaseAdController listener, int eventType) {
        for (int i = 0; i < listeners.size(); i++) {
            // The Integer is unboxed to int, so values are compared rather than object identity;
            // an existing pair makes the call a no-op.
            if (listeners.get(i) == listener && types.get(i) == eventType) {
                return;
            }
        }
        listeners.add(listener);
        types.add(eventType);
    }

    public synchronized void removeListener(BaseAdController listener) {
        // Walks backwards so a removal does not shift entries still to be checked; drops every
        // pair for this controller, whatever its type.
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (listeners.get(i) == listener) {
                listeners.remove(i);
                types.remove(i);
            }
        }
    }

    public void dispatch(int eventType, Object arg) {
        List<BaseAdController> targets = new ArrayList<>();
        synchronized (this) {
            for (int i = 0; i < listeners.size(); i++) {
                if (types.get(i) == eventType) {
                    targets.add(listeners.get(i));
                }
            }
        }
        for (BaseAdController target : targets) {
            target.onEvent(eventType, arg);
        }
    }
}
