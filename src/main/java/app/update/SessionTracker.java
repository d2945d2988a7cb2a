package app.update;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The home screen's receiver session: its current state, generation, pending events and monitor.
 * Callers change it under its own lock.
 */
public final class SessionTracker {
    public SessionState state = new SessionState("", "", 0, 0L, true, false, Collections.emptyMap());
    public long generation;
    public boolean active = true;
    public final List events = new ArrayList();
    public SessionMonitor monitor;

    public synchronized SessionState snapshot() {
        return state;
    }
}
