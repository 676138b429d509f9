/*
 * Lets any thread emit to a Flutter event sink: calls made on the main thread run inline, and
 * calls from other threads are posted to a main-looper Handler. Each block reads the sink only
 * when it runs, so events after detach are dropped.
 */
package com.lantatra.sing_box.plugin;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.EventChannel;

import kotlin.Unit;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;

/** Thread-safe wrapper around a Flutter [EventChannel.EventSink]. */
public final class MainSink {

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * volatile so a sink set or cleared on one thread is seen by the null check in dispatchToSink
     * on another.
     */
    private volatile EventChannel.EventSink sink;

    // Runs the block against the currently attached sink, if any.
    private static void dispatchToSink(MainSink host, Function1<EventChannel.EventSink, Unit> block) {
        EventChannel.EventSink current = host.sink;
        if (current != null) {
            block.invoke(current);
        }
    }

    private void post(Function1<EventChannel.EventSink, Unit> block) {
        // Already on the main thread, so the block runs inline without a Handler hop.
        if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
            dispatchToSink(this, block);
            return;
        }
        handler.post(() -> dispatchToSink(this, block));
    }

    public void attach(EventChannel.EventSink eventSink) {
        sink = eventSink;
    }

    public void detach() {
        sink = null;
    }

    public void success(Object event) {
        post(events -> {
            events.success(event);
            return Unit.INSTANCE;
        });
    }

    public void error(String code, String message) {
        post(events -> {
            events.error(code, message, null);
            return Unit.INSTANCE;
        });
    }

    public void endOfStream() {
        post(events -> {
            events.endOfStream();
            // Clearing the sink here makes later success or error calls no-ops and isActive return
            // false.
            sink = null;
            return Unit.INSTANCE;
        });
    }

    public boolean isActive() {
        return sink != null;
    }
}
