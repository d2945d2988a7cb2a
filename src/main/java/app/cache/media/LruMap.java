/*
 * A LinkedHashMap that caps its size by mode. Once an insert pushes the size past the mode's
 * limit, removeEldestEntry drops the eldest entry. The limits are 4, 8, 256, 512 or 64 entries,
 * and any other mode also uses 64.
 */
package app.cache.media;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LruMap extends LinkedHashMap {
    public final int mode;

    public LruMap(int mode, char unused) {
        // Access order is on, so a get moves its entry to the end, and eviction drops the least
        // recently used entry.
        super(16, 0.75f, true);
        this.mode = mode;
    }

    @Override
    public final boolean removeEldestEntry(Map.Entry eldest) {
        switch (this.mode) {
            case 0:
                return size() > 4;
            case 1:
                return size() > 8;
            case 2:
                return size() > 256;
            case 3:
                return size() > 512;
            case 4:
                return size() > 64;
            default:
                return size() > 64;
        }
    }

    public LruMap(int mode, byte unused) {
        // Initial capacity is 65, 64 or 9 by mode. Mode 5 uses insertion order, so it evicts the
        // oldest inserted entry rather than the least recently used one.
        super(mode == 4 ? 65 : mode == 5 ? 64 : 9, 0.75f, mode != 5);
        this.mode = mode;
    }

    public LruMap(int mode) {
        // Insertion order, and mode 0 limits the map to 4 entries whatever initial capacity is
        // given.
        super(mode, 1.0f, false);
        this.mode = 0;
    }
}
