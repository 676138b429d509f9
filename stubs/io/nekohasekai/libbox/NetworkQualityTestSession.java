// Stand-in for the proxy core's Java API (io.nekohasekai.libbox), which can't be had here.
package io.nekohasekai.libbox;

/** A network quality test run through the command server. */
public final class NetworkQualityTestSession {
    private final NetworkQualityTest test;

    NetworkQualityTestSession(NetworkQualityTest test) {
        this.test = test;
    }

    public void close() {
        test.cancel();
    }
}
