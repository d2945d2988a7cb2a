package app.task;

import errors.PlaybackError;

import java.util.Locale;

/**
 * A message for the player overlay (type 1 SILENT, 2 TOAST, 3 BLOCKING, with its key and text),
 * an RTSP response (status code, headers, body), or a splitter holding its separator strategy.
 */
public final class OverlayMessage {
    public final int type;
    public final Object key;
    public final Object text;
    public final int statusCode;
    public final Object headers;
    public final Object body;
    public final Object strategy;

    /** An RTSP response. */
    public OverlayMessage(int statusCode, Object headers, Object body) {
        this.type = 0;
        this.key = null;
        this.text = null;
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
        this.strategy = null;
    }

    public OverlayMessage(Object strategy) {
        this(0, null, null, strategy);
    }

    private OverlayMessage(int type, Object key, Object text, Object strategy) {
        this.type = type;
        this.key = key;
        this.text = text;
        this.statusCode = 0;
        this.headers = null;
        this.body = null;
        this.strategy = strategy;
    }

    public static OverlayMessage create(String key, String text) {
        return new OverlayMessage(2, key, text, null);
    }

    public static OverlayMessage of(String key, String text) {
        return create(key, text);
    }

    public static OverlayMessage localized(String key, String text) {
        return create(key, text);
    }

    public static OverlayMessage warning(String key, String text) {
        return create(key, text);
    }

    public static OverlayMessage error(String key, String text) {
        return new OverlayMessage(3, key, text, null);
    }

    /** True when the failure comes from H.265/HEVC content the device cannot decode. */
    public static boolean isH265Unsupported(PlaybackError error) {
        if (error == null) {
            return false;
        }
        if ("H265_UNSUPPORTED".equals(error.code)) {
            return true;
        }
        String text = (error.message + " " + (error.cause == null ? "" : String.valueOf(error.cause.getMessage())))
                .toLowerCase(Locale.ROOT);
        return text.contains("hevc") || text.contains("h265") || text.contains("h.265");
    }
}
