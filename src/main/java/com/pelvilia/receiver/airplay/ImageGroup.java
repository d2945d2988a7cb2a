/*
 * Holds one of two unrelated payloads in the same fields: an image-group manifest or a parsed
 * reference frame. `parseManifest` scans JSON text without a JSON library: it cuts out the
 * `"items"` array by bracket depth, splits it into top-level objects, and reads each key with the
 * small `json*` helpers, which find the first quoted key and read the value after the next colon.
 * The manifest constructor then validates, clamps and copies. `parseReferenceFrame` checks a
 * little-endian binary envelope and fills the reference-form constructor. For manifests,
 * `currentIndex` always sits on a multiple of `windowCount`; `currentWindow` reads from it,
 * `advance` moves it back one window, and the `with*` methods rebuild through the clamping
 * constructor.
 */
package com.pelvilia.receiver.airplay;

import app.cast.SenderHandle;
import cast.extension.ImageItem;
import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

// Holds either an image-group manifest or a parsed reference frame; the field names follow the image-group use.
public final class ImageGroup {
    /**
     * Holds a `String` in manifest form, the read-only payload `ByteBuffer` for reference type 3,
     * and null for reference type 12.
     */
    public final Comparable groupId;
    /**
     * Holds the 1..6 window size in manifest form, or the frame width for reference type 12.
     */
    public final int windowCount;
    /**
     * Marks a type-12 reference frame with true and a type-3 frame with false; in manifest form it
     * means wrapping in `advance`.
     */
    public final boolean loop;
    public final Serializable fitMode;
    /**
     * Holds the manifest revision, which is at least 1, or the envelope timestamp in reference
     * form.
     */
    public final long queueRevision;
    /**
     * Holds an unmodifiable `List` of `ImageItem` in manifest form, or the PPS-onward `byte[]` for
     * reference type 12.
     */
    public final Object items;
    public final Object options;
    /**
     * This is the only mutable field; `advance` changes it in place. In type-12 reference form it
     * holds the frame height.
     */
    public int currentIndex;

    // Reference-frame form: the payload, the bytes before and from the PPS, and the frame info
    // are stored in the image-group fields; y is not kept.
    public ImageGroup(
            boolean x,
            boolean y,
            int windowCount,
            int currentIndex,
            long queueRevision,
            ByteBuffer w,
            byte[] p,
            byte[] d,
            ColorInfo crypto) {
        // Unlike the manifest constructor, nothing here is clamped or validated, so the arguments
        // are stored exactly as the parser passes them.
        this.loop = x;
        this.windowCount = windowCount;
        this.currentIndex = currentIndex;
        this.queueRevision = queueRevision;
        this.groupId = w;
        this.fitMode = p;
        this.items = d;
        this.options = crypto;
    }

