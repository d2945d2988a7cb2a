package app.state;

/** What the overlay root view is to the sessions that post overlays to it. */
public interface OverlaySink {
}
