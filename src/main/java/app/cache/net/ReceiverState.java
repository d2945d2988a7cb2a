/*
 * Holds one immutable snapshot of receiver, session, viewport and window-group values, normalized
 * once in the constructor so readers never see null strings. EMPTY gives a default instance.
 * describeImageState separately maps an image source, plus viewport and canvas settings, to a
 * display-mode name by testing conditions in a fixed priority order.
 */
package app.cache.net;

import app.capability.CanvasState;
import app.capability.MediaSource2;
import app.capability.MediaType;
import app.capability.ViewportConfig;

/**
 * Immutable snapshot of the receiver's state. Null strings become empty, negative
 * numbers are clamped to zero and a zero count or page count becomes 1.
 */
public final class ReceiverState {
    /** Instance with default values. */
    public static final ReceiverState EMPTY = new ReceiverState(
            "", 0L, 1, PlaybackError.DEFAULT, null, 1, 0, false, false,
            "", "", "", "", 0, 0,
            "", false, "", 0, 0, 0, 0,
            "", "", "", 0L, false, false);

    public final String sessionId;
    public final long generation;
    public final int phase;
    /**
     * Kept as passed, possibly null; errorCode is derived from it at construction and reads 0 when
     * it is null.
     */
    public final PlaybackError overlay;
    /** The overlay's error code, as the player status reports it. */
    public final int errorCode;
    public final MediaSource2 media;
    public final int playerState;
    public final int route;
    public final boolean loadingShown;
    public final boolean presented;
    public final String statusTag;
    public final String title;
    public final String message;
    public final String imageDescription;
    public final int viewportWidth;
    public final int viewportHeight;
    public final String fitMode;
    public final boolean preserveAspect;
    public final String windowId;
    public final int itemCount;
    public final int readyCount;
    public final int failedCount;
    public final int averageLoadMillis;
    public final String windowStatus;
    public final String firstKey;
    public final String lastKey;
    public final long graceDeadline;
    public final boolean retainVideo;
    public final boolean retainPicture;

    /**
     * Arguments are assigned to fields by position, not by name: the second argument sets
     * generation, the fourth sets overlay, the eighth sets loadingShown, and so on down to the
     * last, which sets retainPicture.
     */
    public ReceiverState(String name,
                  long position,
                  int count,
                  PlaybackError viewMode,
                  MediaSource2 layout,
                  int pageCount,
                  int pageIndex,
                  boolean fullscreen,
                  boolean loading,
                  String url,
                  String caption,
                  String label,
                  String hint,
                  int width,
                  int height,
                  String error,
                  boolean muted,
                  String source,
                  int columns,
                  int rows,
                  int zoomLevel,
                  int padding,
                  String tag,
                  String detail,
                  String summary,
                  long duration,
                  boolean paused,
                  boolean ready) {
        this.sessionId = name == null ? "" : name;
        this.generation = Math.max(0L, position);
        // Only zero is replaced by 1, so a negative phase such as -3 is stored unchanged;
        // playerState below follows the same rule.
        this.phase = count == 0 ? 1 : count;
        this.overlay = viewMode;
        this.errorCode = viewMode == null ? 0 : viewMode.code;
        this.media = layout;
        this.playerState = pageCount == 0 ? 1 : pageCount;
        // route is stored without clamping, so a negative value passes through.
        this.route = pageIndex;
        this.loadingShown = fullscreen;
        this.presented = loading;
        this.statusTag = url == null ? "" : url;
        this.title = caption == null ? "" : caption;
        this.message = label == null ? "" : label;
        this.imageDescription = hint == null ? "" : hint;
        // Negative sizes clamp to zero, so a width of -5 becomes 0; zero itself is kept.
        this.viewportWidth = Math.max(0, width);
        this.viewportHeight = Math.max(0, height);
        this.fitMode = error == null ? "" : error;
        this.preserveAspect = muted;
        this.windowId = source == null ? "" : source;
        this.itemCount = Math.max(0, columns);
        this.readyCount = Math.max(0, rows);
        this.failedCount = Math.max(0, zoomLevel);
        this.averageLoadMillis = Math.max(0, padding);
        this.windowStatus = tag == null ? "" : tag;
        this.firstKey = detail == null ? "" : detail;
        this.lastKey = summary == null ? "" : summary;
        this.graceDeadline = Math.max(0L, duration);
        this.retainVideo = paused;
        this.retainPicture = ready;
    }

    /** Names the display mode for an image source; empty for other sources. */
    public static String describeImageState(MediaSource2 source, ViewportConfig config, CanvasState canvas) {
        // A missing source or any non-image source yields the empty string before the config or
        // canvas is consulted.
        if (source == null
                || source.type != MediaType.IMAGE) {
            return "";
        }
        // A null config or canvas falls back to the shared defaults, so the checks below need no
        // null handling.
        ViewportConfig visual = config == null ? ViewportConfig.DEFAULT : config;
        CanvasState grid = canvas == null ? CanvasState.EMPTY : canvas;
        // The order of checks decides the result: fill mode wins over every canvas state, so a
        // fill-mode config with a fullscreen window id still returns IMAGE_PAN_ZOOM.
        if (visual.isFillMode()) {
            return "IMAGE_PAN_ZOOM";
        }
        if (grid.fullscreenWindowId.length() > 0) {
            return "IMAGE_GROUP_FULLSCREEN";
        }
        if (grid.isMultiWindow()) {
            return "IMAGE_GROUP_GRID";
        }
        if (grid.isSingleWindowWithItems()) {
            return "IMAGE_QUEUE_SINGLE";
        }
        // Both dimensions must be positive; an image 800 wide but 0 high falls through to
        // IMAGE_LOADING.
        if (visual.imageWidth > 0 && visual.imageHeight > 0) {
            return "SINGLE_IMAGE_FULLSCREEN";
        }
        return "IMAGE_LOADING";
    }
}
