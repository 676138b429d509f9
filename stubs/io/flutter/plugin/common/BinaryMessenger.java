/*
 * Stand-in for the Flutter engine's BinaryMessenger, which can't be had here. There is no codec and
 * no Dart side: it keeps the handler set on each channel name, so the host (the example, the tests)
 * calls a MethodCallHandler or StreamHandler the way Dart would, with a Result or EventSink of its own.
 */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    private final Set<String> listening = new HashSet<>();

    void setMethodHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) methodHandlers.remove(channel);
        else methodHandlers.put(channel, handler);
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) streamHandlers.remove(channel);
        else streamHandlers.put(channel, handler);
    }

    /** Sends a method call as Dart would; a channel with no handler answers notImplemented. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) result.notImplemented();
        else handler.onMethodCall(new MethodCall(method, arguments), result);
    }

    /** Starts listening to an event channel as Dart's receiveBroadcastStream would. */
    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) throw new IllegalStateException("No stream handler on " + channel);
        // As Flutter's EventChannel does, a repeated listen is separated from the earlier one by onCancel.
        if (!listening.add(channel)) handler.onCancel(null);
        handler.onListen(arguments, events);
    }

    /** Cancels the subscription to an event channel. */
    public void cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        listening.remove(channel);
        if (handler != null) handler.onCancel(arguments);
    }
}
