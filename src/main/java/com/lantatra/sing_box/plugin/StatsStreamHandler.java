/*
 * Streams status metrics: the CommandSession from createSession converts each StatusMessage with
 * Converters.status and passes it straight to the inherited sink, one event per callback with no
 * buffering.
 */
package com.lantatra.sing_box.plugin;

import com.lantatra.sing_box.core.CommandSession;

import io.nekohasekai.libbox.StatusMessage;

import kotlinx.coroutines.CoroutineScope;

/** Streams status metrics. */
public final class StatsStreamHandler extends CommandStreamHandler {

    public StatsStreamHandler(CoroutineScope scope) {
        super(scope);
    }

    @Override
    public CommandSession createSession() {
        return new CommandSession(1, false) {
            @Override
            public void onStatus(StatusMessage status) {
                StatsStreamHandler.this.getSink().success(Converters.INSTANCE.status(status));
            }
        };
    }
}
