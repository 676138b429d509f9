/*
 * Fans out core notifications to listeners. publish posts one task to the main looper, and that
 * task hands the same map to each listener registered at the moment it runs, in registration
 * order. addListener and removeListener work from any thread. The copy-on-write list lets a
 * listener remove itself during delivery without disturbing the loop.
 */
package com.lantatra.sing_box.core;

import java.util.Map;

/**
 * Delivers notifications from the in-process sing-box core to registered listeners on the main
 * looper.
 */
public final class CoreNotifications {

    // One shared instance serves every listener.
    public static final CoreNotifications INSTANCE = new CoreNotifications();

    /**
     * Duplicates are kept: a listener added twice gets each notification twice, and one
     * removeListener call drops only one occurrence.
     */
    private final java.util.concurrent.CopyOnWriteArrayList<Listener> listeners =
            new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Receives notifications on the main looper ([publish] posts every call there before delivery).
     */
    public interface Listener {
        void onNotification(Map<String, ? extends Object> notification);
    }

    private CoreNotifications() {
    }

    /**
     * Posts [notification] to every registered listener on the main looper.
     */
    public void publish(final Map<String, ? extends Object> notification) {
        // The list is read when the posted task runs, not when publish is called, so a listener
        // added in between still gets this notification.
        mainHandler.post(() -> {
            for (Listener listener : listeners) {
                try {
                    listener.onNotification(notification);
                } catch (Throwable ignored) {
                    // A broken listener must not block the rest.
                }
            }
        });
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
}
