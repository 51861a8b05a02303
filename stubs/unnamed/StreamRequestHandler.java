/*
 * Stand-in for the UI engine's event channel handler: the UI's "listen" call starts the stream
 * with a sink on the channel, "cancel" ends it.
 */
package unnamed;

public final class StreamRequestHandler implements MessageBus.Handler {
    private final PlatformChannel channel;
    private final EventStreamHandler handler;

    public StreamRequestHandler(PlatformChannel channel, EventStreamHandler handler) {
        this.channel = channel;
        this.handler = handler;
    }

    @Override
    public void onMessage(Object message, CallReply reply) {
        ChannelCall call = (ChannelCall) message;
        switch (call.method) {
            case "listen":
                handler.onListen(call.arguments, new EventOutputSink(channel));
                reply.success(null);
                break;
            case "cancel":
                handler.onCancel(call.arguments);
                reply.success(null);
                break;
            default:
                reply.notImplemented();
        }
    }
}
