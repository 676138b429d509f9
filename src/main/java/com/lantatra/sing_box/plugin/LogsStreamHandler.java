/*
 * Streams core logs to Flutter in batches rather than one event per entry. onLogs appends
 * converted entries to a LogEventBuffer, and a Runnable on the main looper drains that buffer
 * every 250 ms and sends any non-null batch through the sink. The timer starts when the session
 * object is built and re-arms itself until the buffer reports closed. onStopped closes the buffer
 * and removes the pending callback. Connecting or clearing logs empties the buffer, while the
 * default log level is sent at once as its own map.
 */
package com.lantatra.sing_box.plugin;

import android.os.Looper;

import com.lantatra.sing_box.core.CommandSession;

import io.nekohasekai.libbox.LogIterator;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlinx.coroutines.CoroutineScope;

/** Polled log stream (250 ms flush — see [LogEventBuffer]). */
public final class LogsStreamHandler extends CommandStreamHandler {

    public LogsStreamHandler(CoroutineScope scope) {
        super(scope);
    }

    @Override
    public CommandSession createSession() {
        return new CommandSession(0, false) {

            final LogEventBuffer buffer = new LogEventBuffer();

            final android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());

            private final Runnable flush = new Runnable() {
                @Override
                public void run() {
                    Map<String, Object> drained = buffer.drain();
                    if (drained != null) {
                        LogsStreamHandler.this.getSink().success(drained);
                    }
                    // Rescheduling only while the buffer is open ends the loop after close;
                    // removeCallbacks in onStopped drops a run that is already queued.
                    if (!buffer.getClosed()) handler.postDelayed(this, 250L);
                }
            };

            {
                handler.postDelayed(flush, 250L);
            }

            @Override
            public void onClearLogs() {
                buffer.clear();
            }

            @Override
            public void onConnected() {
                buffer.clear();
            }

            @Override
            public void onDefaultLogLevel(int defaultLevel) {
                LogsStreamHandler.this.getSink().success(MapsKt.mapOf(new Pair("type", "defaultLevel"), new Pair("level", defaultLevel)));
            }

            @Override
            public void onLogs(LogIterator iterator) {
                buffer.append(Converters.INSTANCE.logEntries(iterator));
            }

            @Override
            public void onStopped() {
                buffer.close();
                handler.removeCallbacks(flush);
            }
        };
    }
}
