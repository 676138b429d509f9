/*
 * Keeps a live connection table from the session's incremental events and sends it to Flutter as a
 * list of maps, throttled to one send per INTERVAL_MS on the main looper; a disconnect clears the
 * table and sends an empty list at once.
 */
package com.lantatra.sing_box.plugin;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lantatra.sing_box.core.CommandSession;

import io.nekohasekai.libbox.ConnectionEvents;
import io.nekohasekai.libbox.Connections;
import io.nekohasekai.libbox.Libbox;

import java.util.List;
import java.util.Map;

import kotlin.collections.EmptyList;
import kotlinx.coroutines.CoroutineScope;

public final class ConnectionsStreamHandler extends CommandStreamHandler {

    public static final long INTERVAL_MS = 1000L;

    public ConnectionsStreamHandler(CoroutineScope scope) {
        super(scope);
    }

    @Override
    public CommandSession createSession() {
        return new CommandSession(4, true) {
            // Guards connections and scheduled, which the event callbacks and the posted emit both
            // touch.
            private final Object lock = new Object();
            private final android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
            private Connections connections = Libbox.newConnections();
            private boolean scheduled;
            private long lastEmit;

            @Override
            public void onConnectionEvents(ConnectionEvents events) {
                synchronized (lock) {
                    connections.applyEvents(events);
                }
                schedule();
            }

            @Override
            public void onDisconnected() {
                synchronized (lock) {
                    connections = Libbox.newConnections();
                }
                // Sent directly rather than through schedule, so it bypasses the throttle.
                ConnectionsStreamHandler.this.getSink().success(EmptyList.INSTANCE);
            }

            // Emits at most once per INTERVAL_MS; further events are merged into the pending emit.
            private void schedule() {
                synchronized (lock) {
                    if (scheduled)
                        return;
                    scheduled = true;
                }
                // Waits out the rest of the interval since the last emit: lastEmit 10000 and now
                // 10300 give 700 ms; before any emit lastEmit is 0, so the delay is negative and
                // clamped to 0.
                long delay = lastEmit + INTERVAL_MS - SystemClock.elapsedRealtime();
                handler.postDelayed(this::emit, Math.max(delay, 0));
            }

            private void emit() {
                List<Map<String, Object>> data;
                synchronized (lock) {
                    scheduled = false;
                    // Converted under the lock so applyEvents cannot change the table
                    // mid-conversion; scheduled is cleared first, so events that arrive after this
                    // start a new timer.
                    data = Converters.INSTANCE.connections(connections);
                }
                lastEmit = SystemClock.elapsedRealtime();
                ConnectionsStreamHandler.this.getSink().success(data);
            }
        };
    }
}
