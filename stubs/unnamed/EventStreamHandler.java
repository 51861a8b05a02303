/* Stand-in for the UI engine's event stream handler: told when the UI starts and stops listening. */
package unnamed;

public interface EventStreamHandler {
    void onListen(Object arguments, EventOutput events);

    void onCancel(Object arguments);
}
