/*
 * Hands the interfaces that getInterfaces collected to the core one at a time.
 */
package com.lantatra.sing_box.service;

import io.nekohasekai.libbox.NetworkInterface;
import io.nekohasekai.libbox.NetworkInterfaceIterator;

import java.util.Iterator;

public final class NetworkInterfaceArray implements NetworkInterfaceIterator {
    private final Iterator<NetworkInterface> iterator;

    public NetworkInterfaceArray(Iterator<NetworkInterface> iterator) {
        this.iterator = iterator;
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public NetworkInterface next() {
        return iterator.next();
    }
}
