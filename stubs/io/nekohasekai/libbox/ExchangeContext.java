// Stand-in for the proxy core's Java API (io.nekohasekai.libbox), which can't be had here.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

/** Receives the answer of one LocalDNSTransport query. */
public final class ExchangeContext {
    private final List<Func> cancelHandlers = new ArrayList<>();
    private boolean done;
    private boolean cancelled;
    List<String> addresses;
    byte[] rawAnswer;
    String error;

    ExchangeContext() {
    }

    /** Runs at once if the query is already cancelled. */
    public void onCancel(Func func) {
        synchronized (this) {
            if (!cancelled) {
                cancelHandlers.add(func);
                return;
            }
        }
        func.invoke();
    }

    public synchronized void rawSuccess(byte[] message) {
        rawAnswer = message;
        done = true;
    }

    /** A DNS response code other than 0 (e.g. 3, NXDOMAIN). */
    public synchronized void errorCode(int rcode) {
        error = "dns response code " + rcode;
        done = true;
    }

    public synchronized void errnoCode(int errno) {
        error = "dns errno " + errno;
        done = true;
    }

    /** Addresses separated by newlines. */
    public synchronized void success(String result) {
        addresses = new ArrayList<>();
        for (String line : result.split("\\n")) {
            if (!line.isBlank()) {
                addresses.add(line.trim());
            }
        }
        done = true;
    }

    synchronized boolean isDone() {
        return done;
    }

    void cancel() {
        List<Func> handlers;
        synchronized (this) {
            cancelled = true;
            handlers = new ArrayList<>(cancelHandlers);
            cancelHandlers.clear();
        }
        for (Func f : handlers) {
            f.invoke();
        }
    }
}
