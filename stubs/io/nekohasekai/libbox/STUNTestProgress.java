// Stand-in for the proxy core's Java API (io.nekohasekai.libbox), which can't be had here.
package io.nekohasekai.libbox;

/** Progress of a STUN test: phase 0 binding request sent, 1 answer received. */
public final class STUNTestProgress {
    int phase;
    String externalAddr = "";
    int latencyMs;
    int natMapping;
    int natFiltering;

    /** host:port as the STUN server saw it. */
    public String getExternalAddr() {
        return externalAddr;
    }

    public int getLatencyMs() {
        return latencyMs;
    }

    /** 0: not detected (the stand-in does not detect NAT types). */
    public int getNATMapping() {
        return natMapping;
    }

    public int getNATFiltering() {
        return natFiltering;
    }

    public int getPhase() {
        return phase;
    }
}
