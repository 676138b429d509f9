/*
 * Relays each CoreNotifications event to Flutter through a MainSink. onListen attaches the sink
 * before registering the listener so the first event has a target, and onCancel unregisters before
 * detaching.
 */
package com.lantatra.sing_box.plugin;

import com.lantatra.sing_box.core.CoreNotifications;

import io.flutter.plugin.common.EventChannel;

/** Forwards core notifications to a Flutter event stream. */
public final class NotificationsStreamHandler implements EventChannel.StreamHandler {

    private final MainSink sink = new MainSink();

    private final CoreNotifications.Listener listener = event -> sink.success(event);

    @Override
    public void onCancel(Object arguments) {
        CoreNotifications.INSTANCE.removeListener(listener);
        sink.detach();
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        sink.attach(events);
        CoreNotifications.INSTANCE.addListener(listener);
    }
}
