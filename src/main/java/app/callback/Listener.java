package app.callback;

/**
 * A party waiting on a shared operation that can be failed for everyone at once
 * (EncryptedPayload kind 21, failAll). reason is 1 for a fatal failure and 3 for a non-fatal one.
 */
public interface Listener {
    void fail(Exception error, int reason);
}
