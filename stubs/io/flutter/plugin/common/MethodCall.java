// Stand-in for the Flutter engine (not served by any registry): only what the plugins call.
package io.flutter.plugin.common;

import java.util.Map;

/** A call by name, with its arguments: null, a Map of named arguments, or a single value. */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The named argument, or null when there are no arguments or none under that name. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) {
            return null;
        }
        return (T) ((Map<?, ?>) arguments).get(key);
    }
}