    /**
     * The override wins when positive and is also the fallback when the key is absent. Example:
     * with override 0 and `"windowCount":3` the result is 3. With override 0 and no key it is 0,
     * which the constructor raises to 1. With override 4 it is 4 whatever the JSON says.
     */
    public static ImageGroup parseManifest(int windowCountOverride, String json) {
        if (json == null || json.trim().length() == 0) {
            throw new IllegalArgumentException("manifest is empty.");
        }
        String groupId = jsonString(json, "groupId", "image-group");
        int parsedWindowCount = jsonInt(windowCountOverride, json, "windowCount");
        int finalWindowCount = windowCountOverride > 0 ? windowCountOverride : parsedWindowCount;
        boolean loop = jsonBoolean(json, "loop");
        int startIndex = jsonInt(0, json, "startIndex");
        String fitMode = jsonString(json, "fitMode", "fitInside");
        long queueRevision = jsonLong(1L, json, "queueRevision");

        String itemsJson = "";
        // Takes the first occurrence of the quoted key anywhere in the text. The `+ 7` skips the
        // seven characters of `"items"` before looking for the colon.
        int itemsKeyIndex = json.indexOf("\"items\"");
        if (itemsKeyIndex >= 0) {
            int colonIndex = json.indexOf(':', itemsKeyIndex + 7);
            int arrayStart = json.indexOf('[', colonIndex + 1);
            // If there is no colon, `arrayStart` was searched from index 0; this check discards
            // it.
            if (colonIndex >= 0 && arrayStart >= 0) {
                int depth = 0;
                boolean inString = false;
                boolean escaped = false;
                // Brackets inside string literals are ignored, and escapes are tracked so that
                // `\"` does not end a string. If the closing bracket is never found, `itemsJson`
                // stays empty and the manifest fails later with "items are empty".
                for (int i = arrayStart; i < json.length(); i++) {
                    char c = json.charAt(i);
                    if (inString) {
                        if (escaped) {
                            escaped = false;
                        } else if (c == '\\') {
                            escaped = true;
                        } else if (c == '"') {
                            inString = false;
                        }
                        continue;
                    }
                    if (c == '"') {
                        inString = true;
                        continue;
                    }
                    if (c == '[') {
                        depth++;
                        continue;
                    }
                    if (c == ']') {
                        depth--;
                        if (depth == 0) {
                            itemsJson = json.substring(arrayStart + 1, i);
                            break;
                        }
                    }
                }
            }
        }

        // Collects each top-level `{...}` in the array as its own substring. Nested objects stay
        // inside their parent's text, and anything outside braces is ignored. Example:
        // `{"url":"a"},{"url":"b"}` gives two strings.
        List itemObjects = new ArrayList();
        int depth = 0;
        int objectStart = -1;
        boolean inString = false;
        boolean escaped = false;
        for (int i = 0; i < itemsJson.length(); i++) {
            char c = itemsJson.charAt(i);
            if (inString) {
                if (escaped) {
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == '"') {
                    inString = false;
                }
                continue;
            }
            if (c == '"') {
                inString = true;
                continue;
            }
            if (c == '{') {
                if (depth == 0) {
                    objectStart = i;
                }
                depth++;
                continue;
            }
            if (c == '}') {
                depth--;
                if (depth == 0 && objectStart >= 0) {
                    itemObjects.add(itemsJson.substring(objectStart, i + 1));
                    objectStart = -1;
                }
            }
        }

        List parsedItems = new ArrayList();
        for (Iterator iterator = itemObjects.iterator(); iterator.hasNext(); ) {
            String item = (String) iterator.next();
            // Items without a non-empty `url` are dropped silently rather than failing the whole
            // manifest.
            String url = jsonString(item, "url", "");
            if (url.length() == 0) {
                continue;
            }
            // `displayWidth` and `displayHeight` fall back to the parsed `width` and `height`.
            // These key searches include the quotes, so `"width"` cannot match inside
            // `"displayWidth"`.
            parsedItems.add(
                    new ImageItem(
                            jsonString(item, "id", ""),
                            url,
                            jsonString(item, "mimeType", "image/jpeg"),
                            jsonInt(0, item, "width"),
                            jsonInt(0, item, "height"),
                            jsonInt(jsonInt(0, item, "width"), item, "displayWidth"),
                            jsonInt(jsonInt(0, item, "height"), item, "displayHeight"),
                            jsonLong(0L, item, "size"),
                            jsonLong(0L, item, "expiresAtEpochMs"),
                            jsonString(item, "contentHash", ""),
                            jsonBoolean(item, "cacheAllowed"),
                            jsonString(item, "contentKind", "unknown"),
                            jsonString(item, "title", "")));
        }
        // This throws with a manifest-specific message before the constructor's own empty-list
        // check can.
        if (parsedItems.isEmpty()) {
            throw new IllegalArgumentException("manifest items are empty.");
        }
        // `startIndex` is passed raw, and the constructor clamps it and aligns it to the window.
        // Every parsed manifest starts with `SenderHandle.ACTIVE`.
        return new ImageGroup(groupId, finalWindowCount, loop, startIndex, parsedItems, fitMode, queueRevision, SenderHandle.ACTIVE);
    }

