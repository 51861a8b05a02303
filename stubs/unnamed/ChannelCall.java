/* Stand-in for the UI engine's method call: a method name and its arguments by name. */
package unnamed;

import java.util.Map;

public final class ChannelCall {
    public final String method;
    public final Map<String, Object> arguments;

    public ChannelCall(String method, Map<String, Object> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    public Object argument(String key) { return arguments != null ? arguments.get(key) : null; }
}
