// Stand-in for the proxy core's Java API (io.nekohasekai.libbox), which can't be had here.
package io.nekohasekai.libbox;

import java.math.BigInteger;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/** The parts of a sing-box style JSON config that the stand-in acts on. */
final class BoxConfig {
    static final String[] LEVELS = {"panic", "fatal", "error", "warn", "info", "debug", "trace"};

    /** An outbound (or endpoint): tag, type and, when it has one, its server address. */
    record Outbound(String tag, String type, String server, int port, List<String> members, String preferred) {
    }

    /** A mixed/http inbound served on 127.0.0.1. */
    record Inbound(String tag, String type, int port) {
    }

    int logLevel = 4;
    int inboundCount;
    int ruleCount;
    Tun tun;
    final Map<String, Outbound> outbounds = new LinkedHashMap<>();
    final List<Outbound> groups = new ArrayList<>();
    final List<Inbound> proxies = new ArrayList<>();
    final List<String> clashModes = new ArrayList<>(List.of("Rule", "Global", "Direct"));
    String clashMode = "Rule";
    boolean needWifi;

    /** Parses text that must be exactly one JSON object. */
    static JSONObject parseObject(String text) throws Exception {
        JSONTokener tokener = new JSONTokener(text == null ? "" : text);
        Object value = tokener.nextValue();
        if (!(value instanceof JSONObject)) {
            throw new Exception("config is not a JSON object");
        }
        if (tokener.nextClean() != 0) {
            throw new Exception("unexpected data after the JSON object");
        }
        return (JSONObject) value;
    }

    /**
     * Keys other than those read here are ignored, whereas sing-box rejects a config that has an
     * unknown field.
     */
    static BoxConfig read(String text) throws Exception {
        JSONObject root = parseObject(text);
        BoxConfig c = new BoxConfig();
        JSONObject log = root.optJSONObject("log");
        if (log != null) {
            c.logLevel = log.optBoolean("disabled") ? -1 : level(log.optString("level", "info"));
        }
        for (String key : new String[] {"outbounds", "endpoints"}) {
            for (JSONObject o : objects(root, key)) {
                // Any type string is kept as given, whereas sing-box refuses an outbound of an
                // unknown type.
                String type = o.optString("type", "");
                String tag = o.optString("tag", type);
                Outbound out = new Outbound(tag, type, o.optString("server", ""), o.optInt("server_port"),
                        strings(o, "outbounds"), o.optString("default", ""));
                c.outbounds.put(tag, out);
                if (type.equals("selector") || type.equals("urltest")) {
                    c.groups.add(out);
                }
            }
        }
        List<JSONObject> inbounds = objects(root, "inbounds");
        c.inboundCount = inbounds.size();
        // Inbound types other than tun, mixed and http are only counted here, whereas sing-box
        // runs them.
        for (JSONObject in : inbounds) {
            String type = in.optString("type", "");
            if (type.equals("tun") && c.tun == null) {
                c.tun = new Tun(in, root.optJSONObject("dns"));
            } else if ((type.equals("mixed") || type.equals("http")) && in.has("listen_port")) {
                int port = in.getInt("listen_port");
                if (port < 0 || port > 65535) {
                    throw new Exception("inbound " + in.optString("tag", type) + ": bad listen_port " + port);
                }
                c.proxies.add(new Inbound(in.optString("tag", type), type, port));
            }
        }
        // Rules are only counted and scanned for clash_mode and wifi fields, whereas sing-box
        // matches connections against them.
        List<JSONObject> rules = new ArrayList<>();
        JSONObject route = root.optJSONObject("route");
        if (route != null) {
            rules.addAll(objects(route, "rules"));
            c.ruleCount = rules.size();
        }
        JSONObject dns = root.optJSONObject("dns");
        if (dns != null) {
            rules.addAll(objects(dns, "rules"));
        }
        JSONObject experimental = root.optJSONObject("experimental");
        JSONObject clash = experimental == null ? null : experimental.optJSONObject("clash_api");
        String defaultMode = clash == null ? "" : clash.optString("default_mode", "");
        // Logical rules hold their sub-rules under "rules": walk them too.
        for (int i = 0; i < rules.size(); i++) {
            JSONObject rule = rules.get(i);
            rules.addAll(objects(rule, "rules"));
            c.addClashMode(rule.optString("clash_mode", ""));
            c.needWifi |= rule.has("wifi_ssid") || rule.has("wifi_bssid");
        }
        c.addClashMode(defaultMode);
        c.clashMode = defaultMode.isEmpty() ? "Rule" : c.findClashMode(defaultMode);
        return c;
    }

    private void addClashMode(String mode) {
        if (!mode.isEmpty() && findClashMode(mode) == null) {
            clashModes.add(mode);
        }
    }

    /** The mode as spelled in the list, matched without regard to case; null if unknown. */
    String findClashMode(String mode) {
        for (String m : clashModes) {
            if (m.equalsIgnoreCase(mode)) {
                return m;
            }
        }
        return null;
    }

