/*
 * Keeps the latest PlaybackEvent resolved by CastStateMapper and republishes it, with a version,
 * note and timestamp, as a BufferNode. Writers go through the synchronized updateStatus, while
 * readers can take the volatile snapshot without locking.
 */
package app.cache.net;

import app.cast.IdSequence;
import app.task.BufferNode;

/** Holds the latest resolved status and a published snapshot of it. */
public final class CastSessionController {
    /**
     * Replaced by a new node on each update, so a reader without the lock always gets the four
     * values from one update.
     */
    public volatile BufferNode snapshot;
    public PlaybackEvent status;
    public long version;
    public String statusNote = "";
    public long updatedAt;

    public CastSessionController() {

        new CastStateMapper();
        SessionInput input = new SessionInput();
        input.session = IdSequence.create();
        input.networkAvailable = true;
        SessionConfig defaults = new SessionConfig();
        defaults.autoStart = false;
        input.settings = new SessionConfig(defaults);
        // Settings with autoStart false send resolveAvailability down its first branch, so the
        // initial status always asks for the app to be opened; version, note and time start at 0,
        // "" and 0.
        PlaybackEvent initial = this.status = CastStateMapper.resolveAvailability(new SessionInput(input));
        this.snapshot = new BufferNode(initial, this.version, this.statusNote, this.updatedAt);
    }


    public final synchronized PlaybackEvent getStatus() {
        return this.status;
    }

    public final synchronized PlaybackEvent updateStatus(SessionInput snapshot, String reason) {
        // The input's settings must be non-null here, because the caller's object is passed
        // straight through, without the defaulting copy the constructor uses.
        this.status = CastStateMapper.resolveAvailability(snapshot);
        String filter = reason == null ? "" : reason.trim();
        // A null or blank reason still refreshes the status and snapshot but leaves version, note
        // and time alone; a reason of "  x " stores note "x" and adds one to version.
        if (filter.length() > 0) {
            this.version += 1L;
            this.statusNote = filter;
            this.updatedAt = System.currentTimeMillis();
        }
        this.snapshot = new BufferNode(this.status, this.version, this.statusNote, this.updatedAt);
        return this.status;
    }

}
