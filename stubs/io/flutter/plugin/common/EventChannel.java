/*
 * Stand-in for Flutter's event channel: the UI's "listen" call starts the stream with a sink that
 * sends each event to the UI side's receiver of the channel, "cancel" ends it.
 */
package io.flutter.plugin.common;

public final class EventChannel {
    /** The name of the state event channel, which the app makes without naming it. */
    public static final String EVENTS = "events";

    /** Told when the UI starts and stops listening. */
    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);
    }

    private final BinaryMessenger messenger;

    public EventChannel(BinaryMessenger messenger) { this.messenger = messenger; }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(EVENTS, (message, reply) -> {
            MethodCall call = (MethodCall) message;
            switch (call.method) {
                case "listen":
                    handler.onListen(call.arguments, event -> messenger.deliver(EVENTS, event));
                    reply.success(null);
                    break;
                case "cancel":
                    handler.onCancel(call.arguments);
                    reply.success(null);
                    break;
                default:
                    reply.notImplemented();
            }
        });
    }
}
