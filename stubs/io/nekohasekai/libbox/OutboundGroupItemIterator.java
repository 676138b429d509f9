// Stand-in for the proxy core's Java API (io.nekohasekai.libbox), which can't be had here.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

public final class OutboundGroupItemIterator {
    private final List<OutboundGroupItem> items;
    private int next;

    OutboundGroupItemIterator(List<OutboundGroupItem> items) {
        this.items = new ArrayList<>(items);
    }

    public boolean hasNext() {
        return next < items.size();
    }

    public OutboundGroupItem next() {
        return items.get(next++);
    }
}
