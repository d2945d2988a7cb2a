/*
 * Holds one CastHomeView reference, set once at construction.
 */
package app.update;

public final class StateHolder {
    public final CastHomeView state;

    public StateHolder(CastHomeView state) {
        this.state = state;
    }
}
