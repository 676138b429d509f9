// Stand-in for the proxy core's Java API (io.nekohasekai.libbox), which can't be had here.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

public final class OutboundGroupIterator {
    private final List<OutboundGroup> items;
    private int next;

    OutboundGroupIterator(List<OutboundGroup> items) {
        this.items = new ArrayList<>(items);
    }

    public boolean hasNext() {
        return next < items.size();
    }

    public OutboundGroup next() {
        return items.get(next++);
    }
}
