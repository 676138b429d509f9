// Stand-in for the proxy core's Java API (io.nekohasekai.libbox), which can't be had here.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A connection table built from ConnectionEvents. */
public final class Connections {
    private final Map<String, Connection> rows = new LinkedHashMap<>();
    private List<Connection> order = new ArrayList<>();

    Connections() {
    }

    public void applyEvents(ConnectionEvents events) {
        if (events == null) {
            return;
        }
        if (events.reset) {
            rows.clear();
        }
        for (Connection c : events.snapshots) {
            rows.put(c.id, c);
        }
        for (String id : events.removed) {
            rows.remove(id);
        }
        order = new ArrayList<>(rows.values());
    }

    /** Newest first (by createdAt), ties by id. */
    public void sortByDate() {
        order.sort((a, b) -> a.createdAt != b.createdAt
                ? Long.compare(b.createdAt, a.createdAt) : a.id.compareTo(b.id));
    }

    public ConnectionIterator iterator() {
        return new ConnectionIterator(order);
    }
}