    // ---- parseReferenceFrame ----
    public static ImageGroup parseReferenceFrame(long seq, ByteBuffer frame) {
        // The duplicate leaves the caller's position, limit and byte order untouched.
        // `position(0)` makes the envelope start at index 0 of the backing buffer, not at the
        // caller's position.
        ByteBuffer m = frame.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        m.position(0);
        // The 32-byte header holds the type int at 0, the sequence long at 4, the timestamp long
        // at 12 and the payload length int at 28. Example: with a limit of 100, the length field
        // must be 68.
        if (m.remaining() < 32 || m.getLong(4) != seq || m.getInt(28) != m.remaining() - 32) {
            throw new IllegalStateException("reference frame envelope");
        }
        int type = m.getInt(0);
        long timestamp = m.getLong(12);
        m.position(32);

        if (type == 3 && m.remaining() >= 5) {
            // Offset 20 is an absolute index, so this reads header bytes rather than the payload.
            // The resulting flag goes to constructor argument `y`, which is discarded.
            int written = m.getInt(20);
            return new ImageGroup(
                    false,
                    written == 1,
                    0,
                    0,
                    timestamp,
                    m.asReadOnlyBuffer(),
                    null,
                    null,
                    null);
        }
        if (type == 12 && m.remaining() >= 9) {
            int width = m.getInt(20);
            int height = m.getInt(24);
            // The longer side must be at most 1920 and the shorter at most 1080, so both 1920x1080
            // and 1080x1920 pass. 1200x1200 fails because its shorter side exceeds 1080.
            if (width < 1 || height < 1 || Math.max(width, height) > 1920 || Math.min(width, height) > 1080) {
                throw new IllegalStateException("reference frame dimensions");
            }
            // Skips the first 4 payload bytes. A block of five ints at 40..56 is then read only
            // when the marker int at 36 matches; otherwise the AVC data starts at 36.
            m.position(36);
            int avcOffset = -1;
            ColorInfo crypto;
            if (m.remaining() >= 29 && m.getInt(36) == 1297040711) {
                crypto =
                        new ColorInfo(
                                m.getInt(40),
                                m.getInt(44),
                                width,
                                height,
                                m.getInt(48),
                                m.getInt(52),
                                m.getInt(56));
                avcOffset = 60;
                m.position(avcOffset);
            } else {
                // Both sides are already known to be positive, so packing and unpacking gives back
                // the original width and height. `ColorInfo` then gets zeros and -1 in its other
                // slots.
                long packed = ((long) width << 32) | (long) height;
                int packedWidth = (int) (packed >>> 32);
                int packedHeight = (int) packed;
                crypto = new ColorInfo(0, 0, packedWidth, packedHeight, 0, 0, -1);
            }
            byte[] avc = new byte[m.remaining()];
            m.get(avc);
            // Split before the first start code (searched from offset 4) that opens a PPS NAL unit.
            int splitIndex = -1;
            // Only 4-byte `00 00 00 01` start codes followed by a header whose low 5 bits equal 8
            // match. The bound keeps index `i + 4` inside the array.
            for (int i = 4; i + 4 < avc.length; i++) {
                if (avc[i] == 0 && avc[i + 1] == 0 && avc[i + 2] == 0 && avc[i + 3] == 1 && (avc[i + 4] & 31) == 8) {
                    splitIndex = i;
                    break;
                }
            }
            if (splitIndex < 0) {
                throw new IllegalStateException("reference PPS absent");
            }
            byte[] sps = Arrays.copyOfRange(avc, 0, splitIndex);
            byte[] pps = Arrays.copyOfRange(avc, splitIndex, avc.length);
            // The AVC split lands in `fitMode` and `items`, the width and height in `windowCount`
            // and `currentIndex`, and `loop = true` marks this form.
            return new ImageGroup(true, false, width, height, timestamp, null, sps, pps, crypto);
        }
        // Reached for any other type, and also for type 3 or 12 whose payload is shorter than 5 or
        // 9 bytes.
        throw new IllegalStateException(AirPlayStatusCodes.describe(type, "reference frame kind "));
    }

