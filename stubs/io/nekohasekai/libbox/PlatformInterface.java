// Stand-in for the proxy core's Java API (io.nekohasekai.libbox), which can't be had here.
package io.nekohasekai.libbox;

/** What the core asks of the app. */
public interface PlatformInterface {
    void autoDetectInterfaceControl(int fd) throws Exception;

    void cancelNotification(String identifier, int typeID) throws Exception;

    void checkPlatformShell() throws Exception;

    void clearDNSCache();

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    void closeNeighborMonitor(NeighborUpdateListener listener) throws Exception;

    AutoRedirectSession createAutoRedirect(byte[] options, AutoRedirectHandler handler) throws Exception;

    BridgeSession createBridge(BridgeOptions options) throws Exception;

    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort,
            String destinationAddress, int destinationPort) throws Exception;

    NetworkInterfaceIterator getInterfaces() throws Exception;

    boolean includeAllNetworks();

    LocalDNSTransport localDNSTransport();

    String lookupSFTPServer() throws Exception;

    PlatformUser lookupUser(String name) throws Exception;

    ShellSession openShellSession(PlatformUser user, String command, StringIterator env, String term,
            int columns, int rows) throws Exception;

    int openTun(TunOptions options) throws Exception;

    String readSystemSSHHostKey() throws Exception;

    WIFIState readWIFIState();

    void registerMyInterface(String name);

    void sendNotification(Notification notification) throws Exception;

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    void startNeighborMonitor(NeighborUpdateListener listener) throws Exception;

    String tailscaleHostname() throws Exception;

    boolean underNetworkExtension();

    boolean usePlatformAutoDetectInterfaceControl();

    boolean usePlatformAutoRedirect();

    boolean usePlatformBridge();

    boolean usePlatformShell();
}
