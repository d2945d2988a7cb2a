package entries;

/**
 * Wraps a timed entry so lists of them can be ordered by time.
 */
public final class RankedEntry {
    /** A timed entry. */
    public static final class Entry {
        public final int timeUs;

        public Entry(int timeUs) {
            this.timeUs = timeUs;
        }
    }

    public final Entry entry;

    public RankedEntry(Entry entry) {
        this.entry = entry;
    }
}
