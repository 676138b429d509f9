// Stand-in for the proxy core's Java API (io.nekohasekai.libbox), which can't be had here.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A client of the running CommandServer. connect() streams the subscribed commands (0 logs,
 * 1 status, 2 groups, 3 clash mode, 4 connections, 5 outbounds) to the handler from one background
 * thread: connected() first, the current state, then every change; status and connection rates
 * every statusInterval (nanoseconds). disconnect() stops it without a callback; the handler's
 * disconnected(...) is called only when the server closes. The one-shot commands work without
 * connect() and act on the running server.
 */
public final class CommandClient {
    private final CommandClientHandler handler;
    private final CommandClientOptions options;
    private volatile Object session;
    private CommandServer server;

    CommandClient(CommandClientHandler handler, CommandClientOptions options) {
        this.handler = handler;
        this.options = options == null ? new CommandClientOptions() : options;
    }

    public void connect() throws Exception {
        CommandServer s = CommandServer.require();
        synchronized (this) {
            if (server != null) {
                throw new Exception("already connected");
            }
            server = s;
            session = new Object();
        }
        s.log(5, "command client connected: commands " + options.commands);
        Object token = session;
        if (handler != null) {
            BoxService.daemon("libbox-command-client", () -> run(s, token));
        }
    }

    public void disconnect() throws Exception {
        CommandServer s;
        synchronized (this) {
            s = server;
            server = null;
            session = null;
        }
        if (s != null) {
            synchronized (s) {
                s.notifyAll();
            }
            s.log(5, "command client disconnected");
        }
    }

    public void selectOutbound(String groupTag, String outboundTag) throws Exception {
        CommandServer s = CommandServer.require();
        synchronized (s) {
            BoxService service = s.requireService();
            BoxConfig.Outbound g = service.group(groupTag);
            if (!g.type().equals("selector")) {
                throw new Exception("outbound group is not selectable: " + groupTag);
            }
            if (!g.members().contains(outboundTag)) {
                throw new Exception("outbound not found in group " + groupTag + ": " + outboundTag);
            }
            service.selected.put(groupTag, outboundTag);
            s.changed(true);
        }
        s.log(4, "outbound group " + groupTag + ": selected " + outboundTag);
    }

    /** Blocks until every member of the group is tested. */
    public void urlTest(String groupTag) throws Exception {
        CommandServer s = CommandServer.require();
        s.log(4, "url test of group " + groupTag);
        s.requireService().urlTest(groupTag);
    }

    public void setClashMode(String mode) throws Exception {
        CommandServer s = CommandServer.require();
        String known;
        synchronized (s) {
            BoxService service = s.requireService();
            known = service.config.findClashMode(mode);
            if (known == null) {
                throw new Exception("unknown clash mode: " + mode);
            }
            service.clashMode = known;
            s.changed(true);
        }
        s.log(4, "clash mode: " + known);
    }

    public void setGroupExpand(String groupTag, boolean isExpand) throws Exception {
        CommandServer s = CommandServer.require();
        synchronized (s) {
            BoxService service = s.requireService();
            service.group(groupTag);
            if (isExpand) {
                service.expanded.add(groupTag);
            } else {
                service.expanded.remove(groupTag);
            }
            s.changed(true);
        }
        s.log(5, "outbound group " + groupTag + ": expand " + isExpand);
    }

    public void closeConnection(String id) throws Exception {
        CommandServer s = CommandServer.require();
        BoxService.Tracked found = null;
        synchronized (s) {
            for (BoxService.Tracked t : s.requireService().connections) {
                if (t.row.id.equals(id) && t.row.closedAt == 0) {
                    found = t;
                }
            }
        }
        if (found == null) {
            throw new Exception("connection not found: " + id);
        }
        s.log(4, "closing connection " + id);
        found.close();
    }

    public void closeConnections() throws Exception {
        CommandServer s = CommandServer.require();
        List<BoxService.Tracked> all;
        synchronized (s) {
            all = new ArrayList<>(s.requireService().connections);
        }
        s.log(4, "closing all connections");
        for (BoxService.Tracked t : all) {
            t.close();
        }
    }

    public void clearLogs() throws Exception {
        CommandServer.require().clearLogs();
    }

