/*
 * Holds one shared AtomicLong, starting at zero, for the whole process.
 */
package app.playback;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Process-wide atomic counter.
 */
public abstract class SequenceCounter2 {
    public static final AtomicLong counter = new AtomicLong();
}
