package app.cast;

import app.capability.SessionFlags;
import app.legal.ManifestIndex;

/**
 * Validity check over one side of a ManifestIndex, tied to the owner's current media generation.
 */
public final class GuardedCheck implements SessionFlags {
    public final int mode;
    public final CastReceiver owner;
    public final ManifestIndex target;
    public final long threshold;

    public GuardedCheck(CastReceiver owner, ManifestIndex target, long threshold, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.target = target;
        this.threshold = threshold;
    }

    @Override
    public final boolean isReady() {
        // mode 0 checks the primary flags, any other mode the secondary ones
        switch (mode) {
            case 0:
                // A threshold of 0 or below skips the epoch test; a positive one must equal the
                // current epoch exactly.
                return ((SessionFlags) target.entries).isReady()
                        && (threshold <= 0L || threshold == owner.playerSession.mediaGeneration);
            default:
                return ((SessionFlags) target.orderedEntries).isReady()
                        && (threshold <= 0L || threshold == owner.playerSession.mediaGeneration);
        }
    }

    @Override
    public final boolean isStarted() {
        // Both modes just repeat isReady.
        switch (mode) {
            case 0:
                return isReady();
            default:
                return isReady();
        }
    }
}
