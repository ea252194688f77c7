// Stand-in for the Flutter engine's MethodCall: a method name and its arguments as one side sent
// them.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * The value of key in the arguments map, or null when there are no arguments or no such key.
     * Throws ClassCastException when the arguments are not a map, or (at the caller) when the value
     * is not of the type asked for.
     */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) {
            return null;
        }
        if (arguments instanceof Map) {
            return (T) ((Map<?, ?>) arguments).get(key);
        }
        // JSONObject arguments throw here; Flutter reads them by key.
        throw new ClassCastException("Arguments of " + method + " are not a map: " + arguments.getClass().getName());
    }
}
