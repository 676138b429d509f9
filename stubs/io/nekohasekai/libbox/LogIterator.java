// Stand-in for the proxy core's Java API (io.nekohasekai.libbox), which can't be had here.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

public final class LogIterator {
    private final List<LogEntry> items;
    private int next;

    LogIterator(List<LogEntry> items) {
        this.items = new ArrayList<>(items);
    }

    public boolean hasNext() {
        return next < items.size();
    }

    public LogEntry next() {
        return items.get(next++);
    }
}
