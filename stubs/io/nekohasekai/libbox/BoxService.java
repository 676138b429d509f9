// Stand-in for the proxy core's Java API (io.nekohasekai.libbox), which can't be had here.
package io.nekohasekai.libbox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import android.os.ParcelFileDescriptor;

/**
 * One run of a config: its groups and clash mode, and a small HTTP CONNECT proxy on 127.0.0.1 for
 * each mixed/http inbound that relays directly (other methods get 405). Each connection asks the
 * platform for its owner (findConnectionOwner(6, client ip, client port, 127.0.0.1, inbound port)),
 * resolves a host name through LocalDNSTransport.lookup and dials through dial(); its row says
 * network "tcp", rule "final", outbound "direct" (type "direct", chain [direct]), since that is
 * what the stand-in does. Group, mode and connection state is guarded by the server's monitor.
 */
final class BoxService {
    private static final int KEEP_CLOSED = 100;

    final CommandServer server;
    final BoxConfig config;
    private final PlatformInterface platform;
    final Map<String, String> selected = new HashMap<>();
    final Set<String> expanded = new HashSet<>();
    final Map<String, long[]> tests = new HashMap<>();
    String clashMode;
    final List<Tracked> connections = new ArrayList<>();
    private final List<ServerSocket> listeners = new ArrayList<>();
    private final List<Thread> acceptors = new ArrayList<>();
    private volatile boolean closed;
    private boolean monitoring;
    private final InterfaceUpdateListener monitor;

    /** A proxied connection: its row plus live counters and sockets. */
    static final class Tracked {
        final Connection row = new Connection();
        final AtomicLong up = new AtomicLong();
        final AtomicLong down = new AtomicLong();
        volatile Socket client;
        volatile Socket remote;
        volatile ExchangeContext lookup;

        Connection snapshot() {
            Connection c = row.copy();
            c.uplinkTotal = up.get();
            c.downlinkTotal = down.get();
            return c;
        }

        void close() {
            quiet(client);
            quiet(remote);
            ExchangeContext l = lookup;
            if (l != null) {
                l.cancel();
            }
        }
    }

    BoxService(CommandServer server, BoxConfig config) {
        this.server = server;
        this.config = config;
        this.platform = server.platform;
        this.clashMode = config.clashMode;
        for (BoxConfig.Outbound g : config.groups) {
            boolean known = g.members().contains(g.preferred());
            selected.put(g.tag(), known ? g.preferred() : g.members().isEmpty() ? "" : g.members().get(0));
        }
        monitor = (name, index, expensive, constrained) -> server.log(4, "default interface: " + name
                + " (index " + index + (expensive ? ", expensive" : "") + (constrained ? ", constrained" : "") + ")");
    }

