// Stand-in for the proxy core's Java API (io.nekohasekai.libbox), which can't be had here.
package io.nekohasekai.libbox;

import java.util.LinkedHashSet;
import java.util.Set;

/** Which commands a client subscribes to, and how often status and connections are sent. */
public final class CommandClientOptions {
    final Set<Integer> commands = new LinkedHashSet<>();
    private long statusInterval;

    public void addCommand(int command) {
        commands.add(command);
    }

    /** Interval between status and connection updates, in nanoseconds (0 means one second). */
    public long getStatusInterval() {
        return statusInterval;
    }

    public void setStatusInterval(long nanoseconds) {
        statusInterval = nanoseconds;
    }
}
