/*
 * Collects log entry maps up to a fixed capacity and hands them out in batches through drain, each
 * batch saying whether the receiver should clear its view first; once closed, it ignores all
 * calls.
 */
package com.lantatra.sing_box.plugin;

import java.util.List;
import java.util.Map;

import kotlin.collections.ArrayDeque;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.Pair;

public final class LogEventBuffer {
    private final int capacity;
    private final ArrayDeque<Map<String, ?>> entries = new ArrayDeque<>();
    private boolean dirty;
    /**
     * Starts true so the first drain tells the receiver to start from an empty view.
     */
    private boolean reset = true;
    private volatile boolean closed;

    public LogEventBuffer(int capacity) {
        this.capacity = capacity;
        // A capacity of zero or less is rejected, so the constructor never completes with one.
        if (capacity <= 0) {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }

    public LogEventBuffer() {
        this(500);
    }

    public synchronized void append(List<? extends Map<String, ?>> values) {
        if (closed)
            return;
        // Only the last `capacity` values can survive, so skip the rest.
        int start = Math.max(0, values.size() - capacity);
        // With capacity 500 and 700 values, start is 200 and only the last 500 are copied, each
        // evicting the oldest held entry once full.
        int end = values.size();
        for (int index = start; index < end; index++) {
            if (entries.getSize() == capacity)
                entries.removeFirst();
            entries.addLast(values.get(index));
        }
        // An empty append leaves dirty as it was, so drain still returns null if nothing else
        // changed.
        dirty = dirty || !values.isEmpty();
    }

    public synchronized void clear() {
        if (closed)
            return;
        entries.clear();
        reset = true;
        // dirty is set even though nothing is held, so the next drain sends an empty batch with
        // reset true.
        dirty = true;
    }

    public synchronized void close() {
        closed = true;
        entries.clear();
        dirty = false;
    }

    /**
     * Returns null when closed or unchanged since the last drain; otherwise takes everything held
     * and clears both flags.
     */
    public synchronized Map<String, Object> drain() {
        if (closed || !dirty)
            return null;
        var value = MapsKt.mapOf(
                new Pair("type", "logs"),
                new Pair("reset", reset),
                new Pair("entries", CollectionsKt.toList(entries))
        );
        entries.clear();
        reset = false;
        dirty = false;
        return value;
    }

    public boolean getClosed() {
        return closed;
    }
}
