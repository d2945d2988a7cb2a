package app.update;

/** The receiver session of the home screen, set while a MainActivity exists. */
public final class SessionRegistry {
    public static volatile SessionTracker tracker;

    private SessionRegistry() {
    }
}
