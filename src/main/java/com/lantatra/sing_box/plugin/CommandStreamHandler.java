/*
 * Base for the event-channel handlers: each listen attaches the new sink, stops any running
 * session, creates a session from the subclass and starts it on the shared scope, while cancel
 * stops the session and detaches the sink.
 */
package com.lantatra.sing_box.plugin;

import com.lantatra.sing_box.core.CommandSession;

import io.flutter.plugin.common.EventChannel;

import kotlinx.coroutines.CoroutineScope;

public abstract class CommandStreamHandler implements EventChannel.StreamHandler {

    private CommandSession session;
    final private CoroutineScope scope;
    final private MainSink sink;

    public CommandStreamHandler(CoroutineScope scope) {
        this.scope = scope;
        this.sink = new MainSink();
    }

    public final MainSink getSink() {
        return sink;
    }

    @Override
    public void onCancel(Object arguments) {
        if (session != null)
            session.stop();
        session = null;
        sink.detach();
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        sink.attach(events);
        // Without this, a second listen with no cancel between would leave the earlier session
        // running alongside the new one.
        final var old = session;
        if (old != null)
            old.stop();
        final var session = createSession();
        session.start(scope);
        this.session = session;
    }

    public abstract CommandSession createSession();
}
