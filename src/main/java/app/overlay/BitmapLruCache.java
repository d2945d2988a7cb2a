/*
 * An access-ordered LinkedHashMap from string keys to bitmaps. It keeps a running size estimate of
 * width * height * 4 bytes per bitmap and evicts the least recently used entry once that estimate
 * exceeds 2 MiB. put is routed through putBitmap, so every insertion updates the estimate.
 */
package app.overlay;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

public final class BitmapLruCache extends LinkedHashMap {

    private static final int MAX_SIZE_BYTES = 2 * 1024 * 1024;
    public int sizeBytes;

    public BitmapLruCache() {
        // Passing true for access order makes each get move its entry to the end, so the eldest
        // entry is the one least recently used.
        super(64, 0.75f, true);
    }

    public final Bitmap putBitmap(String key, Bitmap bitmap) {
        int bitmapBytes;
        int previousSize = this.sizeBytes;
        if (bitmap == null) {
            bitmapBytes = 0;
        } else {
            // For example, a 100x50 bitmap counts as 20000 bytes; a null value counts as zero.
            bitmapBytes = bitmap.getWidth() * bitmap.getHeight() * 4;
        }
        this.sizeBytes = bitmapBytes + previousSize;
        Bitmap previous = (Bitmap) super.put(key, bitmap);
        if (previous != null) {
            // When a key is replaced, the old bitmap's bytes are subtracted, so the estimate
            // counts only the new bitmap.
            this.sizeBytes -= previous.getWidth() * previous.getHeight() * 4;
        }
        return previous;
    }

    @Override
    public final void clear() {
        this.sizeBytes = 0;
        super.clear();
    }

    // Evicts the eldest entry once the tracked bitmap size exceeds the limit
    @Override
    public final boolean removeEldestEntry(Map.Entry entry) {
        int evictedBytes;
        int currentSize = this.sizeBytes;
        // LinkedHashMap calls this after each insertion and removes at most one entry per call, so
        // one large insert can leave sizeBytes above the limit until later puts.
        if (currentSize <= MAX_SIZE_BYTES) {
            return false;
        }
        Bitmap value = (Bitmap) entry.getValue();
        if (value == null) {
            evictedBytes = 0;
        } else {
            evictedBytes = value.getWidth() * value.getHeight() * 4;
        }
        this.sizeBytes = currentSize - evictedBytes;
        return true;
    }

    @Override
    public final Object put(Object key, Object value) {
        return putBitmap((String) key, (Bitmap) value);
    }
}
