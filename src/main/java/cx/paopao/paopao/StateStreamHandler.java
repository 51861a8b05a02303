/*
 * Listening installs a service listener that forwards each state to the event sink, then sends the
 * current state name so a new subscriber starts with a value; cancelling sets the listener to
 * null.
 */
package cx.paopao.paopao;

import io.flutter.plugin.common.EventChannel;

import kotlin.Unit;

/** Event stream handler: forwards the VPN service's state names to the listener. */
public final class StateStreamHandler implements EventChannel.StreamHandler {
    @Override // EventChannel.StreamHandler
    public void onCancel(Object arguments) {
        PaoVpnService.Companion.setListener(null);
    }

    @Override // EventChannel.StreamHandler
    public void onListen(Object arguments, EventChannel.EventSink events) {
        PaoVpnService.Companion.setListener(state -> {
            events.success(state);
            // The listener returns Kotlin Unit, hence Unit.INSTANCE.
            return Unit.INSTANCE;
        });
        // Send the current state right away to the new listener.
        events.success(PaoVpnService.Companion.getState().name());
    }
}
