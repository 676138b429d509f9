// Stand-in for the proxy core's Java API (io.nekohasekai.libbox), which can't be had here.
package io.nekohasekai.libbox;

public final class STUNTestResult {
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

    /** Always false: NAT type detection is not supported by the stand-in. */
    public boolean getNATTypeSupported() {
        return false;
    }
}
