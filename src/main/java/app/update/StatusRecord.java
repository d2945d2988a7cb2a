/*
 * Value holder for one status entry, with EMPTY as a blank default.
 */
package app.update;

/** Immutable status values; strings are trimmed and numbers clamped to be non-negative. */
public final class StatusRecord {
    /**
     * EMPTY carries state 2, blank strings and zero numbers.
     */
    public static final StatusRecord EMPTY = new StatusRecord(2, "", "", "", 0L, 0, 0, 0L, "");
    public final int state;
    public final String key;
    public final String title;
    public final String detail;
    public final long startTime;
    public final int current;
    public final int total;
    public final long endTime;
    public final String note;

    public StatusRecord(int state, String key, String title, String detail, long startTime, int current, int total,
            long endTime, String note) {
        // Only state is stored exactly as given, with no clamp or check. Example: a startTime of
        // -5 becomes 0 and a null key becomes an empty string.
        this.state = state;
        this.key = key == null ? "" : key.trim();
        this.title = title == null ? "" : title.trim();
        this.detail = detail == null ? "" : detail.trim();
        this.startTime = Math.max(0L, startTime);
        this.current = Math.max(0, current);
        this.total = Math.max(0, total);
        this.endTime = Math.max(0L, endTime);
        this.note = note != null ? note.trim() : "";
    }
}
