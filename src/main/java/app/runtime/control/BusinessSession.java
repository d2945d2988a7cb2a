package app.runtime.control;

/**
 * A Runtime Core BusinessSession snapshot. state holds the lifecycle code of
 * RuntimeEnums.parseLifecycle: 1 unavailable, 2 active, 3 suspended, 4 ended.
 */
public final class BusinessSession {
    public static final BusinessSession EMPTY = new BusinessSession(1, 0L, 0L, "");

    public final int state;
    public final long generation;
    public final long revision;
    public final String sessionId;

    public BusinessSession(int state, long generation, long revision, String sessionId) {
        this.state = state;
        this.generation = generation;
        this.revision = revision;
        this.sessionId = sessionId == null ? "" : sessionId;
    }

    public boolean isActive() {
        return state == 2;
    }
}
