/*
 * Declares error, warning and endpoint-dispatch callbacks plus a shared host constant.
 */
package app.cast;

public interface EventSink2 {
    public static final StubCastHost POOL = new StubCastHost(4);

    void reportError(String s);

    void dispatch(ReceiverEndpoint subscriber);

    void notifyWarning(String s);
}
