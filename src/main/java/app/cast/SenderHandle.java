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
    // What a lookup answers when no handle is registered for the key and generation.
    public static final SenderHandle NONE = INACTIVE;
    // The shared handle bound to no operation; its end handling always proceeds.
    public static final SenderHandle UNBOUND = ACTIVE;

    public final OperationKey key;
    public final long generation;
    public final FlagState flags;
    public final AtomicBoolean closed = new AtomicBoolean();
    // Set once when the operation of this handle reached its end.
    public final AtomicBoolean ended = new AtomicBoolean();
    public volatile boolean sendEnabled;
    public volatile boolean receiveEnabled;
    public final MediaSource2 senderInfo;
    // The media the handle was bound to (the sender's media); null for the sentinels.
    public final MediaSource2 mediaItem;
    public final SessionFlags gate;

    public SenderHandle(OperationKey k, long g, FlagState f, MediaSource2 sender, SessionFlags gate) {
        key = k;
        generation = g;
        flags = f;
        sendEnabled = true;
        receiveEnabled = true;
        senderInfo = sender;
        mediaItem = sender;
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
        mediaItem = null;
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

    /** A handle registered for an operation (not one of the shared sentinels). */
    public final boolean isTracked() {
        return key != null;
    }

    /** Not closed and still allowed to send. */
    public final boolean isActive() {
        return !closed.get() && isReady();
    }

    /** Not closed and its sender still receives. */
    public final boolean isAlive() {
        return !closed.get() && isStarted();
    }

    public final boolean isLive() {
        return isAlive();
    }
}
