package playback;

/** Whether a late buffer is dropped instead of caught up or resynced; off unless set. */
public final class DropPolicy {
    public boolean dropLate;

    public boolean shouldDrop() {
        return dropLate;
    }
}
