/*
 * Stand-in for Flutter's messenger between the UI and the app. Messages are plain Java objects,
 * with no codec: the UI side sends a MethodCall to a channel's handler and gets the answer through
 * its MethodChannel.Result; what the app sends on a channel reaches the UI side's receiver for it.
 */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public final class BinaryMessenger {
    /** The app's side of a channel. */
    public interface BinaryMessageHandler {
        void onMessage(Object message, MethodChannel.Result reply);
    }

    private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
    private final Map<String, Consumer<Object>> receivers = new HashMap<>();

    public void setMessageHandler(String channel, BinaryMessageHandler handler) { handlers.put(channel, handler); }

    /** UI side: sends a message to the channel's handler; a channel without one is not implemented. */
    public void send(String channel, Object message, MethodChannel.Result reply) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) reply.notImplemented();
        else handler.onMessage(message, reply);
    }

    /** UI side: receives what the app sends on the channel. */
    public void setReceiver(String channel, Consumer<Object> receiver) { receivers.put(channel, receiver); }

    void deliver(String channel, Object value) {
        Consumer<Object> receiver = receivers.get(channel);
        if (receiver != null) receiver.accept(value);
    }
}
