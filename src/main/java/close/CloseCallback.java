package close;

/**
 * Told when the extension's interaction session is closed: the close code and its reason.
 * NONE is the "no callback" value.
 */
public interface CloseCallback {
    CloseCallback NONE = new CloseCallback() {
        @Override
        public void onClosed(long code, String reason) {
        }
    };

    void onClosed(long code, String reason);
}
