/* Stand-in for the UI engine's event sink: each value goes to the UI side's receiver of the channel. */
package unnamed;

public final class EventOutputSink implements EventOutput {
    private final PlatformChannel channel;

    EventOutputSink(PlatformChannel channel) { this.channel = channel; }

    public void send(Object value) { channel.messenger.deliver(channel.name, value); }
}
