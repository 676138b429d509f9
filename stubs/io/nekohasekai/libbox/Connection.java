// Stand-in for the proxy core's Java API (io.nekohasekai.libbox), which can't be had here.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

/** One snapshot of a proxied connection; uplink/downlink are bytes per second at that moment. */
public final class Connection implements Cloneable {
    String id = "";
    String inbound = "";
    String inboundType = "";
    int ipVersion;
    String network = "tcp";
    String source = "";
    String destination = "";
    String domain = "";
    String protocol = "";
    String user = "";
    String fromOutbound = "";
    long createdAt;
    long closedAt;
    long uplink;
    long downlink;
    long uplinkTotal;
    long downlinkTotal;
    String rule = "";
    String outbound = "";
    String outboundType = "";
    List<String> chain = new ArrayList<>();
    ProcessInfo processInfo;

    /** The chain list is shared; it is not changed after the connection is set up. */
    Connection copy() {
        try {
            return (Connection) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public String getID() {
        return id;
    }

    public String getInbound() {
        return inbound;
    }

    public String getInboundType() {
        return inboundType;
    }

    public int getIPVersion() {
        return ipVersion;
    }

    public String getNetwork() {
        return network;
    }

    public String getSource() {
        return source;
    }

    public String getDestination() {
        return destination;
    }

    public String getDomain() {
        return domain;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getUser() {
        return user;
    }

    public String getFromOutbound() {
        return fromOutbound;
    }

    /** Milliseconds since the epoch. */
    public long getCreatedAt() {
        return createdAt;
    }

    /** Milliseconds since the epoch; 0 while open. */
    public long getClosedAt() {
        return closedAt;
    }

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

    public String getRule() {
        return rule;
    }

    public String getOutbound() {
        return outbound;
    }

    public String getOutboundType() {
        return outboundType;
    }

    public StringIterator chain() {
        return new StringList(chain);
    }

    /** Null when the platform could not name the owner. */
    public ProcessInfo getProcessInfo() {
        return processInfo;
    }
}
