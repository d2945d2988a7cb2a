package app.update;

/** Hears how a manual republish of the cast service ended. */
public interface RepublishListener {
    void onRepublished(boolean published);
}
