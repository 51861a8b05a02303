/* Stand-in for the UI engine's named channel on the message bus. */
package unnamed;

public final class PlatformChannel {
    /** The name of the state event channel, made with the one-argument constructor. */
    public static final String EVENTS = "events";

    public interface CallHandler {
        void onCall(ChannelCall call, CallReply reply);
    }

    public final MessageBus messenger;
    public final String name;

    public PlatformChannel(MessageBus messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public PlatformChannel(MessageBus messenger) { this(messenger, EVENTS); }

    /** Each message is a ChannelCall; a handler that throws is answered with an "error" reply. */
    public void setCallHandler(CallHandler handler) {
        messenger.setMessageHandler(name, (message, reply) -> {
            try {
                handler.onCall((ChannelCall) message, reply);
            } catch (Exception e) {
                reply.error("error", e.getMessage(), null);
            }
        });
    }
}
