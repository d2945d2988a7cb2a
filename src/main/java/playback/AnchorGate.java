package playback;

/** Set while a time-stretch handoff waits for its position anchor to be taken. */
public final class AnchorGate {
    public volatile boolean pending;
}
