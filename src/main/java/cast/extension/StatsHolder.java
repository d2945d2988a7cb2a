/*
 * Wraps one SessionConfig2 so ReceiverReport can keep the last enabled stats in an
 * AtomicReference.
 */
package cast.extension;

import app.capability.SessionConfig2;

public final class StatsHolder {

    public final SessionConfig2 stats;

    public StatsHolder(SessionConfig2 stats) {
        this.stats = stats;
    }
}
