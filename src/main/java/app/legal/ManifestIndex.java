/*
 * Snapshot of stored manifests keyed by locale, with a mode, size limit, timestamp, insertion
 * order and the highest required revision among its entries. prepareManifest reads mode 3 as
 * degraded and reads entries through getEntry.
 */
package app.legal;

import app.capability.MediaSource2;
import app.capability.SessionFlags;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ManifestIndex {
    public final int mode, sizeLimit;
    public final Object entries;
    public final long timestamp;
    public final Object revision;
    public final Object orderedEntries;

    public ManifestIndex(int mode, int sizeLimit, long timestamp, MediaSource2 revision) {
        this(timestamp, revision, mode, sizeLimit,
                SessionFlags.EMPTY, SessionFlags.EMPTY);
    }

    public ManifestIndex(int mode, Map entries, long timestamp, int sizeLimit) {
        this(mode, entries, timestamp, sizeLimit,
                new ArrayList(entries.values()));
    }

    public ManifestIndex(int mode, Map entries, long timestamp, int sizeLimit,
                  java.util.ArrayList order) {
        this.mode = mode;
        // immutable copies of the given entries and order
        this.entries = Collections.unmodifiableMap(
                new LinkedHashMap(entries));
        this.timestamp = timestamp;
        this.sizeLimit = sizeLimit;
        this.orderedEntries = Collections.unmodifiableList(new ArrayList(order));
        // The revision starts as the empty string and takes each entry's required revision that
        // compares greater. An empty map leaves it empty, and with two entries the lexically
        // larger revision wins.
        String requiredRevision = "";
        for (Object rawEntry : entries.values()) {
            ManifestEntry entry = (ManifestEntry) rawEntry;
            if (((AppConfig) entry.router.transport).requiredRevision
                    .compareTo(requiredRevision) > 0) {
                requiredRevision = ((AppConfig) entry.router.transport).requiredRevision;
            }
        }
        this.revision = requiredRevision;
    }

    public ManifestIndex(long timestamp, MediaSource2 revision, int mode, int slotCount,
                          SessionFlags entries, SessionFlags orderedEntries) {
        // A negative timestamp is clamped to 0, and mode 0 is stored as 1.
        this.timestamp = Math.max(0L, timestamp);
        this.revision = revision;
        this.mode = mode == 0 ? 1 : mode;
        this.sizeLimit = slotCount;
        this.entries = entries;
        this.orderedEntries = orderedEntries;
    }

    /**
     * Returns null for a locale with no entry.
     */
    public ManifestEntry getEntry(String locale) { return (ManifestEntry) ((Map) entries).get(locale); }
}
