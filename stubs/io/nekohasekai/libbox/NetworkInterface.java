// Stand-in for the proxy core's Java API (io.nekohasekai.libbox), which can't be had here.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

/**
 * One network interface, as the platform describes it. The stand-in only logs name, index, MTU
 * and addresses; the other values are accepted and not kept.
 */
public final class NetworkInterface {
    private String name = "";
    private int index;
    private int mtu;
    private List<String> addresses = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int value) {
        index = value;
    }

    public int getMTU() {
        return mtu;
    }

    public void setMTU(int value) {
        mtu = value;
    }

    public StringIterator getAddresses() {
        return new StringList(addresses);
    }

    public void setAddresses(StringIterator value) {
        addresses = StringList.drain(value);
    }

    public void setDNSServer(StringIterator value) {
    }

    public void setGateway(StringIterator value) {
    }

    public void setType(int value) {
    }

    public void setFlags(int value) {
    }

    public void setMetered(boolean value) {
    }
}
