/*
 * Builds an immutable log event from an EventBatch record, passing each text field through
 * sanitize. sanitize caps length, flattens line breaks and redacts header values, credential
 * assignments, URL paths and non-matching hosts using RedactionPatterns. A severity of 0 is stored
 * as 2. Details are copied into an unmodifiable insertion-ordered map. Wall-clock and monotonic
 * milliseconds are both stamped at construction. describe additionally runs module, event and
 * message through CastLog.sanitize.
 */
package app.cast;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;

import app.events.EventBatch;

public final class SafeLogEvent {
    public final long timestampMillis;
    public final long monotonicMillis;
    public final String threadName;
    public final int severity;
    public final String category;
    public final String module;
    public final String event;
    public final String trace;
    public final String message;
    public final String source;
    public final String summary;
    public final String payload;
    public final Map details;

    public SafeLogEvent(EventBatch record) {
        // Only 0 is replaced; any other severity, including negative values, is kept as given.
        this.severity = record.severity == 0 ? 2 : record.severity;
        this.module = sanitize(512, (String) record.module);
        this.event = sanitize(512, (String) record.event);
        this.message = sanitize(2048, (String) record.message);
        // The entries are copied in the record's iteration order, so later changes to
        // record.details do not appear here.
        this.details = Collections.unmodifiableMap(new LinkedHashMap<>(record.details));
        this.timestampMillis = System.currentTimeMillis();
        // nanoTime has an arbitrary origin, so this value is only useful for measuring intervals
        // between events.
        this.monotonicMillis = System.nanoTime() / 1_000_000L;
        this.threadName = sanitize(512, Thread.currentThread().getName());
        // sanitize turns null into an empty string, so these four fields are empty, never null.
        this.summary = sanitize(512, null);
        this.category = sanitize(512, null);
        this.source = sanitize(512, null);
        this.trace = sanitize(512, null);
        this.payload = sanitize(400, (String) record.payload);
    }

    /**
     * Works in a fixed order: it caps raw text at 2048 characters, redacts headers, then
     * credentials, then URLs, then flattens CR and LF, trims and cuts to limit. Null becomes an
     * empty string.
     */
    public static String sanitize(int limit, String value) {
        if (value == null) {
            value = "";
        } else if (value.length() != 0) {
            boolean truncated;
            // The 2048 cap applies before redaction regardless of limit. For example, a
            // 3000-character message is cut to 2048, redacted, then marked with a trailing
            // ellipsis.
            if (value.length() > 2048) {
                truncated = true;
            } else {
                truncated = false;
            }
            if (truncated) {
                value = value.substring(0, 2048);
                // a URL cut off at the end may still show part of its host
                Matcher matcher = RedactionPatterns.urlHostTailPattern.matcher(value);
                if (matcher.find()) {
                    // Only the trailing partial authority is replaced; the scheme stays, and
                    // [REDACTED_HOST] takes the host's place.
                    value = value.substring(0, matcher.start()) + matcher.group(1) + "://[REDACTED_HOST]";
                }
            }
            Matcher keyMatcher = RedactionPatterns.headerPattern.matcher(value);
            StringBuffer buffer = new StringBuffer(value.length());
            while (keyMatcher.find()) {
                String key = keyMatcher.group(1);
                // The whole rest of the line after the header name goes. For example, Cookie: a=b
                // becomes Cookie=[REDACTED].
                String replacement = Matcher.quoteReplacement(key + "=[REDACTED]");
                keyMatcher.appendReplacement(buffer, replacement);
            }
            keyMatcher.appendTail(buffer);
            // The credential pass runs on the header-redacted text. For example, password=abc,x
            // becomes password=[REDACTED],x, because a value stops at whitespace, a comma or a
            // semicolon.
            Matcher keyMatcher2 = RedactionPatterns.credentialPattern.matcher(buffer.toString());
            StringBuffer buff = new StringBuffer(value.length());
            while (keyMatcher2.find()) {
                String key = keyMatcher2.group(1);
                String replacement = Matcher.quoteReplacement(key + "=[REDACTED]");
                keyMatcher2.appendReplacement(buff, replacement);
            }
            keyMatcher2.appendTail(buff);
            String sanitized = buff.toString();
            Matcher mUrl = RedactionPatterns.urlPattern.matcher(sanitized);
            StringBuffer sbUrl = new StringBuffer(sanitized.length());
            while (mUrl.find()) {
                String scheme = mUrl.group(1);
                String authority = mUrl.group(2);
                // Takes the text after the last character with code 64. When there is none,
                // lastIndexOf gives -1, so the index is 0 and the whole authority is kept.
                String host = authority.substring(authority.lastIndexOf(64) + 1);
                if (!RedactionPatterns.hostPattern.matcher(host).matches()) {
                    host = "[REDACTED_HOST]";
                }
                if (mUrl.group(2).length() == 0) {
                    if ("file".equalsIgnoreCase(mUrl.group(1))) {
                        host = "";
                    }
                }
                mUrl.appendReplacement(sbUrl, Matcher.quoteReplacement(scheme + "://" + host + "/[REDACTED_PATH]"));
            }
            mUrl.appendTail(sbUrl);
            value = sbUrl.toString() + (truncated ? "..." : "");
        }
        String flat = value.replace('\r', ' ').replace('\n', ' ').trim();
        // The limit applies after flattening and trimming, and the added ellipsis is extra; with
        // limit 400 the result is at most 403 characters.
        return flat.length() > limit ? flat.substring(0, limit) + "..." : flat;
    }

    public final String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("module=").append(CastLog.sanitize(this.module));
        sb.append(" event=").append(CastLog.sanitize(this.event));
        sb.append(" message=").append(CastLog.sanitize(this.message));
        return sb.toString();
    }
}
