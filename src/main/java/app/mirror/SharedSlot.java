package app.mirror;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Process-wide holder for a single {@link KeyPair2} reference.
 */
public final class SharedSlot {

    public static final SharedSlot INSTANCE = new SharedSlot();

    /**
     * Starts empty, so readers must handle null until a pair is set.
     */
    public final AtomicReference<KeyPair2> ref = new AtomicReference<>();
}
