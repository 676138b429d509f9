// Stand-in for the proxy core's Java API (io.nekohasekai.libbox), which can't be had here.
package io.nekohasekai.libbox;

import java.net.InetAddress;
import java.util.Locale;

/** Entry points of the core. */
public final class Libbox {
    static volatile SetupOptions setup = new SetupOptions();
    static volatile String locale = "";

    private Libbox() {
    }

    public static void setLocale(String value) throws Exception {
        if (value == null || value.isBlank()) {
            throw new Exception("empty locale");
        }
        locale = value;
    }

    /** Keeps the options; logMaxLines bounds the core log (3000 when not positive). */
    public static void setup(SetupOptions options) {
        setup = options;
    }

    static int logMaxLines() {
        long max = setup.logMaxLines;
        return max > 0 ? (int) Math.min(max, 1_000_000) : 3000;
    }

    public static String version() {
        return "libbox-stand-in 1.0";
    }

    public static CommandClient newCommandClient(CommandClientHandler handler, CommandClientOptions options) {
        return new CommandClient(handler, options);
    }

    public static CommandClient newStandaloneCommandClient() {
        return new CommandClient(null, null);
    }

    public static CommandServer newCommandServer(CommandServerHandler handler, PlatformInterface platform) {
        return new CommandServer(handler, platform);
    }

    public static Connections newConnections() {
        return new Connections();
    }

    public static STUNTest newSTUNTest() {
        return new STUNTest();
    }

    public static NetworkQualityTest newNetworkQualityTest() {
        return new NetworkQualityTest();
    }

    /** Refused: the stand-in cannot look up socket owners (only used below API 29). */
    public static ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort,
            String destinationAddress, int destinationPort) {
        throw new UnsupportedOperationException("findConnectionOwner is not supported by the stand-in");
    }

    /** 1024-based units with at most one decimal: 512 B, 1.5 KB, 3 MB. */
    public static String formatBytes(long bytes) {
        if (bytes < 0) {
            return "-" + formatBytes(-Math.max(bytes, -Long.MAX_VALUE));
        }
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB", "PB", "EB"};
        double value = bytes;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        String text = String.format(Locale.ROOT, "%.1f", value);
        if (text.endsWith(".0")) {
            text = text.substring(0, text.length() - 2);
        }
        return text + " " + units[unit];
    }

    /** Throws when the text is not one JSON object or its inbounds, outbounds or rules cannot be read. */
    public static void checkConfig(String content) throws Exception {
        BoxConfig.read(content);
    }

    /** The same JSON, keys in their order, indented by two spaces ("/" is not escaped). */
    public static StringBox formatConfig(String content) throws Exception {
        return new StringBox(BoxConfig.parseObject(content).toString(2).replace("\\/", "/"));
    }

    /** "host:port", "[v6]:port" or a bare host (then defaultPort, which must be >= 0). */
    static String[] splitHostPort(String text, int defaultPort) {
        String host = text.trim();
        String port = null;
        if (host.startsWith("[")) {
            int end = host.indexOf(']');
            if (end < 0) {
                throw new IllegalArgumentException("bad address: " + text);
            }
            port = host.length() > end + 2 && host.charAt(end + 1) == ':' ? host.substring(end + 2) : null;
            host = host.substring(1, end);
        } else if (host.indexOf(':') >= 0 && host.indexOf(':') == host.lastIndexOf(':')) {
            port = host.substring(host.indexOf(':') + 1);
            host = host.substring(0, host.indexOf(':'));
        }
        if (port == null && defaultPort < 0 || host.isEmpty()) {
            throw new IllegalArgumentException("missing port in address: " + text);
        }
        int value;
        try {
            value = port == null ? defaultPort : Integer.parseInt(port);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("bad port in address: " + text);
        }
        if (value < 1 || value > 65535) {
            throw new IllegalArgumentException("bad port in address: " + text);
        }
        return new String[] {host, String.valueOf(value)};
    }

    static String joinHostPort(String host, int port) {
        return (host.contains(":") ? "[" + host + "]" : host) + ":" + port;
    }

    static InetAddress resolveDirect(String host) throws Exception {
        return BoxService.isLiteral(host) ? BoxConfig.literal(host) : InetAddress.getByName(host);
    }
}
