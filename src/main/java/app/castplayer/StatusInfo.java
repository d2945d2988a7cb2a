/*
 * Immutable pair of an int state and an active flag.
 */
package app.castplayer;

public final class StatusInfo {
    public final int state;
    public final boolean active;

    public StatusInfo(int activityState, int state, boolean active) {
        this.state = state;
        this.active = active;
    }
}
