package playback;

import java.util.concurrent.atomic.AtomicLong;

/** A pending flush of the RTSP audio device loop: the generation to switch to, 0 for none. */
public final class PendingRequest {
    private final AtomicLong generation = new AtomicLong();

    /** Returns the pending generation and clears it. */
    public long take() {
        return generation.getAndSet(0L);
    }
}
