package drm;

/** A reference to a session acquired ahead of time; released when no longer wanted. */
public interface SessionHandle {

    /** A reference to no session. */
    SessionHandle NONE = () -> {
    };

    void release();
}
