// Stand-in for the proxy core's Java API (io.nekohasekai.libbox), which can't be had here.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

/** The stand-in's own StringIterator over a copied list. */
final class StringList implements StringIterator {
    private final List<String> items;
    private int next;

    StringList(List<String> items) {
        this.items = new ArrayList<>(items);
    }

    /** Drains an iterator handed in by the platform; null gives an empty list. */
    static List<String> drain(StringIterator it) {
        List<String> out = new ArrayList<>();
        while (it != null && it.hasNext()) {
            out.add(it.next());
        }
        return out;
    }

    @Override
    public boolean hasNext() {
        return next < items.size();
    }

    @Override
    public String next() {
        return items.get(next++);
    }
}
