/*
 * A Runnable posted on MessageOverlay's handler that dismisses the entry stored under its message
 * id when it runs; both mode branches make the same dismiss call.
 */
package app.overlay;

public final class DelayedHideTask implements Runnable {
    public final int mode;
    public final MessageOverlay owner;
    public final String key;

    public DelayedHideTask(MessageOverlay messageOverlay, String messageId, int mode) {
        this.mode = mode;
        this.owner = messageOverlay;
        this.key = messageId;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                String messageId = this.key;
                // dismiss returns early if the entry is gone or already hiding, so a late run has
                // no effect.
                MessageOverlay.dismiss(owner, messageId);
                break;
            default:
                final String key = this.key;
                MessageOverlay.dismiss(owner, key);
        }
    }
}
