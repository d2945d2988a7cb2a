/*
 * Holds one scheduled item: its owning UpdateRequest, an id, a per-entry lock object and running,
 * done and cancelled flags.
 */
package app.update;

public final class ScheduledEntry {
    public final UpdateRequest owner;
    public final long id;
    public final Object lock = new Object();
    public boolean running;
    public boolean done;
    public boolean cancelled;

    public ScheduledEntry(UpdateRequest owner, long id) {
        this.owner = owner;
        this.id = id;
    }
}
