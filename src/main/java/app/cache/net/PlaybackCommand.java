package app.cache.net;

/** A command from the sender for an external playback: action 2 sets the rate, 3 seeks (seconds). */
public final class PlaybackCommand {
    public final int action;
    public final double value;

    public PlaybackCommand(int action, double value) {
        this.action = action;
        this.value = value;
    }
}
