/*
 * Holds a label, size, MIME type and raw LinkedHashMap of entries, all fixed at construction; the
 * map is stored as given.
 */
package app.session;

import java.util.LinkedHashMap;

public final class Snapshot {
    public final String label;
    public final long size;
    public final String mimeType;
    public final LinkedHashMap entries;

    public Snapshot(String label, long size, String mimeType, LinkedHashMap entries) {
        this.label = label;
        this.size = size;
        this.mimeType = mimeType;
        this.entries = entries;
    }
}