    /** Throws IllegalStateException without a running server, IllegalArgumentException for an unknown outbound. */
    public STUNTestSession startSTUNTest(String server, String outboundTag, STUNTestHandler handler) {
        CommandServer s = runningOrFail(outboundTag);
        STUNTest test = new STUNTest();
        s.log(4, "STUN test to " + server);
        BoxService.daemon("libbox-stun", () -> {
            try {
                test.start(server, handler);
            } catch (Throwable e) {
                handler.onError(e.getMessage());
            }
        });
        return new STUNTestSession(test);
    }

    public NetworkQualityTestSession startNetworkQualityTest(String configUrl, String outboundTag, boolean serial,
            int maxRuntime, boolean http3, NetworkQualityTestHandler handler) {
        CommandServer s = runningOrFail(outboundTag);
        NetworkQualityTest test = new NetworkQualityTest();
        s.log(4, "network quality test with " + configUrl);
        BoxService.daemon("libbox-network-quality", () -> {
            try {
                test.start(configUrl, serial, maxRuntime, http3, handler);
            } catch (Throwable e) {
                handler.onError(e.getMessage());
            }
        });
        return new NetworkQualityTestSession(test);
    }

    private static CommandServer runningOrFail(String outboundTag) {
        CommandServer s = CommandServer.running;
        if (s == null) {
            throw new IllegalStateException("command server not running");
        }
        s.checkOutbound(outboundTag);
        return s;
    }

    // ---- streaming ----

    private boolean has(int command) {
        return options.commands.contains(command);
    }

    private void call(Runnable callback) {
        try {
            callback.run();
        } catch (Throwable ignored) {
            // A failing handler does not end the stream.
        }
    }

