// Stand-in for the proxy core's Java API (io.nekohasekai.libbox), which can't be had here.
package io.nekohasekai.libbox;

import java.util.List;

/** A selector or urltest outbound with its members. */
public final class OutboundGroup {
    private final String tag;
    private final String type;
    private final boolean selectable;
    private final String selected;
    private final boolean isExpand;
    private final List<OutboundGroupItem> items;

    OutboundGroup(String tag, String type, boolean selectable, String selected, boolean isExpand,
            List<OutboundGroupItem> items) {
        this.tag = tag;
        this.type = type;
        this.selectable = selectable;
        this.selected = selected;
        this.isExpand = isExpand;
        this.items = items;
    }

    public String getTag() {
        return tag;
    }

    public String getType() {
        return type;
    }

    public boolean getSelectable() {
        return selectable;
    }

    public String getSelected() {
        return selected;
    }

    public boolean getIsExpand() {
        return isExpand;
    }

    public OutboundGroupItemIterator getItems() {
        return new OutboundGroupItemIterator(items);
    }
}