    static int level(String name) throws Exception {
        String n = name.toLowerCase(Locale.ROOT).equals("warning") ? "warn" : name.toLowerCase(Locale.ROOT);
        for (int i = 0; i < LEVELS.length; i++) {
            if (LEVELS[i].equals(n)) {
                return i;
            }
        }
        throw new Exception("unknown log level: " + name);
    }

    static List<JSONObject> objects(JSONObject parent, String key) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray array = parent.optJSONArray(key);
        if (array == null && parent.has(key)) {
            throw new Exception(key + ": not a list");
        }
        for (int i = 0; array != null && i < array.length(); i++) {
            out.add(array.getJSONObject(i));
        }
        return out;
    }

    /** A string or a list of strings. */
    static List<String> strings(JSONObject parent, String key) {
        List<String> out = new ArrayList<>();
        JSONArray array = parent.optJSONArray(key);
        if (array == null) {
            String one = parent.optString(key, "");
            if (!one.isEmpty()) {
                out.add(one);
            }
        }
        for (int i = 0; array != null && i < array.length(); i++) {
            out.add(array.optString(i));
        }
        return out;
    }

    /** Parses an IP literal (never a host name, so no lookup can happen). */
    static InetAddress literal(String address) throws Exception {
        boolean bracketed = address.startsWith("[") && address.endsWith("]");
        String a = bracketed ? address.substring(1, address.length() - 1) : address;
        if (!a.contains(":") && !a.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            throw new Exception("not an IP address: " + address);
        }
        return InetAddress.getByName(a);
    }

    /** "a.b.c.d/n" or "x::y/n" as a prefix; no length means a single address. */
    static RoutePrefix prefix(String text) throws Exception {
        int slash = text.indexOf('/');
        InetAddress address = literal(slash < 0 ? text : text.substring(0, slash));
        int bits = address.getAddress().length * 8;
        int length = slash < 0 ? bits : Integer.parseInt(text.substring(slash + 1).trim());
        if (length < 0 || length > bits) {
            throw new Exception("bad prefix length: " + text);
        }
        return new RoutePrefix(address.getHostAddress(), length);
    }

    static BigInteger value(RoutePrefix p) throws Exception {
        return new BigInteger(1, literal(p.address()).getAddress());
    }

    static int bits(RoutePrefix p) {
        return p.address().contains(":") ? 128 : 32;
    }

    static RoutePrefix make(BigInteger value, int length, int bits) throws Exception {
        byte[] raw = value.toByteArray();
        byte[] out = new byte[bits / 8];
        for (int i = 0; i < out.length && i < raw.length; i++) {
            out[out.length - 1 - i] = raw[raw.length - 1 - i];
        }
        return new RoutePrefix(InetAddress.getByAddress(out).getHostAddress(), length);
    }

    /** The prefix with its host bits cleared (a route needs the network address). */
    static RoutePrefix network(RoutePrefix p) throws Exception {
        int host = bits(p) - p.prefix();
        return make(value(p).shiftRight(host).shiftLeft(host), p.prefix(), bits(p));
    }

    /** The prefixes covering include minus exclude, found by halving include until no part overlaps. */
    static List<RoutePrefix> subtract(RoutePrefix include, RoutePrefix exclude) throws Exception {
        int bits = bits(include);
        int common = Math.min(include.prefix(), exclude.prefix());
        if (bits != bits(exclude)
                || !value(include).shiftRight(bits - common).equals(value(exclude).shiftRight(bits - common))) {
            return List.of(include);
        }
        if (exclude.prefix() <= include.prefix()) {
            return List.of();
        }
        BigInteger base = value(network(include));
        List<RoutePrefix> out = new ArrayList<>();
        out.addAll(subtract(make(base, include.prefix() + 1, bits), exclude));
        out.addAll(subtract(make(base.setBit(bits - include.prefix() - 1), include.prefix() + 1, bits), exclude));
        return out;
    }

    /**
     * TunOptions from the first tun inbound. DNS mode rule: "disabled" when the config has no dns
     * section with at least one server (the core then has no DNS to offer), otherwise "hijack", and the
     * DNS server handed to the system is the address after each tun address inside its prefix (the
     * address itself when the prefix has no room), so queries enter the tun for the core to answer.
     */
    static final class Tun implements TunOptions {
        final int mtu;
        final boolean autoRoute;
        final List<RoutePrefix> inet4 = new ArrayList<>();
        final List<RoutePrefix> inet6 = new ArrayList<>();
        final List<RoutePrefix> route4 = new ArrayList<>();
        final List<RoutePrefix> route6 = new ArrayList<>();
        final List<RoutePrefix> exclude4 = new ArrayList<>();
        final List<RoutePrefix> exclude6 = new ArrayList<>();
        final List<String> includePackage;
        final List<String> excludePackage;
        final String dnsMode;
        final List<String> dnsServers = new ArrayList<>();
        final boolean httpProxy;
        final String httpProxyServer;
        final int httpProxyPort;
        final List<String> bypass;

        Tun(JSONObject in, JSONObject dns) throws Exception {
            mtu = in.optInt("mtu", 9000);
            autoRoute = in.optBoolean("auto_route");
            split(strings(in, "address"), inet4, inet6, false);
            split(strings(in, "route_address"), route4, route6, true);
            split(strings(in, "route_exclude_address"), exclude4, exclude6, true);
            includePackage = strings(in, "include_package");
            excludePackage = strings(in, "exclude_package");
            JSONArray servers = dns == null ? null : dns.optJSONArray("servers");
            dnsMode = servers == null || servers.length() == 0 ? "disabled" : "hijack";
            if (!dnsMode.equals("disabled")) {
                for (RoutePrefix p : concat(inet4, inet6)) {
                    BigInteger next = value(p).add(BigInteger.ONE);
                    int host = bits(p) - p.prefix();
                    boolean inside = next.shiftRight(host).equals(value(p).shiftRight(host));
                    dnsServers.add(inside ? make(next, 0, bits(p)).address() : p.address());
                }
            }
            JSONObject platform = in.optJSONObject("platform");
            JSONObject proxy = platform == null ? null : platform.optJSONObject("http_proxy");
            httpProxy = proxy != null && proxy.optBoolean("enabled");
            httpProxyServer = proxy == null ? "" : proxy.optString("server", "127.0.0.1");
            httpProxyPort = proxy == null ? 0 : proxy.optInt("server_port");
            bypass = proxy == null ? List.of() : strings(proxy, "bypass_domain");
        }

        private static void split(List<String> items, List<RoutePrefix> v4, List<RoutePrefix> v6, boolean route)
                throws Exception {
            for (String item : items) {
                RoutePrefix p = route ? network(prefix(item)) : prefix(item);
                (item.contains(":") ? v6 : v4).add(p);
            }
        }

        static List<RoutePrefix> concat(List<RoutePrefix> a, List<RoutePrefix> b) {
            List<RoutePrefix> out = new ArrayList<>(a);
            out.addAll(b);
            return out;
        }

        /** Routes without exclude support: route_address (default route when empty) minus excludes. */
        private RoutePrefixIterator range(List<RoutePrefix> addresses, List<RoutePrefix> routes,
                List<RoutePrefix> excludes, String all) {
            List<RoutePrefix> parts = new ArrayList<>();
            if (!routes.isEmpty()) {
                parts.addAll(routes);
            } else if (!addresses.isEmpty()) {
                parts.add(new RoutePrefix(all, 0));
            }
            try {
                for (RoutePrefix exclude : excludes) {
                    List<RoutePrefix> next = new ArrayList<>();
                    for (RoutePrefix p : parts) {
                        next.addAll(subtract(p, exclude));
                    }
                    parts = next;
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return new RoutePrefixIterator(parts);
        }

        @Override
        public int getMTU() {
            return mtu;
        }

        @Override
        public RoutePrefixIterator getInet4Address() {
            return new RoutePrefixIterator(inet4);
        }

        @Override
        public RoutePrefixIterator getInet6Address() {
            return new RoutePrefixIterator(inet6);
        }

        @Override
        public boolean getAutoRoute() {
            return autoRoute;
        }

        @Override
        public StringBox getDNSMode() {
            return new StringBox(dnsMode);
        }

        @Override
        public StringIterator getDNSServerAddress() {
            return new StringList(dnsServers);
        }

        @Override
        public RoutePrefixIterator getInet4RouteAddress() {
            return new RoutePrefixIterator(route4);
        }

        @Override
        public RoutePrefixIterator getInet6RouteAddress() {
            return new RoutePrefixIterator(route6);
        }

        @Override
        public RoutePrefixIterator getInet4RouteExcludeAddress() {
            return new RoutePrefixIterator(exclude4);
        }

        @Override
        public RoutePrefixIterator getInet6RouteExcludeAddress() {
            return new RoutePrefixIterator(exclude6);
        }

        @Override
        public RoutePrefixIterator getInet4RouteRange() {
            return range(inet4, route4, exclude4, "0.0.0.0");
        }

        @Override
        public RoutePrefixIterator getInet6RouteRange() {
            return range(inet6, route6, exclude6, "::");
        }

        @Override
        public StringIterator getIncludePackage() {
            return new StringList(includePackage);
        }

        @Override
        public StringIterator getExcludePackage() {
            return new StringList(excludePackage);
        }

        @Override
        public boolean isHTTPProxyEnabled() {
            return httpProxy;
        }

        @Override
        public String getHTTPProxyServer() {
            return httpProxyServer;
        }

        @Override
        public int getHTTPProxyServerPort() {
            return httpProxyPort;
        }

        @Override
        public StringIterator getHTTPProxyBypassDomain() {
            return new StringList(bypass);
        }
    }
}
