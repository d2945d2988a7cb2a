package app.cast;

import app.capability.MediaSource2;
import app.capability.SessionFlags;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A handle is its own SessionFlags: send and receive readiness combine the handle's switches, the
 * gate, and the optional FlagState.
 */
public final class SenderHandle implements SessionFlags {
    public static final SenderHandle ACTIVE = new SenderHandle(true);
    public static final SenderHandle INACTIVE = new SenderHandle(false);

    public final OperationKey key;
    public final long generation;
    public final FlagState flags;
    public final AtomicBoolean closed = new AtomicBoolean();
    public volatile boolean sendEnabled;
    public volatile boolean receiveEnabled;
    public final MediaSource2 senderInfo;
    public final SessionFlags gate;

    public SenderHandle(OperationKey k, long g, FlagState f, MediaSource2 sender, SessionFlags gate) {
        key = k;
        generation = g;
        flags = f;
        sendEnabled = true;
        receiveEnabled = true;
        senderInfo = sender;
        this.gate = gate;
    }

    /**
     * Sentinel form. With no key, matches always returns false, and the gate is
     * SessionFlags.EMPTY.
     */
    public SenderHandle(boolean enabled) {
        key = null;
        generation = 0L;
        flags = null;
        sendEnabled = enabled;
        receiveEnabled = enabled;
        senderInfo = null;
        gate = SessionFlags.EMPTY;
    }

    /**
     * Both the key and the generation must agree. A sentinel with a null key never matches.
     */
    public final boolean matches(OperationKey k, long g) {
        return key != null && key.equals(k) && generation == g;
    }

    // The shared ACTIVE handle is exposed as the empty flag set.
    public final SessionFlags resolve() {
        return this == ACTIVE ? SessionFlags.EMPTY : this;
    }

    /**
     * When flags is null, only sendEnabled and the gate decide.
     */
    @Override
    public final boolean isReady() {
        return sendEnabled && gate.isReady() && (flags == null || flags.sendable);
    }

    /**
     * The same combination as isReady, but for the receive side.
     */
    @Override
    public final boolean isStarted() {
        return receiveEnabled && gate.isStarted() && (flags == null || flags.receivable);
    }
}
