package task;

import app.access.LanListener;
import app.cast.timer.PointerOverlayView;
import app.cast.timer.SessionConfig;

import com.pelvilia.receiver.player.iosusb.EncryptedPayload;

import java.net.Socket;

/**
 * A main-thread task with two arguments, its job picked by kind. Kind 2: the pointer channel of a
 * session ended (first argument the channel's listener, second the close reason); the channel is
 * dropped and, while the session is still the overlay's, a reconnect is scheduled. Kind 3: that
 * reconnect (first the overlay view, second its session config). Kind 11: a LAN controller's
 * connection (first the LanListener, second the accepted socket).
 */
public final class DualArgTask implements Runnable {
    public final Object first;
    public final Object second;
    public final int kind;

    public DualArgTask(Object first, Object second, int kind) {
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2: {
                EncryptedPayload listener = (EncryptedPayload) first;
                PointerOverlayView view = (PointerOverlayView) listener.second;
                SessionConfig config = (SessionConfig) listener.first;
                synchronized (view.stateLock) {
                    // A teardown or a newer session already replaced this one; nothing to do.
                    if (view.session != config) {
                        return;
                    }
                    view.channel = null;
                    view.state = "DISCONNECTED";
                    view.reason = (String) second;
                }
                PointerOverlayView.scheduleReconnect(view, config);
                return;
            }
            case 3: {
                // The reconnect after the backoff: only for the overlay's current session, and
                // only while no channel was opened meanwhile.
                PointerOverlayView view = (PointerOverlayView) first;
                SessionConfig config = (SessionConfig) second;
                synchronized (view.stateLock) {
                    if (view.session != config || view.channel != null) {
                        return;
                    }
                }
                view.openChannel(config);
                return;
            }
            case 11:
                // A controller connection the LAN listener accepted, on the listener's executor.
                ((LanListener) first).serve((Socket) second);
                return;
            default:
                throw new IllegalStateException("DualArgTask kind " + kind);
        }
    }
}
