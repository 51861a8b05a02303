/* Stand-in for the UI engine: it holds the one message bus between the UI and the app. */
package unnamed;

public final class EngineHost {
    public final Executor executor = new Executor();

    public static final class Executor {
        public final MessageBus messenger = new MessageBus();
    }
}
