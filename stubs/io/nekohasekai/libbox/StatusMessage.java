// Stand-in for the proxy core's Java API (io.nekohasekai.libbox), which can't be had here.
package io.nekohasekai.libbox;

/** Core status; uplink/downlink are bytes per second over the last interval. */
public final class StatusMessage {
    long uplink;
    long downlink;
    long uplinkTotal;
    long downlinkTotal;
    int connectionsIn;
    int connectionsOut;
    long memory;
    int goroutines;
    boolean trafficAvailable;

    public long getUplink() {
        return uplink;
    }

    public long getDownlink() {
        return downlink;
    }

    public long getUplinkTotal() {
        return uplinkTotal;
    }

    public long getDownlinkTotal() {
        return downlinkTotal;
    }

    public int getConnectionsIn() {
        return connectionsIn;
    }

    public int getConnectionsOut() {
        return connectionsOut;
    }

    public long getMemory() {
        return memory;
    }

    public int getGoroutines() {
        return goroutines;
    }

    public boolean getTrafficAvailable() {
        return trafficAvailable;
    }
}
