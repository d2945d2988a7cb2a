package exec;

/** The native RTSP library as the player drives it: sessions, commands, events and queue stats. */
public interface Attempt {

    /** Creates a session of requestedKind reading from pipeFd; its id, or 0 on failure. */
    long create(int requestedKind, int pipeFd, String config);

    /** Creates a session from a descriptor in config; its id, or 0 on failure. */
    long createWithDescriptor(String config);

    int command(int opcode, long sessionId);

    /** The next event of the session, waiting up to timeoutMs; null when none came. */
    byte[] takeEvent(int timeoutMs, long sessionId);

    byte[] queueStats(long sessionId);

    void destroy(long sessionId);
}
