// Stand-in for the proxy core's Java API (io.nekohasekai.libbox), which can't be had here.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

/**
 * A batch of changes to the connection table: reset clears it first, every snapshot then replaces
 * the row with its id (new, updated or closed), and every removed id is dropped.
 */
public final class ConnectionEvents {
    final boolean reset;
    final List<Connection> snapshots = new ArrayList<>();
    final List<String> removed = new ArrayList<>();

    ConnectionEvents(boolean reset) {
        this.reset = reset;
    }

    boolean isEmpty() {
        return !reset && snapshots.isEmpty() && removed.isEmpty();
    }
}
