// Stand-in for the proxy core's Java API (io.nekohasekai.libbox), which can't be had here.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

public final class ConnectionIterator {
    private final List<Connection> items;
    private int next;

    ConnectionIterator(List<Connection> items) {
        this.items = new ArrayList<>(items);
    }

    public boolean hasNext() {
        return next < items.size();
    }

    public Connection next() {
        return items.get(next++);
    }
}
