// Stand-in for the proxy core's Java API (io.nekohasekai.libbox), which can't be had here.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

public final class RoutePrefixIterator {
    private final List<RoutePrefix> items;
    private int next;

    RoutePrefixIterator(List<RoutePrefix> items) {
        this.items = new ArrayList<>(items);
    }

    public boolean hasNext() {
        return next < items.size();
    }

    public RoutePrefix next() {
        return items.get(next++);
    }
}