    // ---- jsonString ----
    public static String jsonString(String json, String key, String fallback) {
        // Matches the first quoted occurrence of the key anywhere, including inside nested objects
        // or as a string value. The value is the next quoted text after the following colon.
        String prefixed = ReceiverConstants.concatThree("\"", key, "\"");
        int keyIdx = json.indexOf(prefixed);
        if (keyIdx < 0) {
            return fallback;
        }
        int colonIdx = json.indexOf(':', prefixed.length() + keyIdx);
        if (colonIdx < 0) {
            return fallback;
        }
        int openQuote = json.indexOf('"', colonIdx + 1);
        if (openQuote < 0) {
            return fallback;
        }
        StringBuilder sb = new StringBuilder();
        boolean escaped = false;
        for (int i = openQuote + 1; i < json.length(); i++) {
            char c = json.charAt(i);
            if (escaped) {
                if (c == 'n') {
                    c = '\n';
                } else if (c == 'r') {
                    c = '\r';
                } else if (c == 't') {
                    c = '\t';
                }
                sb.append(c);
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            } else if (c == '"') {
                return sb.toString();
            } else {
                sb.append(c);
            }
        }
        // An unterminated string yields the fallback, not a partial value.
        return fallback;
    }

    public static int jsonInt(int fallback, String json, String key) {
        long value = jsonLong(fallback, json, key);
        // Out-of-range values fall back instead of being truncated; 3000000000, for example,
        // returns the fallback.
        if (value > Integer.MAX_VALUE || value < Integer.MIN_VALUE) {
            return fallback;
        }
        return (int) value;
    }

    public static long jsonLong(long fallback, String json, String key) {
        String prefixed = ReceiverConstants.concatThree("\"", key, "\"");
        int keyIdx = json.indexOf(prefixed);
        if (keyIdx < 0) {
            return fallback;
        }
        int colon = json.indexOf(':', prefixed.length() + keyIdx);
        if (colon < 0) {
            return fallback;
        }
        int start = colon + 1;
        while (start < json.length() && Character.isWhitespace(json.charAt(start))) {
            start++;
        }
        int end = start;
        // Accepts only digits and `-`. So `-12` parses, `1.5` reads as 1, and a quoted or boolean
        // value gives an empty substring, which `parseLong` rejects, returning the fallback.
        while (end < json.length() && (Character.isDigit(json.charAt(end)) || json.charAt(end) == '-')) {
            end++;
        }
        try {
            return Long.parseLong(json.substring(start, end));
        } catch (Exception e) {
            return fallback;
        }
    }

    public static boolean jsonBoolean(String json, String key) {
        String prefixed = ReceiverConstants.concatThree("\"", key, "\"");
        int keyIdx = json.indexOf(prefixed);
        if (keyIdx < 0) {
            return false;
        }
        int colon = json.indexOf(':', prefixed.length() + keyIdx);
        if (colon < 0) {
            return false;
        }
        // True only when the text after the colon literally begins with `true`; a quoted `"true"`,
        // a missing key or a missing colon all give false.
        String rest = json.substring(colon + 1).trim();
        return rest.startsWith("true");
    }

    public List currentWindow() {
        List items = (List) this.items;
        // Gives a view of up to `windowCount` items starting at `currentIndex`. Example: with 5
        // items, a window of 2 and index 4, it returns just item 4.
        return items.subList(currentIndex, Math.min(items.size(), currentIndex + windowCount));
    }

