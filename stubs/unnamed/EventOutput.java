/* Stand-in for the UI engine's event sink type, as onListen receives it; EventOutputSink sends. */
package unnamed;

public interface EventOutput {}
