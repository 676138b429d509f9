/*
 * Adapts LocalResolver's cancellation callbacks to libbox's no-argument Func, carrying the
 * cancellation signal and waiter until the core invokes it. The kind value chooses which callback
 * runs.
 */
package com.lantatra.sing_box.service;

import android.os.CancellationSignal;

import io.nekohasekai.libbox.Func;

public final class ResolverCallback implements Func {
    public final int kind;
    public final CancellationSignal signal;
    public final LocalResolver.Waiter waiter;

    public ResolverCallback(CancellationSignal cancellationSignal, LocalResolver.Waiter waiter, int i) {
        this.kind = i;
        this.signal = cancellationSignal;
        this.waiter = waiter;
    }

    @Override  // io.nekohasekai.libbox.Func
    public final void invoke() {
        // Kind 0 runs the exchange callback, and every other value runs the lookup callback, so an
        // unexpected kind is treated as a lookup.
        switch (this.kind) {
            case 0:
                LocalResolver.exchangeCallback(this.signal, this.waiter);
                return;
            default:
                LocalResolver.lookupCallback(this.signal, this.waiter);
                return;
        }
    }
}