    void start() throws Exception {
        try {
            platform.startDefaultInterfaceMonitor(monitor);
            monitoring = true;
        } catch (Throwable e) {
            server.log(2, "platform: startDefaultInterfaceMonitor: " + e);
        }
        try {
            NetworkInterfaceIterator it = platform.getInterfaces();
            while (it != null && it.hasNext()) {
                NetworkInterface n = it.next();
                server.log(5, "interface " + n.getName() + " (index " + n.getIndex() + ", mtu " + n.getMTU()
                        + "): " + StringList.drain(n.getAddresses()));
            }
        } catch (Throwable e) {
            server.log(2, "platform: getInterfaces: " + e);
        }
        if (config.needWifi) {
            try {
                WIFIState w = platform.readWIFIState();
                server.log(4, w == null ? "wifi state: unavailable" : "wifi state: ssid=" + w.getSSID()
                        + ", bssid=" + w.getBSSID());
            } catch (Throwable e) {
                server.log(2, "platform: readWIFIState: " + e);
            }
        }
        for (BoxConfig.Outbound o : config.outbounds.values()) {
            if (o.type().equals("tailscale")) {
                try {
                    server.log(4, "endpoint tailscale[" + o.tag() + "]: hostname " + platform.tailscaleHostname());
                } catch (Throwable e) {
                    server.log(2, "platform: tailscaleHostname: " + e);
                }
            }
        }
        for (BoxConfig.Inbound in : config.proxies) {
            ServerSocket ss = new ServerSocket();
            listeners.add(ss);
            ss.setReuseAddress(true);
            try {
                ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), in.port()));
            } catch (IOException e) {
                throw new Exception("inbound " + in.tag() + ": listen 127.0.0.1:" + in.port() + ": " + e.getMessage(),
                        e);
            }
            server.log(4, "inbound " + in.type() + "[" + in.tag() + "] listening at 127.0.0.1:" + ss.getLocalPort());
            acceptors.add(daemon("libbox-inbound-" + in.tag(), () -> accept(ss, in)));
        }
        if (config.tun != null) {
            int fd;
            try {
                fd = platform.openTun(config.tun);
            } catch (Throwable e) {
                server.log(2, "platform: openTun: " + e);
                throw new Exception("open tun: " + e.getMessage(), e);
            }
            BoxConfig.Tun t = config.tun;
            server.log(4, "tun opened (fd " + fd + ", mtu " + t.mtu + "): " + BoxConfig.Tun.concat(t.inet4, t.inet6)
                    + ", auto_route " + t.autoRoute + ", dns " + t.dnsMode);
            if (t.httpProxy) {
                try {
                    SystemProxyStatus st = server.handler.getSystemProxyStatus();
                    server.log(4, "system proxy " + t.httpProxyServer + ":" + t.httpProxyPort + ": available "
                            + st.getAvailable() + ", enabled " + st.getEnabled());
                } catch (Throwable e) {
                    server.log(2, "getSystemProxyStatus: " + e);
                }
            }
        }
    }

    void close() {
        closed = true;
        for (ServerSocket ss : listeners) {
            quiet(ss);
        }
        // The port is only released once the thread blocked in accept() has left it.
        for (Thread t : acceptors) {
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        List<Tracked> all;
        synchronized (server) {
            all = new ArrayList<>(connections);
        }
        for (Tracked t : all) {
            t.close();
        }
        if (monitoring) {
            monitoring = false;
            try {
                platform.closeDefaultInterfaceMonitor(monitor);
            } catch (Throwable e) {
                server.log(2, "platform: closeDefaultInterfaceMonitor: " + e);
            }
        }
    }

    // ---- groups, called with the server's monitor held ----

    BoxConfig.Outbound group(String tag) throws Exception {
        for (BoxConfig.Outbound g : config.groups) {
            if (g.tag().equals(tag)) {
                return g;
            }
        }
        throw new Exception("outbound group not found: " + tag);
    }

    OutboundGroupItem item(String tag) {
        BoxConfig.Outbound o = config.outbounds.get(tag);
        long[] t = tests.get(tag);
        return new OutboundGroupItem(tag, o == null ? "" : o.type(), t == null ? 0 : (int) t[0], t == null ? 0 : t[1]);
    }

    List<OutboundGroup> groups() {
        List<OutboundGroup> out = new ArrayList<>();
        for (BoxConfig.Outbound g : config.groups) {
            List<OutboundGroupItem> items = new ArrayList<>();
            for (String m : g.members()) {
                items.add(item(m));
            }
            out.add(new OutboundGroup(g.tag(), g.type(), g.type().equals("selector"), selected.get(g.tag()),
                    expanded.contains(g.tag()), items));
        }
        return out;
    }

    List<OutboundGroupItem> outbounds() {
        List<OutboundGroupItem> out = new ArrayList<>();
        for (String tag : config.outbounds.keySet()) {
            out.add(item(tag));
        }
        return out;
    }

    /**
     * Times a TCP connect to each member's server:server_port (5 s limit, all at once). Delay is in
     * ms, at least 1; an unreachable member gets delay 0. Members without a server are skipped. A
     * urltest group then selects its member with the lowest delay.
     */
    void urlTest(String groupTag) throws Exception {
        BoxConfig.Outbound g;
        synchronized (server) {
            g = group(groupTag);
        }
        Map<String, long[]> results = new ConcurrentHashMap<>();
        List<Thread> threads = new ArrayList<>();
        for (String member : g.members()) {
            BoxConfig.Outbound o = config.outbounds.get(member);
            if (o == null || o.server().isEmpty() || o.port() <= 0) {
                server.log(5, "url test " + groupTag + "/" + member + ": no server, skipped");
                continue;
            }
            threads.add(daemon("libbox-urltest", () -> {
                long begin = System.nanoTime();
                long delay;
                // Only the TCP handshake to the member's server is timed, and the socket is opened
                // directly; sing-box's URL test instead sends an HTTP request through the outbound
                // itself.
                try (Socket s = dial(resolve(o.server(), null).get(0), o.port(), 5000)) {
                    delay = Math.max(1, (System.nanoTime() - begin) / 1_000_000);
                    server.log(4, "url test " + groupTag + "/" + member + ": " + delay + " ms");
                } catch (Exception e) {
                    delay = 0;
                    server.log(3, "url test " + groupTag + "/" + member + ": " + e.getMessage());
                }
                results.put(member, new long[] {delay, System.currentTimeMillis() / 1000});
            }));
        }
        for (Thread t : threads) {
            t.join();
        }
        synchronized (server) {
            tests.putAll(results);
            if (g.type().equals("urltest")) {
                long best = Long.MAX_VALUE;
                for (String m : g.members()) {
                    long[] r = tests.get(m);
                    if (r != null && r[0] > 0 && r[0] < best) {
                        best = r[0];
                        selected.put(g.tag(), m);
                    }
                }
            }
            server.changed(true);
        }
    }

    // ---- the proxy ----

    private void accept(ServerSocket ss, BoxConfig.Inbound in) {
        while (!closed) {
            try {
                Socket client = ss.accept();
                daemon("libbox-connection", () -> handle(client, in));
            } catch (IOException e) {
                if (!closed) {
                    server.log(2, "inbound " + in.tag() + ": accept: " + e.getMessage());
                }
                return;
            }
        }
    }

    private void handle(Socket client, BoxConfig.Inbound in) {
        Tracked t = new Tracked();
        t.client = client;
        boolean replied = false;
        String from = client.getInetAddress().getHostAddress() + ":" + client.getPort();
        try {
            client.setSoTimeout(30_000);
            String request = readHead(client.getInputStream());
            String[] parts = request.split(" ");
            if (parts.length < 3 || !parts[0].equalsIgnoreCase("CONNECT")) {
                replied = true;
                reply(client, "405 Method Not Allowed");
                throw new IOException("only CONNECT is served: " + (parts.length > 0 ? parts[0] : ""));
            }
            String[] hostPort = Libbox.splitHostPort(parts[1], -1);
            String host = hostPort[0];
            int port = Integer.parseInt(hostPort[1]);
            Connection r = t.row;
            r.id = UUID.randomUUID().toString();
            r.inbound = in.tag();
            r.inboundType = in.type();
            r.source = from;
            r.destination = Libbox.joinHostPort(host, port);
            r.domain = isLiteral(host) ? "" : host;
            r.createdAt = System.currentTimeMillis();
            r.rule = "final";
            r.outbound = "direct";
            r.outboundType = "direct";
            r.chain.add("direct");
            owner(t, client);
            synchronized (server) {
                if (closed) {
                    throw new IOException("service closed");
                }
                connections.add(t);
                server.changed(false);
            }
            server.log(4, "inbound " + in.type() + "[" + in.tag() + "]: connection " + r.id + " from " + from
                    + " to " + r.destination + ownerText(r));
            InetAddress address = resolve(host, t).get(0);
            t.remote = dial(address, port, 10_000);
            synchronized (server) {
                r.destination = Libbox.joinHostPort(address.getHostAddress(), port);
                r.ipVersion = address instanceof Inet6Address ? 6 : 4;
                server.changed(false);
            }
            replied = true;
            reply(client, "200 Connection established");
            client.setSoTimeout(0);
            Socket remote = t.remote;
            Thread up = daemon("libbox-relay", () -> pump(client, remote, t.up, server.uplinkTotal));
            pump(remote, client, t.down, server.downlinkTotal);
            up.join();
        } catch (Exception e) {
            server.log(3, "connection " + (t.row.id.isEmpty() ? "from " + from : t.row.id) + ": " + e.getMessage());
            if (!replied) {
                try {
                    reply(client, "502 Bad Gateway");
                } catch (IOException ignored) {
                    // The client is already gone.
                }
            }
        } finally {
            t.close();
            if (!t.row.id.isEmpty()) {
                synchronized (server) {
                    t.row.closedAt = System.currentTimeMillis();
                    int closedCount = 0;
                    for (int i = connections.size() - 1; i >= 0; i--) {
                        if (connections.get(i).row.closedAt != 0 && ++closedCount > KEEP_CLOSED) {
                            connections.remove(i);
                        }
                    }
                    server.changed(false);
                }
                server.log(5, "connection " + t.row.id + " closed: up " + Libbox.formatBytes(t.up.get()) + ", down "
                        + Libbox.formatBytes(t.down.get()));
            }
        }
    }

    /** Asks the platform who opened the connection to the inbound (IPPROTO_TCP = 6). */
    private void owner(Tracked t, Socket client) {
        try {
            ConnectionOwner o = platform.findConnectionOwner(6, client.getInetAddress().getHostAddress(),
                    client.getPort(), client.getLocalAddress().getHostAddress(), client.getLocalPort());
            if (o != null) {
                t.row.processInfo = new ProcessInfo(o.getUserId(), o.getUserName(), "",
                        StringList.drain(o.getAndroidPackageNames()));
            }
        } catch (Throwable e) {
            server.log(3, "platform: findConnectionOwner: " + e);
        }
    }

    private static String ownerText(Connection r) {
        ProcessInfo p = r.processInfo;
        return p == null ? "" : " (uid " + p.getUserId() + " " + StringList.drain(p.packageNames()) + ")";
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        while (matched < 4) {
            int b = in.read();
            if (b < 0 || head.size() > 8192) {
                throw new IOException("bad proxy request");
            }
            head.write(b);
            matched = (b == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (b == '\r' ? 1 : 0);
        }
        String text = head.toString(StandardCharsets.ISO_8859_1);
        return text.substring(0, text.indexOf("\r\n"));
    }

    private static void reply(Socket client, String status) throws IOException {
        OutputStream out = client.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private static void pump(Socket from, Socket to, AtomicLong counter, AtomicLong total) {
        byte[] buf = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                out.flush();
                counter.addAndGet(n);
                total.addAndGet(n);
            }
            to.shutdownOutput();
        } catch (IOException e) {
            quiet(from);
            quiet(to);
        }
    }

    static boolean isLiteral(String host) {
        return host.contains(":") || host.matches("\\d{1,3}(\\.\\d{1,3}){3}");
    }

    /** IP literals are parsed; names go to the platform's LocalDNSTransport.lookup (network "ip"). */
    List<InetAddress> resolve(String host, Tracked t) throws Exception {
        if (isLiteral(host)) {
            return List.of(BoxConfig.literal(host));
        }
        LocalDNSTransport dns = platform.localDNSTransport();
        if (dns == null) {
            throw new Exception("lookup " + host + ": no local DNS transport");
        }
        ExchangeContext ctx = new ExchangeContext();
        if (t != null) {
            t.lookup = ctx;
        }
        try {
            dns.lookup(ctx, "ip", host);
        } catch (Throwable e) {
            server.log(2, "platform: lookup " + host + ": " + e);
            throw new Exception("lookup " + host + ": " + e.getMessage(), e);
        } finally {
            if (t != null) {
                t.lookup = null;
            }
        }
        if (ctx.error != null || !ctx.isDone() || ctx.addresses == null || ctx.addresses.isEmpty()) {
            throw new Exception("lookup " + host + ": " + (ctx.error != null ? ctx.error : "no address"));
        }
        List<InetAddress> out = new ArrayList<>();
        for (String a : ctx.addresses) {
            out.add(BoxConfig.literal(a));
        }
        server.log(5, "lookup " + host + ": " + ctx.addresses);
        return out;
    }

    /**
     * Opens an outbound socket. When the platform asks for it, the socket is bound first and a
     * duplicate of its descriptor (ParcelFileDescriptor.fromSocket, closed afterwards) is passed to
     * autoDetectInterfaceControl; where the runtime cannot give one (a plain JVM) -1 is passed. A
     * failure is logged; with a real descriptor it also fails the dial.
     */
    Socket dial(InetAddress address, int port, int timeoutMs) throws IOException {
        Socket s = new Socket();
        try {
            if (platform.usePlatformAutoDetectInterfaceControl()) {
                s.bind(null);
                ParcelFileDescriptor dup = null;
                int fd = -1;
                try {
                    dup = ParcelFileDescriptor.fromSocket(s);
                    fd = dup.getFd();
                } catch (Throwable e) {
                    // No descriptor on this runtime.
                }
                try {
                    platform.autoDetectInterfaceControl(fd);
                } catch (Throwable e) {
                    server.log(fd < 0 ? 3 : 2, "platform: autoDetectInterfaceControl(" + fd + "): " + e);
                    if (fd >= 0) {
                        throw new IOException("protect socket: " + e.getMessage(), e);
                    }
                } finally {
                    quiet(dup);
                }
            }
            s.connect(new InetSocketAddress(address, port), timeoutMs);
            return s;
        } catch (IOException e) {
            quiet(s);
            throw e;
        }
    }

    static Thread daemon(String name, Runnable body) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    static void quiet(AutoCloseable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (Exception ignored) {
            // Closing is best effort.
        }
    }
}
