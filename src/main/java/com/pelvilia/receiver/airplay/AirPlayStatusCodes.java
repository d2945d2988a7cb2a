package com.pelvilia.receiver.airplay;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Shared static helpers of the tree: enum codes stored as ints (0 = none, otherwise ordinal + 1),
 * message builders and atomic slot updates.
 */
public final class AirPlayStatusCodes {
    private AirPlayStatusCodes() {
    }

    // Enum codes: a stored code is its ordinal plus one, so 0 stays free for "none".

    public static int ordinal(int code) {
        return code - 1;
    }

    public static int ordinalOf(int code) {
        return code - 1;
    }

    public static int rank(int code) {
        return code - 1;
    }

    public static int rankOf(int code) {
        return code - 1;
    }

    public static int severity(int code) {
        return code - 1;
    }

    public static int severityRank(int code) {
        return code - 1;
    }

    public static int categoryOf(int code) {
        return code - 1;
    }

    /** The codes 1..count of an enum with count values, in declaration order. */
    public static int[] ordinals(int count) {
        int[] codes = new int[count];
        for (int i = 0; i < count; i++) {
            codes[i] = i + 1;
        }
        return codes;
    }

    public static int hashCodeOf(int code) {
        return Integer.hashCode(code);
    }

    // Case numbers of the switches that read stored codes: a case number counts the switch's
    // cases in the order they are listed, so each table follows the first value its switch lists.

    /** SessionDiagnostics' phase of a player state (2 PREPARING .. 10 ERROR give 1..9, IDLE and RELEASED 0). */
    public static int mapStatusCode(int code) {
        return code >= 2 && code <= 10 ? code - 1 : 0;
    }

    /** CastStateMapper's playbackState of a player state (2 PREPARING .. 10 ERROR give 1..9, IDLE and RELEASED 0). */
    public static int stateCode(int code) {
        return code >= 2 && code <= 10 ? code - 1 : 0;
    }

    /** NetworkStatusView's icon of a network state (2 red, 3 orange, 4 and 5 green give 1..4, others 0). */
    public static int statusOrdinal(int code) {
        return code >= 2 && code <= 5 ? code - 1 : 0;
    }

    /** DispatchTask's loading hint of a mirror's status (3 preparing gives 1, 4 ready 2, others 0). */
    public static int statusCategory(int code) {
        return code == 3 || code == 4 ? code - 2 : 0;
    }

    /** PlaybackActivity's close rule of a pipeline phase (2 PROTOCOL_RECEIVED .. 17 ERROR_BLOCKING give 1..16, IDLE 0). */
    public static int classify(int code) {
        return code >= 2 && code <= 17 ? code - 1 : 0;
    }

    /** BitmapLoader.resolvePolicy's release level of a retention (1 NONE .. 5 RELEASE_CURRENT give 0..4, so FULL keeps the whole bitmap). */
    public static int retentionLevel(int code) {
        return code >= 1 && code <= 5 ? code - 1 : 0;
    }

    // Builders: (first, value, next) starts a StringBuilder with the three parts.

    public static StringBuilder concat(String first, Object value, String next) {
        return new StringBuilder(first).append(value).append(next);
    }

    public static StringBuilder concatBuilder(String first, Object value, String next) {
        return concat(first, value, next);
    }

    public static StringBuilder concatParts(String first, Object value, String next) {
        return concat(first, value, next);
    }

    public static StringBuilder joinToBuilder(String first, Object value, String next) {
        return concat(first, value, next);
    }

    public static StringBuilder newBuilder(String first, Object value, String next) {
        return concat(first, value, next);
    }

    public static StringBuilder newLogBuilder(String first, Object value, String next) {
        return concat(first, value, next);
    }

    public static StringBuilder buildMessage(String first, Object value, String next) {
        return concat(first, value, next);
    }

    public static StringBuilder startBuilder(String first, Object value, String next) {
        return concat(first, value, next);
    }

    // Finishers: append the value and the tail, then return the text.

    public static String appendAndClose(StringBuilder builder, Object value, String tail) {
        return builder.append(value).append(tail).toString();
    }

    public static String appendAndBuild(StringBuilder builder, Object value, String tail) {
        return appendAndClose(builder, value, tail);
    }

    public static String appendLongThen(StringBuilder builder, Object value, String tail) {
        return appendAndClose(builder, value, tail);
    }

    public static String appendTail(StringBuilder builder, Object value, String tail) {
        return appendAndClose(builder, value, tail);
    }

    public static String appendUnit(StringBuilder builder, Object value, String unit) {
        return appendAndClose(builder, value, unit);
    }

    public static String appendValue(StringBuilder builder, Object value, String tail) {
        return appendAndClose(builder, value, tail);
    }

    // Prefixed values: (value, prefix) gives prefix followed by the value.

    public static String appendNumber(Object value, String prefix) {
        return prefix + value;
    }

    public static String withCount(Object value, String prefix) {
        return prefix + value;
    }

    public static String withCode(Object value, String prefix) {
        return prefix + value;
    }

    public static String format(Object value, String prefix) {
        return prefix + value;
    }

    public static String formatError(Object value, String prefix) {
        return prefix + value;
    }

    public static String describe(Object value, String prefix) {
        return prefix + value;
    }

    public static String fallbackId(Object value, String prefix) {
        return prefix + value;
    }

    public static String threadName(Object value, String prefix) {
        return prefix + value;
    }

    // Atomic slots.

    /** Empties the slot only while it still holds value. */
    public static <T> void clearIfCurrent(AtomicReference<T> slot, T value) {
        slot.compareAndSet(value, null);
    }

    /** Puts value back unless a newer one arrived meanwhile. */
    public static <T> void restoreIfEmpty(AtomicReference<T> slot, T value) {
        slot.compareAndSet(null, value);
    }
}
