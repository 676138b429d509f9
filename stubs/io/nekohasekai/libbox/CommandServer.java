// Stand-in for the proxy core's Java API (io.nekohasekai.libbox), which can't be had here.
package io.nekohasekai.libbox;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The process's command server: holds the core log and the running service (BoxService), and is
 * what command clients of this process reach. Its own monitor guards the state below; clients
 * wait on it and are woken by notifyAll whenever something they stream changes.
 */
public final class CommandServer {
    static volatile CommandServer running;

    final CommandServerHandler handler;
    final PlatformInterface platform;
    final AtomicLong uplinkTotal = new AtomicLong();
    final AtomicLong downlinkTotal = new AtomicLong();
    private final Object startLock = new Object();

    // Guarded by this.
    final ArrayDeque<LogEntry> logs = new ArrayDeque<>();
    long logSeq;
    int clearCount;
    int logLevel = 4;
    long version;
    long connVersion;
    boolean closed;
    BoxService service;
    private volatile boolean paused;

    CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.handler = handler;
        this.platform = platform;
    }

    /** Makes this the server that clients reach; a server that was running before is closed. */
    public void start() throws Exception {
        synchronized (this) {
            if (closed) {
                throw new Exception("command server closed");
            }
        }
        CommandServer previous;
        synchronized (CommandServer.class) {
            previous = running;
            running = this;
        }
        if (previous != null && previous != this) {
            log(3, "command server: replacing the one that was running");
            previous.close();
        }
        log(4, "command server started (" + Libbox.version() + ")");
    }

    /** Reads the config and (re)starts the service it describes; the old service is closed first. */
    public void startOrReloadService(String config, OverrideOptions options) throws Exception {
        synchronized (startLock) {
            BoxConfig parsed;
            try {
                parsed = BoxConfig.read(config);
            } catch (Exception e) {
                log(2, "start service: decode config: " + e.getMessage());
                throw new Exception("decode config: " + e.getMessage(), e);
            }
            BoxService old;
            synchronized (this) {
                if (closed) {
                    throw new Exception("command server closed");
                }
                old = service;
                service = null;
                logLevel = parsed.logLevel;
                changed(true);
            }
            if (old != null) {
                old.close();
            }
            String what = old == null ? "start" : "reload";
            String counts = parsed.inboundCount + " inbounds, " + parsed.outbounds.size() + " outbounds, "
                    + parsed.groups.size() + " groups, " + parsed.ruleCount + " rules";
            log(4, "service " + what + ": " + counts);
            BoxService next = new BoxService(this, parsed);
            try {
                next.start();
            } catch (Exception e) {
                next.close();
                log(2, "service " + what + " failed: " + e.getMessage());
                throw e;
            }
            synchronized (this) {
                service = next;
                changed(true);
            }
            String title = old == null ? "Service started" : "Service reloaded";
            try {
                platform.sendNotification(new Notification("service", "Service", 1, title, Libbox.version(),
                        counts, ""));
            } catch (Throwable e) {
                log(2, "platform: sendNotification: " + e);
            }
            log(4, "service " + (old == null ? "started" : "reloaded"));
        }
    }

    /** True when a rule of the running config names a Wi-Fi SSID or BSSID. */
    public synchronized boolean needWIFIState() {
        return service != null && service.config.needWifi;
    }

    public void pause() {
        paused = true;
        log(5, "service paused");
    }

    public void wake() {
        paused = false;
        log(5, "service woken");
    }

    boolean isPaused() {
        return paused;
    }

    /** Stops serving the config and closes its connections; the server itself keeps running. */
    public void closeService() throws Exception {
        synchronized (startLock) {
            BoxService old;
            synchronized (this) {
                old = service;
                service = null;
                changed(true);
            }
            if (old != null) {
                old.close();
                log(4, "service closed");
            }
        }
    }

    /** Closes the service and the server; connected clients are told they were disconnected. */
    public void close() throws Exception {
        closeService();
        log(4, "command server closed");
        synchronized (CommandServer.class) {
            if (running == this) {
                running = null;
            }
        }
        synchronized (this) {
            closed = true;
            notifyAll();
        }
    }

    /** Call with this held: wakes clients after a change of groups, mode, service or connections. */
    void changed(boolean state) {
        if (state) {
            version++;
        }
        connVersion++;
        notifyAll();
    }

    void log(int level, String message) {
        synchronized (this) {
            if (level > logLevel) {
                return;
            }
            logs.addLast(new LogEntry(level, message));
            logSeq++;
            while (logs.size() > Libbox.logMaxLines()) {
                logs.removeFirst();
            }
            notifyAll();
        }
        if (Libbox.setup.debug) {
            try {
                handler.writeDebugMessage(BoxConfig.LEVELS[level].toUpperCase(Locale.ROOT) + " " + message);
            } catch (Throwable ignored) {
                // The debug copy is best effort.
            }
        }
    }

    static CommandServer require() throws Exception {
        CommandServer s = running;
        if (s == null) {
            throw new Exception("command server not running");
        }
        return s;
    }

    synchronized BoxService requireService() throws Exception {
        if (service == null) {
            throw new Exception("service not started");
        }
        return service;
    }

    /** An empty tag means the default outbound; any other must be an outbound of the config. */
    synchronized void checkOutbound(String tag) {
        if (tag != null && !tag.isEmpty() && (service == null || !service.config.outbounds.containsKey(tag))) {
            throw new IllegalArgumentException("outbound not found: " + tag);
        }
    }

    void clearLogs() {
        synchronized (this) {
            logs.clear();
            clearCount++;
            notifyAll();
        }
        log(5, "logs cleared");
    }

    /** Call with this held. */
    List<LogEntry> logsAfter(long seq) {
        List<LogEntry> out = new ArrayList<>();
        long first = logSeq - logs.size();
        for (LogEntry e : logs) {
            if (first++ >= seq) {
                out.add(e);
            }
        }
        return out;
    }
}
