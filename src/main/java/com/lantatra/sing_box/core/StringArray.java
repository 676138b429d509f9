/*
 * Hands a list of strings to the core one at a time.
 */
package com.lantatra.sing_box.core;

import io.nekohasekai.libbox.StringIterator;

import java.util.Iterator;
import java.util.List;

public final class StringArray implements StringIterator {
    private final Iterator<String> iterator;

    public StringArray(List<String> values) {
        this.iterator = values.iterator();
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public String next() {
        return iterator.next();
    }
}
