/* Stand-in for Flutter's MethodCall (the Flutter engine can't be had here): a method name and its arguments. */
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The named entry of a map argument, null when absent; a wrongly typed value throws ClassCastException at its use. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) return null;
        if (!(arguments instanceof Map)) throw new ClassCastException();
        return (T) ((Map<?, ?>) arguments).get(key);
    }
}
