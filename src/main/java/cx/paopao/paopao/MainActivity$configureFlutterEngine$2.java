/*
 * Listening installs a service listener that forwards each state to the event sink, then sends the
 * current state name so a new subscriber starts with a value; cancelling sets the listener to
 * null.
 */
package cx.paopao.paopao;

import kotlin.Unit;

import unnamed.EventOutput;
import unnamed.EventOutputSink;
import unnamed.EventStreamHandler;

/** Event stream handler: forwards the VPN service's state names to the listener. */
public final class MainActivity$configureFlutterEngine$2 implements EventStreamHandler {
    @Override // EventStreamHandler
    public void onCancel(Object obj) {
        PaoVpnService.Companion.setListener(null);
    }

    @Override // EventStreamHandler
    public void onListen(Object obj, EventOutput events) {
        PaoVpnService.Companion.setListener(state -> {
            ((EventOutputSink) events).send(state);
            // The listener returns Kotlin Unit, hence Unit.INSTANCE.
            return Unit.INSTANCE;
        });
        // Send the current state right away to the new listener.
        ((EventOutputSink) events).send(PaoVpnService.Companion.getState().name());
    }
}
