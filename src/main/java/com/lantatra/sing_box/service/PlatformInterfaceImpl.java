/*
 * Implements the sing-box core's platform callbacks on Android, backed by the VPN service passed
 * to the constructor and the ConnectivityManager and WifiManager taken from its application
 * context. Tun creation, notifications and socket protection are passed on to that service, and
 * default-network tracking is passed to DefaultNetworkMonitor. getInterfaces builds the core's
 * interface list by joining each ConnectivityManager network to the Java NetworkInterface with the
 * same name. Shell, bridge, auto-redirect, SFTP, SSH host key and user lookup are refused by
 * throwing through unsupported.
 */
package com.lantatra.sing_box.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.system.OsConstants;
import android.util.Log;

import com.lantatra.sing_box.core.StringArray;

import io.nekohasekai.libbox.AutoRedirectHandler;
import io.nekohasekai.libbox.AutoRedirectSession;
import io.nekohasekai.libbox.BridgeOptions;
import io.nekohasekai.libbox.BridgeSession;
import io.nekohasekai.libbox.ConnectionOwner;
import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.LocalDNSTransport;
import io.nekohasekai.libbox.NeighborUpdateListener;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.Notification;
import io.nekohasekai.libbox.PlatformInterface;
import io.nekohasekai.libbox.PlatformUser;
import io.nekohasekai.libbox.ShellSession;
import io.nekohasekai.libbox.StringIterator;
import io.nekohasekai.libbox.TunOptions;
import io.nekohasekai.libbox.WIFIState;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import kotlin.Result;
import kotlin.Unit;

import kotlin.collections.ArraysKt;
import kotlin.collections.EmptyList;
import kotlin.collections.CollectionsKt;
import kotlin.KotlinNothingValueException;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ResultKt;
import kotlin.text.StringsKt;

public final class PlatformInterfaceImpl implements PlatformInterface {
    private final Context context;
    private final ConnectivityManager connectivity;
    private final SingBoxVpnService service;
    private final WifiManager wifiManager;

    public PlatformInterfaceImpl(SingBoxVpnService service) {
        this.service = service;
        Context applicationContext = service.getApplicationContext();
        this.context = applicationContext;
        Object systemService = applicationContext.getSystemService(ConnectivityManager.class);
        this.connectivity = (ConnectivityManager) systemService;
        this.wifiManager = (WifiManager) applicationContext.getSystemService(WifiManager.class);
    }

    private final String toPrefix(InterfaceAddress interfaceAddress) throws UnknownHostException {
        if (interfaceAddress.getAddress() instanceof Inet6Address) {
            StringBuilder sb = new StringBuilder();
            sb.append(InetAddress.getByAddress(interfaceAddress.getAddress().getAddress()).getHostAddress());
            sb.append("/");
            sb.append((int) interfaceAddress.getNetworkPrefixLength());
            return sb.toString();
        }
        StringBuilder sb2 = new StringBuilder();
        sb2.append(interfaceAddress.getAddress().getHostAddress());
        sb2.append("/");
        sb2.append((int) interfaceAddress.getNetworkPrefixLength());
        return sb2.toString();
    }

    /**
     * Always throws, so nothing can use the declared Void return. Callers put a
     * KotlinNothingValueException after it only to end their own method; that throw is never reached.
     */
    private final Void unsupported(String str) {
        throw new IllegalStateException(("android: " + str + " is not supported by sing_box").toString());
    }

    /**
     * Passes the socket descriptor to the service's protect call. protectOutboundSocket turns a
     * false result into an IOException, so the core sees the failure.
     */
    @Override
    public void autoDetectInterfaceControl(int i) throws IOException {
        SocketProtectionKt.protectOutboundSocket(i, fd -> this.service.protect(fd));
    }

    @Override
    public void cancelNotification(String str, int i) {
        this.service.cancelCoreNotification$com_lantatra_sing_box_sing_box_release(str, i);
    }

    @Override
    public void checkPlatformShell() {
        unsupported("platform shell");
        throw new KotlinNothingValueException();
    }

    @Override
    public void clearDNSCache() {
    }

    /**
     * Clears the monitor's listener whatever listener is passed. This undoes
     * startDefaultInterfaceMonitor below.
     */
    @Override
    public void closeDefaultInterfaceMonitor(InterfaceUpdateListener interfaceUpdateListener) {
        DefaultNetworkMonitor.INSTANCE.setListener(null);
    }

