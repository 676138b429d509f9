// Stand-in for the proxy core's Java API (io.nekohasekai.libbox), which can't be had here.
package io.nekohasekai.libbox;

/** What the core asks the platform to build its TUN interface from (see BoxConfig.Tun). */
public interface TunOptions {
    int getMTU();

    RoutePrefixIterator getInet4Address();

    RoutePrefixIterator getInet6Address();

    boolean getAutoRoute();

    StringBox getDNSMode();

    StringIterator getDNSServerAddress();

    RoutePrefixIterator getInet4RouteAddress();

    RoutePrefixIterator getInet6RouteAddress();

    RoutePrefixIterator getInet4RouteExcludeAddress();

    RoutePrefixIterator getInet6RouteExcludeAddress();

    RoutePrefixIterator getInet4RouteRange();

    RoutePrefixIterator getInet6RouteRange();

    StringIterator getIncludePackage();

    StringIterator getExcludePackage();

    boolean isHTTPProxyEnabled();

    String getHTTPProxyServer();

    int getHTTPProxyServerPort();

    StringIterator getHTTPProxyBypassDomain();
}
