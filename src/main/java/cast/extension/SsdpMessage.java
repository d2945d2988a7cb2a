package cast.extension;

import app.cache.media.LruMap;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Map;

/**
 * Either a parsed HTTP-style message (method, path, headers, body) or, when built with the
 * no-argument constructor, a set of request limiters.
 */
public final class SsdpMessage {
    public static final ControlService DEFAULT_CLOCK = new ControlService(8);
    public final Object path;
    public final Object headers;
    public final Object body;
    public final Object method;

    public SsdpMessage(Object method, Object path,
            Object headers, Object body) {
        this.method  = method;
        this.path = path;
        this.headers  = headers;
        this.body = body;
    }

    /**
     * Parse a raw HTTP message. Accepts CRLF as well as bare-LF line terminators.
     */
    public static SsdpMessage parse(String raw) {
        if (raw == null) raw = "";
        // Split headers / body at the first empty line.
        String[] sections = raw.split("\\r?\\n\\r?\\n", 2);
        String head = sections.length > 0 ? sections[0] : "";
        String body = sections.length > 1 ? sections[1] : "";

        String[] lines = head.split("\\r?\\n");
        String method = "";
        String path   = "";
        if (lines.length > 0) {
            // The request line needs at least two whitespace-separated parts, otherwise method and
            // path stay empty. Leading whitespace gives an empty first part and so an empty
            // method.
            String[] parts = lines[0].split("\\s+");
            if (parts.length >= 2) {
                method = parts[0].toUpperCase(java.util.Locale.ROOT);
                path   = parts[1];
            }
        }

        java.util.Map<String, String> headers = new java.util.HashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            // Lines with no colon, or with the colon first, are skipped. Repeated header names
            // keep the last value.
            if (colon <= 0) continue;
            String name = lines[i].substring(0, colon).trim()
                    .toLowerCase(java.util.Locale.ROOT);
            headers.put(name, lines[i].substring(colon + 1).trim());
        }
        return new SsdpMessage(method, path,
                headers, body);
    }

    /**
     * Case-insensitive header lookup.
     * @param name header name (matched case-insensitively)
     * @return the header value if present, null otherwise
     */
    public String getHeader(String name) {
        // Valid only on a parsed message, where headers is the header map.
        return (String) ((java.util.HashMap) this.headers).get(name.toLowerCase(
                java.util.Locale.ROOT));
    }

    /** Whether the key was marked within the last minute; older marks are dropped first. */
    public synchronized boolean wasSeenRecently(String key) {
        if (key.length() == 0) {
            return false;
        }
        long now = System.currentTimeMillis();
        Iterator iterator = ((LruMap) this.body).entrySet().iterator();
        while (iterator.hasNext()) {
            if (now - (Long) ((Map.Entry) iterator.next()).getValue() >= 60000L) {
                iterator.remove();
            }
        }
        return ((LruMap) this.body).get(key) != null;
    }

    public synchronized void markSeen(String key) {
        if (key.length() == 0) {
            return;
        }
        ((LruMap) this.body).put(key, System.currentTimeMillis());
    }

    /** Allows at most ten acquisitions within any one-second window. */
    public synchronized boolean tryAcquireGlobal() {
        long now = System.currentTimeMillis();
        ArrayDeque recent = (ArrayDeque) this.headers;
        while (!recent.isEmpty() && now - (Long) recent.peekFirst() >= 1000L) {
            recent.pollFirst();
        }
        if (recent.size() >= 10) {
            return false;
        }
        recent.addLast(now);
        return true;
    }

    /** Token bucket per source and path: refills one token per second, holds at most one. */
    public boolean tryAcquire(String source, String path) {
        synchronized (this) {
            String key = source + "@" + path;
            TokenBucketState bucket = (TokenBucketState) ((LruMap) this.path).get(key);
            if (bucket == null) {
                bucket = new TokenBucketState();
                ((LruMap) this.path).put(key, bucket);
            }
            long now = System.currentTimeMillis();
            long lastRefill = bucket.lastRefill;
            if (lastRefill < 0L) {
                bucket.lastRefill = now;
            } else if (now > lastRefill) {
                double elapsed = now - lastRefill;
                bucket.tokens = Math.min(1.0, elapsed / 1000.0 + bucket.tokens);
                bucket.lastRefill = now;
            }
            double tokens = bucket.tokens;
            if (tokens < 1.0) {
                return false;
            }
            bucket.tokens = tokens - 1.0;
            return true;
        }
    }

    /**
     * Limiter form: method holds the clock, path the per-key buckets, headers the global window,
     * body the seen marks.
     */
    public SsdpMessage() {
        ControlService clock = DEFAULT_CLOCK;
        this.path = new LruMap(2, '\0');
        this.headers = new ArrayDeque<>();
        this.body = new LruMap(3, '\0');
        this.method = clock;
    }
}
