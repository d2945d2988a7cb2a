package app.log;

import app.cast.CastLog;

import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;

/** Small builders for log detail lines ("key=value key=value"). */
public final class LogText {

    private LogText() {
    }

    /** first + value + rest, as a builder to append more to. */
    public static StringBuilder builder(String first, Object value, String rest) {
        return new StringBuilder(first).append(value).append(rest);
    }

    public static StringBuilder start(String first, Object value, String rest) {
        return builder(first, value, rest);
    }

    public static StringBuilder builderOf(String first, String rest) {
        return new StringBuilder(first).append(rest);
    }

    public static StringBuilder builderOfParts(String first, Object second, String third, Object fourth, String fifth) {
        return new StringBuilder(first).append(second).append(third).append(fourth).append(fifth);
    }

    public static void appendLong(StringBuilder builder, String key, long value, String next) {
        builder.append(key).append(value).append(next);
    }

    /** Appends the last value and the closing text, and returns the line. */
    public static String appendAndFinish(StringBuilder builder, Object value, String end) {
        return builder.append(value).append(end).toString();
    }

    /** Appends the last value and logs the line at debug level. */
    public static void appendAndLog(StringBuilder builder, Object value, CastLog logger, String module, String event) {
        logger.debug(module, event, builder.append(value).toString());
    }

    /** A message followed by its detail, space separated. */
    public static String withDetail(String message, String detail) {
        return detail == null || detail.isEmpty() ? message : message + " " + detail;
    }

    /** A message followed by the throwable's class and message. */
    public static String withCause(String message, Throwable cause) {
        return message + " throwable=" + cause.getClass().getSimpleName() + ":" + cause.getMessage();
    }

    public static String visibilityModeName(int mode) {
        return ReceiverConstants.visibilityName(mode);
    }

    public static String visibilityOutcomeName(int outcome) {
        return ReceiverConstants.applyResultName(outcome);
    }
}
