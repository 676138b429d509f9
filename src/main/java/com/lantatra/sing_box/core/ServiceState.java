/*
 * Keeps the current ServiceSnapshot, starting from Stopped with two null fields and 0L. update
 * runs the caller's function on the current snapshot inside a lock, stores the result and posts it
 * to the main looper, where each registered listener receives it in registration order.
 * getCurrent, getStatus and isRunning read the volatile field without locking, so they work from
 * any thread.
 */
package com.lantatra.sing_box.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;

/**
 * Holds the service's latest state snapshot.
 * <br><br>
 * [update] applies a change synchronously (so [getCurrent] returns fresh data immediately) and
 * dispatches the resulting snapshot to listeners on the main looper.
 */
public final class ServiceState {

    // One shared instance holds the latest snapshot for every listener.
    public static final ServiceState INSTANCE = new ServiceState();

    private final Object lock = new Object();
    /**
     * Volatile because the getters read it without the lock while update writes it under the lock.
     */
    private volatile ServiceSnapshot current;

    /**
     * Notified on the main looper whenever the snapshot changes ([update] dispatches every change
     * to main), so an implementation needs no thread confinement.
     */
    public interface Listener {
        void onStateChanged(ServiceSnapshot snapshot);
    }

    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ServiceState() {
        current = new ServiceSnapshot(ServiceStatus.Stopped, null, null, 0L);
    }

    public ServiceSnapshot getCurrent() {
        return current;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Applies [block] to the current snapshot under a lock; listeners are notified only when the
     * result differs from the previous snapshot. Safe to call from any thread; listeners are always
     * notified on the main looper.
     */
    public void update(Function1<? super ServiceSnapshot, ? extends ServiceSnapshot> block) {
        ServiceSnapshot snapshot;
        synchronized (lock) {
            ServiceSnapshot prev = current;
            // block runs while the lock is held, so concurrent updates apply one after another and
            // each sees the previous result. A slow block delays every other update.
            snapshot = block.invoke(prev);
            // On this early return current keeps its old value and nothing is posted.
            if (Intrinsics.areEqual(snapshot, prev)) {
                return;
            }
            current = snapshot;
        }
        // The post happens after the lock is released. Two updates from different threads may
        // therefore be posted in the opposite order to the one they were applied in, although each
        // post carries its own snapshot.
        dispatch(snapshot);
    }

    private void dispatch(final ServiceSnapshot snapshot) {
        mainHandler.post(() -> deliverToListeners(snapshot));
    }

    private static void deliverToListeners(ServiceSnapshot snapshot) {
        // The list is read when the posted task runs, so a listener added after update but before
        // delivery still gets this snapshot.
        for (Listener listener : INSTANCE.listeners) {
            try {
                listener.onStateChanged(snapshot);
            } catch (Throwable ignored) {
                // A broken listener must not block the rest.
            }
        }
    }

    public ServiceStatus getStatus() {
        return current.getStatus();
    }

    public boolean isRunning() {
        // Starting counts as running, while Stopping and Stopped do not. One read of current, so an
        // update between two reads can't fail both comparisons.
        ServiceStatus status = current.getStatus();
        return status == ServiceStatus.Started || status == ServiceStatus.Starting;
    }
}