    private void run(CommandServer s, Object token) {
        long intervalNs = options.getStatusInterval() > 0 ? options.getStatusInterval() : 1_000_000_000L;
        long intervalMs = Math.max(1, intervalNs / 1_000_000);
        boolean ticks = has(1) || has(4);
        long seenVersion = -1;
        long seenConn = -1;
        long seenLog = 0;
        int seenClear = 0;
        int seenLevel = Integer.MIN_VALUE;
        List<String> sentModes = null;
        String sentMode = null;
        long lastTick = 0;
        long lastUp = s.uplinkTotal.get();
        long lastDown = s.downlinkTotal.get();
        Map<String, long[]> known = new HashMap<>();
        boolean first = true;
        call(handler::connected);
        while (true) {
            List<LogEntry> logs = null;
            boolean clear = false;
            int level;
            List<OutboundGroup> groups = null;
            List<OutboundGroupItem> outbounds = null;
            List<String> modes = null;
            String mode = null;
            List<Connection> rows = null;
            StatusMessage status = null;
            boolean tick;
            long now;
            synchronized (s) {
                now = System.currentTimeMillis();
                while (!first && session == token && !s.closed
                        && !(has(0) && (s.logSeq != seenLog || s.clearCount != seenClear || s.logLevel != seenLevel))
                        && !((has(2) || has(3) || has(5)) && s.version != seenVersion)
                        && !(has(4) && s.connVersion != seenConn)
                        && !(ticks && now >= lastTick + intervalMs)) {
                    try {
                        s.wait(ticks ? Math.max(1, lastTick + intervalMs - now) : 60_000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    now = System.currentTimeMillis();
                }
                if (session != token) {
                    return;
                }
                if (s.closed) {
                    break;
                }
                level = s.logLevel;
                if (has(0)) {
                    logs = s.logsAfter(seenLog);
                    clear = !first && s.clearCount != seenClear;
                    seenLog = s.logSeq;
                    seenClear = s.clearCount;
                }
                BoxService service = s.service;
                if (s.version != seenVersion) {
                    seenVersion = s.version;
                    groups = service == null ? List.of() : service.groups();
                    outbounds = service == null ? List.of() : service.outbounds();
                    modes = service == null ? List.of() : new ArrayList<>(service.config.clashModes);
                    mode = service == null ? "" : service.clashMode;
                }
                tick = ticks && now >= lastTick + intervalMs;
                if (has(4) && (tick || first || s.connVersion != seenConn)) {
                    seenConn = s.connVersion;
                    rows = new ArrayList<>();
                    for (BoxService.Tracked t : service == null ? List.<BoxService.Tracked>of() : service.connections) {
                        rows.add(t.snapshot());
                    }
                }
                if (has(1) && (tick || first)) {
                    status = new StatusMessage();
                    for (BoxService.Tracked t : service == null ? List.<BoxService.Tracked>of() : service.connections) {
                        if (t.row.closedAt == 0) {
                            status.connectionsIn++;
                            status.connectionsOut += t.remote != null ? 1 : 0;
                        }
                    }
                    status.trafficAvailable = service != null;
                }
            }
            if (status != null) {
                long elapsed = Math.max(1, now - lastTick);
                status.uplinkTotal = s.uplinkTotal.get();
                status.downlinkTotal = s.downlinkTotal.get();
                status.uplink = first ? 0 : (status.uplinkTotal - lastUp) * 1000 / elapsed;
                status.downlink = first ? 0 : (status.downlinkTotal - lastDown) * 1000 / elapsed;
                lastUp = status.uplinkTotal;
                lastDown = status.downlinkTotal;
                Runtime rt = Runtime.getRuntime();
                // This is the JVM heap in use, where libbox fills this field from the Go runtime's
                // memory statistics.
                status.memory = rt.totalMemory() - rt.freeMemory();
                // The JVM's count of live threads fills this field, where libbox reports the Go
                // runtime's goroutine count.
                status.goroutines = Thread.activeCount();
                StatusMessage message = status;
                call(() -> handler.writeStatus(message));
            }
            if (tick) {
                lastTick = now;
            }
            if (has(0)) {
                if (level != seenLevel) {
                    seenLevel = level;
                    call(() -> handler.setDefaultLogLevel(level));
                }
                if (clear) {
                    call(handler::clearLogs);
                }
                if (!logs.isEmpty() || first) {
                    List<LogEntry> batch = logs;
                    call(() -> handler.writeLogs(new LogIterator(batch)));
                }
            }
            if (groups != null && has(2)) {
                List<OutboundGroup> g = groups;
                call(() -> handler.writeGroups(new OutboundGroupIterator(g)));
            }
            if (modes != null && has(3)) {
                String current = mode;
                if (!modes.equals(sentModes)) {
                    List<String> list = modes;
                    call(() -> handler.initializeClashMode(new StringList(list), current));
                } else if (!Objects.equals(mode, sentMode)) {
                    call(() -> handler.updateClashMode(current));
                }
                sentModes = modes;
                sentMode = mode;
            }
            if (outbounds != null && has(5)) {
                List<OutboundGroupItem> o = outbounds;
                call(() -> handler.writeOutbounds(new OutboundGroupItemIterator(o)));
            }
            if (rows != null) {
                ConnectionEvents events = diff(known, rows, now, first);
                if (!events.isEmpty()) {
                    call(() -> handler.writeConnectionEvents(events));
                }
            }
            first = false;
        }
        call(() -> handler.disconnected("command server closed"));
    }

    /**
     * Events that turn the table last sent into rows: a row goes out when it is new or its totals,
     * rates or close time changed. Rates are bytes per second since the row was last seen
     * (since it was created, for a new row). known maps id to {up, down, closedAt, time, upRate, downRate}.
     */
    private static ConnectionEvents diff(Map<String, long[]> known, List<Connection> rows, long now, boolean reset) {
        ConnectionEvents events = new ConnectionEvents(reset);
        Map<String, long[]> next = new HashMap<>();
        for (Connection c : rows) {
            long[] prev = known.get(c.id);
            long since = prev == null ? c.createdAt : prev[3];
            long elapsed = Math.max(1, now - since);
            long end = c.closedAt != 0 ? 0 : 1;
            c.uplink = end * (c.uplinkTotal - (prev == null ? 0 : prev[0])) * 1000 / elapsed;
            c.downlink = end * (c.downlinkTotal - (prev == null ? 0 : prev[1])) * 1000 / elapsed;
            long[] mine = {c.uplinkTotal, c.downlinkTotal, c.closedAt, now, c.uplink, c.downlink};
            next.put(c.id, mine);
            if (prev == null || reset || prev[0] != mine[0] || prev[1] != mine[1] || prev[2] != mine[2]
                    || prev[4] != mine[4] || prev[5] != mine[5]) {
                events.snapshots.add(c);
            }
        }
        for (String id : known.keySet()) {
            if (!next.containsKey(id)) {
                events.removed.add(id);
            }
        }
        known.clear();
        known.putAll(next);
        return events;
    }
}