    /**
     * Uses a linear scan and returns the first item whose id matches; a null or empty id never
     * matches.
     */
    public int indexOfId(String itemId) {
        if (itemId == null || itemId.length() == 0) {
            return -1;
        }
        for (int i = 0; i < ((List) items).size(); i++) {
            if (itemId.equals(((ImageItem) ((List) items).get(i)).itemId)) {
                return i;
            }
        }
        return -1;
    }

    public ImageItem itemAt(int index) {
        if (index < 0 || index >= ((List) items).size()) {
            return null;
        }
        return (ImageItem) ((List) items).get(index);
    }

    /**
     * Steps back one window. Example: with window 2, index 4 goes to 2 and then 0. From 0 with
     * `loop` set, it wraps to the last aligned window: 4 for both 5 and 6 items. Without `loop`,
     * it returns false and leaves the index alone.
     */
    public boolean advance() {
        int next = currentIndex - windowCount;
        if (next >= 0) {
            currentIndex = next;
            return true;
        }
        if (loop) {
            int maxIndex = Math.max(0, Math.min(((List) items).size() - 1, ((List) items).size() - 1));
            currentIndex = (maxIndex / windowCount) * windowCount;
            return true;
        }
        return false;
    }

    // ---- ImageGroup(String, int, boolean, int, List, String, long, SenderHandle) constructor ----
    public ImageGroup(
            String groupId,
            int windowCount,
            boolean loop,
            int startIndex,
            List items,
            String fitMode,
            long queueRevision,
            SenderHandle options) {
        if (items == null || items.isEmpty()) {
            throw new IllegalArgumentException("image group requires at least one item.");
        }
        this.groupId = groupId == null || groupId.length() == 0 ? "image-group" : groupId;
        // Clamps the window size to 1..6: 0 becomes 1 and 10 becomes 6.
        this.windowCount = Math.max(1, Math.min(6, windowCount));
        this.loop = loop;
        this.fitMode = fitMode == null || fitMode.length() == 0 ? "fitInside" : fitMode;
        // Copying into a new list means later changes to the caller's list don't show here.
        this.items = Collections.unmodifiableList(new ArrayList(items));
        this.queueRevision = Math.max(1L, queueRevision);
        // Clamps the start to a valid index, then rounds it down to a window multiple. With 7
        // items and a window of 3, start 5 becomes 3 and start 20 becomes 6.
        int clamped = Math.max(0, Math.min(((List) this.items).size() - 1, startIndex));
        this.currentIndex = (clamped / this.windowCount) * this.windowCount;
        this.options = options;
    }

    /** parseManifest under the name the DLNA image-group actions call. */
    public static ImageGroup parse(int windowCountOverride, String json) {
        return parseManifest(windowCountOverride, json);
    }

    /** The group's items. */
    public List<ImageItem> itemList() {
        // This is an unchecked cast that holds only in manifest form.
        return (List<ImageItem>) items;
    }

    /**
     * Each `with*` copy goes back through the manifest constructor, so clamping and alignment
     * apply again. The field casts need the manifest form.
     */
    public ImageGroup withOptions(SenderHandle options) {
        return new ImageGroup(
                (String) this.groupId, this.windowCount, this.loop, this.currentIndex,
                (List) this.items, (String) this.fitMode, this.queueRevision, options);
    }

    /**
     * `currentIndex` is re-aligned to the new size; for example, index 4 with a new window of 3
     * becomes 3.
     */
    public ImageGroup withWindowCount(int windowCount) {
        return new ImageGroup(
                (String) this.groupId, windowCount, this.loop, this.currentIndex,
                (List) this.items, (String) this.fitMode, this.queueRevision, (SenderHandle) this.options);
    }

    /**
     * A revision below 1 is raised to 1, and the index is clamped and aligned.
     */
    public ImageGroup withRevision(int currentIndex, long revision) {
        return new ImageGroup(
                (String) this.groupId, this.windowCount, this.loop, currentIndex,
                (List) this.items, (String) this.fitMode, revision, (SenderHandle) this.options);
    }
}
