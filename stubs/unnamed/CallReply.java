/* Stand-in for the UI engine's answer to one call; the UI side implements it and hears each call once. */
package unnamed;

public interface CallReply {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
