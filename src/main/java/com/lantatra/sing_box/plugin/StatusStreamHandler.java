/*
 * Mirrors ServiceState to Flutter: a registered listener turns each snapshot into a map and sends
 * it through a MainSink, and cancelling unregisters the listener before detaching the sink.
 */
package com.lantatra.sing_box.plugin;

import com.lantatra.sing_box.core.ServiceSnapshot;
import com.lantatra.sing_box.core.ServiceState;

import io.flutter.plugin.common.EventChannel;

/** Streams [ServiceState] snapshots to Flutter as maps. */
public final class StatusStreamHandler implements EventChannel.StreamHandler {

    private final MainSink sink = new MainSink();

    private static void notifySnapshot(StatusStreamHandler host, ServiceSnapshot snapshot) {
        host.sink.success(snapshot.toMap());
    }

    private final ServiceState.Listener listener = snapshot -> notifySnapshot(this, snapshot);

    @Override
    public void onCancel(Object arguments) {
        ServiceState.INSTANCE.removeListener(listener);
        sink.detach();
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        sink.attach(events);
        ServiceState state = ServiceState.INSTANCE;
        state.addListener(listener);
        // Sending the current snapshot right after registering gives a new subscriber the present
        // state without waiting for the next change.
        sink.success(state.getCurrent().toMap());
    }
}
