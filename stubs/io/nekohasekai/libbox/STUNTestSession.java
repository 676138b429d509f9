// Stand-in for the proxy core's Java API (io.nekohasekai.libbox), which can't be had here.
package io.nekohasekai.libbox;

/** A STUN test run through the command server. */
public final class STUNTestSession {
    private final STUNTest test;

    STUNTestSession(STUNTest test) {
        this.test = test;
    }

    public void close() {
        test.cancel();
    }
}
