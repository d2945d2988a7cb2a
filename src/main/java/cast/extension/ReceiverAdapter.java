/*
 * Adapts a media route and a generation value to the SessionFlags interface. Ready means the
 * route's generation tracker still treats the stored value as current, and started means the same.
 */
package cast.extension;

import com.pelvilia.receiver.airplay.ReferenceVideoSource;
import app.capability.SessionFlags;
import playback.events.PlayerBundleFactory;

public final class ReceiverAdapter implements SessionFlags {
    public final int mode;
    public final Object target;
    public final long value;

    /**
     * The target must be a MediaRoute for isReady to work; any other type fails with
     * ClassCastException.
     */
    public ReceiverAdapter(Object target, long value, int mode) {
        this.mode = mode;
        this.target = target;
        this.value = value;
    }

    public ReferenceVideoSource createSession(long sessionValue) {
        return new ReferenceVideoSource(value, sessionValue);
    }

    @Override
    public boolean isReady() {
        // Every mode takes the same path and passes SessionFlags.EMPTY to the tracker check.
        switch (mode) {
            case 0: {
                PlayerBundleFactory factory = SessionFlags.EMPTY;
                return ((MediaRoute) target).generationTracker.isCurrent(value, factory);
            }
            default: {
                PlayerBundleFactory factory = SessionFlags.EMPTY;
                return ((MediaRoute) target).generationTracker.isCurrent(value, factory);
            }
        }
    }

    @Override
    public boolean isStarted() {
        switch (mode) {
            case 0:
                return isReady();
            default:
                return isReady();
        }
    }
}
