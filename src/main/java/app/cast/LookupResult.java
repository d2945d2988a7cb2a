/*
 * Immutable lookup outcome whose constructor turns null strings into empty ones and clamps
 * negative sizes, counts and intervals to zero, so readers need no null or sign checks.
 */
package app.cast;

public final class LookupResult {
    /**
     * Shared miss value: name "not_found", adjustVolume false and every other field empty or zero.
     */
    public static final LookupResult NOT_FOUND = new LookupResult("not_found", false, "", "", 0L, "", 0L, 0L, 0L);
    public final String name;
    public final boolean adjustVolume;
    public final String hash;
    public final String mime;
    public final long totalBytes;
    public final String title;
    public final long receivedBytes;
    public final long retries;
    public final long intervalMs;

    public LookupResult(String name, boolean adjustVolume, String hash, String mime, long totalBytes, String title, long receivedBytes, long retries, long intervalMs) {
        this.name = name == null ? "" : name;
        this.adjustVolume = adjustVolume;
        this.hash = hash == null ? "" : hash;
        this.mime = mime == null ? "" : mime;
        this.totalBytes = Math.max(0L, totalBytes);
        this.title = title == null ? "" : title;
        this.receivedBytes = Math.max(0L, receivedBytes);
        this.retries = Math.max(0L, retries);
        this.intervalMs = Math.max(0L, intervalMs);
    }
}