    @Override
    public void closeNeighborMonitor(NeighborUpdateListener neighborUpdateListener) {
    }

    @Override
    public AutoRedirectSession createAutoRedirect(byte[] bArr, AutoRedirectHandler autoRedirectHandler) {
        unsupported("platform auto redirect");
        throw new KotlinNothingValueException();
    }

    @Override
    public BridgeSession createBridge(BridgeOptions bridgeOptions) {
        unsupported("bridge");
        throw new KotlinNothingValueException();
    }

    /**
     * Parameters are the protocol, the source host and port, and the destination host and port.
     */
    @Override
    public ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort) {
        ConnectionOwner connectionOwner;
        // From API 29 the owner UID comes from ConnectivityManager. A result of -1 means no owner,
        // and null is returned before any package lookup. Older releases ask Libbox.
        if (Build.VERSION.SDK_INT >= 29) {
            int uid = this.connectivity.getConnectionOwnerUid(ipProtocol, new InetSocketAddress(sourceAddress, sourcePort), new InetSocketAddress(destinationAddress, destinationPort));
            if (uid == -1) {
                Log.w(BootReceiver.TAG, "android: connection owner not found");
                return null;
            }
            connectionOwner = new ConnectionOwner();
            connectionOwner.setUserId(uid);
        } else {
            connectionOwner = Libbox.findConnectionOwner(ipProtocol, sourceAddress, sourcePort, destinationAddress, destinationPort);
        }
        // The UID is mapped to package names. A null array becomes an empty list, so the user name
        // falls back to "" and the package array is empty. Several packages can share a UID, and
        // only the first becomes the user name.
        String[] packagesForUid = this.context.getPackageManager().getPackagesForUid(connectionOwner.getUserId());
        List packageNames = packagesForUid != null ? ArraysKt.toList(packagesForUid) : null;
        if (packageNames == null) {
            packageNames = EmptyList.INSTANCE;
        }
        String userName = (String) CollectionsKt.firstOrNull(packageNames);
        if (userName == null) {
            userName = "";
        }
        connectionOwner.setUserName(userName);
        connectionOwner.setAndroidPackageNames(new StringArray(packageNames));
        return connectionOwner;
    }

    @Override
    public NetworkInterfaceIterator getInterfaces() throws SocketException, UnknownHostException {
        Object systemInterfaces;
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            systemInterfaces = networkInterfaces != null ? Collections.list(networkInterfaces) : null;
        } catch (Throwable th) {
            systemInterfaces = ResultKt.createFailure(th);
        }
        List list = (List) (systemInterfaces instanceof Result.Failure ? null : systemInterfaces);
        if (list == null) {
            list = EmptyList.INSTANCE;
        }
        ArrayList interfaces = new ArrayList();
        // A network is reported only if it has link properties, capabilities and an interface
        // name, and if a system interface with that exact name exists. Any other network is
        // silently left out.
        Network[] allNetworks = this.connectivity.getAllNetworks();
        for (Network network : allNetworks) {
            LinkProperties linkProperties = this.connectivity.getLinkProperties(network);
            if (linkProperties != null) {
                NetworkCapabilities networkCapabilities = this.connectivity.getNetworkCapabilities(network);
                if (networkCapabilities != null) {
                    String interfaceName = linkProperties.getInterfaceName();
                    if (interfaceName != null) {
                        // Linear search by name. The variable that held the enumeration result is
                        // reused as the match, and null means no interface has that name.
                        Iterator it = list.iterator();
                        while (true) {
                            if (it.hasNext()) {
                                Object next = it.next();
                                if (Intrinsics.areEqual(((NetworkInterface) next).getName(), interfaceName)) {
                                    systemInterfaces = next;
                                    break;
                                }
                            } else {
                                systemInterfaces = null;
                                break;
                            }
                        }
                        NetworkInterface networkInterface = (NetworkInterface) systemInterfaces;
                        if (networkInterface != null) {
                            io.nekohasekai.libbox.NetworkInterface boxInterface = new io.nekohasekai.libbox.NetworkInterface();
                            boxInterface.setName(interfaceName);
                            boxInterface.setIndex(networkInterface.getIndex());
                            // An exception from getMTU is caught and discarded, so the interface
                            // is still reported with its MTU left unset.
                            try {
                                boxInterface.setMTU(networkInterface.getMTU());
                            } catch (Throwable th2) {
                            }
                            // DNS servers are copied as host strings, and any entry whose host
                            // address is null is dropped.
                            List dnsServers = linkProperties.getDnsServers();
                            ArrayList dnsServerAddresses = new ArrayList();
                            Iterator it2 = dnsServers.iterator();
                            while (it2.hasNext()) {
                                String hostAddress = ((InetAddress) it2.next()).getHostAddress();
                                if (hostAddress != null) {
                                    dnsServerAddresses.add(hostAddress);
                                }
                            }
                            boxInterface.setDNSServer(new StringArray(dnsServerAddresses));
                            List routes = linkProperties.getRoutes();
                            ArrayList defaultRoutes = new ArrayList();
                            Iterator it3 = routes.iterator();
                            while (it3.hasNext()) {
                                Object next2 = it3.next();
                                if (((RouteInfo) next2).getDestination().getPrefixLength() == 0) {
                                    defaultRoutes.add(next2);
                                }
                            }
                            ArrayList gateways = new ArrayList();
                            Iterator it4 = defaultRoutes.iterator();
                            while (it4.hasNext()) {
                                InetAddress gateway = ((RouteInfo) it4.next()).getGateway();
                                if (gateway != null) {
                                    gateways.add(gateway);
                                }
                            }
                            ArrayList routableGateways = new ArrayList();
                            Iterator it5 = gateways.iterator();
                            while (it5.hasNext()) {
                                Object next3 = it5.next();
                                if (!((InetAddress) next3).isAnyLocalAddress()) {
                                    routableGateways.add(next3);
                                }
                            }
                            ArrayList gatewayAddresses = new ArrayList();
                            Iterator it6 = routableGateways.iterator();
                            while (it6.hasNext()) {
                                String hostAddress2 = ((InetAddress) it6.next()).getHostAddress();
                                if (hostAddress2 != null) {
                                    gatewayAddresses.add(hostAddress2);
                                }
                            }
                            boxInterface.setGateway(new StringArray(gatewayAddresses));
                            // Wi-Fi -> 0, cellular -> 1, ethernet -> 2, anything else -> 3
                            boxInterface.setType(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? 0 : networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? 1 : networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? 2 : 3);
                            // Each address is formatted by toPrefix. An UnknownHostException there
                            // is not caught, so it ends the whole getInterfaces call rather than
                            // skipping one interface.
                            List interfaceAddresses = networkInterface.getInterfaceAddresses();
                            ArrayList addresses = new ArrayList(CollectionsKt.collectionSizeOrDefault(interfaceAddresses, 10));
                            Iterator it7 = interfaceAddresses.iterator();
                            while (it7.hasNext()) {
                                InterfaceAddress interfaceAddress = (InterfaceAddress) it7.next();
                                addresses.add(toPrefix(interfaceAddress));
                            }
                            boxInterface.setAddresses(new StringArray(addresses));
                            // Flags use Linux IFF_* bits. UP and RUNNING are both set only when
                            // the network has the internet capability, then loopback,
                            // point-to-point and multicast are OR-ed in from the system interface.
                            // A Wi-Fi network with internet and multicast gets IFF_UP |
                            // IFF_RUNNING | IFF_MULTICAST.
                            int flags = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ? OsConstants.IFF_UP | OsConstants.IFF_RUNNING : 0;
                            if (networkInterface.isLoopback()) {
                                flags |= OsConstants.IFF_LOOPBACK;
                            }
                            if (networkInterface.isPointToPoint()) {
                                flags |= OsConstants.IFF_POINTOPOINT;
                            }
                            if (networkInterface.supportsMulticast()) {
                                flags |= OsConstants.IFF_MULTICAST;
                            }
                            boxInterface.setFlags(flags);
                            // A network counts as metered unless it explicitly reports the
                            // not-metered capability.
                            boxInterface.setMetered(!networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
                            interfaces.add(boxInterface);
                        }
                    }
                }
            }
        }
        // Interfaces are returned in the order ConnectivityManager lists its networks.
        return new NetworkInterfaceArray(interfaces.iterator());
    }

    @Override
    public boolean includeAllNetworks() {
        return false;
    }

    @Override
    public LocalDNSTransport localDNSTransport() {
        return LocalResolver.INSTANCE;
    }

    @Override
    public String lookupSFTPServer() {
        unsupported("SFTP server");
        throw new KotlinNothingValueException();
    }

    @Override
    public PlatformUser lookupUser(String str) {
        unsupported("user lookup");
        throw new KotlinNothingValueException();
    }

    @Override
    public ShellSession openShellSession(PlatformUser platformUser, String str, StringIterator stringIterator, String str2, int i, int i2) {
        unsupported("shell sessions");
        throw new KotlinNothingValueException();
    }

    /**
     * The tun descriptor is created by the service; this only returns what the service gives back.
     */
    @Override
    public int openTun(TunOptions tunOptions) {
        return this.service.openTun$com_lantatra_sing_box_sing_box_release(tunOptions);
    }

    @Override
    public String readSystemSSHHostKey() {
        unsupported("system SSH host key");
        throw new KotlinNothingValueException();
    }

    /**
     * Returns null when there is no WifiManager or when getConnectionInfo throws. Both SSID and
     * BSSID are empty when the SSID is null or is Android's "<unknown ssid>" placeholder.
     */
    @Override
    public WIFIState readWIFIState() {
        Object connectionInfo;
        try {
            WifiManager wifiManager = this.wifiManager;
            connectionInfo = wifiManager != null ? wifiManager.getConnectionInfo() : null;
        } catch (Throwable th) {
            connectionInfo = ResultKt.createFailure(th);
        }
        WifiInfo wifiInfo = (WifiInfo) (connectionInfo instanceof Result.Failure ? null : connectionInfo);
        if (wifiInfo != null) {
            String ssid = wifiInfo.getSSID();
            if (ssid == null) {
                return new WIFIState("", "");
            }
            if (ssid.equals("<unknown ssid>")) {
                return new WIFIState("", "");
            }
            // Android wraps a UTF-8 SSID in double quotes, and these are removed: "\"HomeNet\""
            // becomes "HomeNet". The length check keeps a lone quote character from being sliced.
            if (ssid.length() >= 2 && StringsKt.startsWith(ssid, "\"", false) && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            String bssid = wifiInfo.getBSSID();
            if (bssid == null) {
                bssid = "";
            }
            return new WIFIState(ssid, bssid);
        }
        return null;
    }

    @Override
    public void registerMyInterface(String str) {
    }

    @Override
    public void sendNotification(Notification notification) {
        this.service.showCoreNotification$com_lantatra_sing_box_sing_box_release(notification);
    }

    /**
     * Only one listener is held by the monitor, so a second start replaces the first.
     */
    @Override
    public void startDefaultInterfaceMonitor(InterfaceUpdateListener interfaceUpdateListener) {
        DefaultNetworkMonitor.INSTANCE.setListener(interfaceUpdateListener);
    }

    @Override
    public void startNeighborMonitor(NeighborUpdateListener neighborUpdateListener) {
    }

    /**
     * Prefers the user-set "device_name" from global settings. If reading it throws, or the value
     * is null or blank, the name falls back to the build's manufacturer and model joined by a
     * space.
     */
    @Override
    public String tailscaleHostname() {
        Object string;
        try {
            string = Settings.Global.getString(this.context.getContentResolver(), "device_name");
        } catch (Throwable th) {
            string = ResultKt.createFailure(th);
        }
        String str = (String) (string instanceof Result.Failure ? null : string);
        if (str != null) {
            if (!StringsKt.isBlank(str)) {
                return str;
            }
        }
        return Build.MANUFACTURER + ' ' + Build.MODEL;
    }

    @Override
    public boolean underNetworkExtension() {
        return false;
    }

    /**
     * This is the only use-platform flag that returns true, and it pairs with the working
     * autoDetectInterfaceControl above. The false flags pair with methods that throw through
     * unsupported.
     */
    @Override
    public boolean usePlatformAutoDetectInterfaceControl() {
        return true;
    }

    @Override
    public boolean usePlatformAutoRedirect() {
        return false;
    }

    @Override
    public boolean usePlatformBridge() {
        return false;
    }

    @Override
    public boolean usePlatformShell() {
        return false;
    }

}
