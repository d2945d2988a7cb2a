package app.update;

import java.util.Map;

/**
 * One snapshot of the home screen's receiver session. {@link #state} is 1 while the session is
 * active, 3 once it was stopped (the home screen then goes idle), 2 otherwise.
 */
public final class SessionState {
    public final String id;
    public final String name;
    public final int kind;
    public final long generation;
    public final boolean active;
    public final boolean stopped;
    public final Map extras;
    public final int state;

    public SessionState(String id, String name, int kind, long generation, boolean active, boolean stopped, Map extras) {
        this.id = id;
        this.name = name;
        this.kind = kind;
        this.generation = generation;
        this.active = active;
        this.stopped = stopped;
        this.extras = extras;
        this.state = stopped ? 3 : active ? 1 : 2;
    }
}
