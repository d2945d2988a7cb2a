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

    public final String name;
    public final long position;
    public final int count;
    public final PlaybackError viewMode;
    public final MediaSource2 layout;
    public final int pageCount;
    public final int pageIndex;
    public final boolean fullscreen;
    public final boolean loading;
    public final String url;
    public final String caption;
    public final String label;
    public final String hint;
    public final int width;
    public final int height;
    public final String error;
    public final boolean muted;
    public final String source;
    public final int columns;
    public final int rows;
    public final int zoomLevel;
    public final int padding;
    public final String tag;
    public final String detail;
    public final String summary;
    public final long duration;
    public final boolean paused;
    public final boolean ready;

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
        this.name = name == null ? "" : name;
        this.position = Math.max(0L, position);
        // Only zero becomes 1. A negative count is kept as it is. The same rule applies to
        // pageCount.
        this.count = count == 0 ? 1 : count;
        // viewMode and layout are stored as given and may be null; EMPTY passes a null layout.
        this.viewMode = viewMode;
        this.layout = layout;
        this.pageCount = pageCount == 0 ? 1 : pageCount;
        // pageIndex is not clamped and can be negative or beyond pageCount.
        this.pageIndex = pageIndex;
        this.fullscreen = fullscreen;
        this.loading = loading;
        this.url = url == null ? "" : url;
        this.caption = caption == null ? "" : caption;
        this.label = label == null ? "" : label;
        this.hint = hint == null ? "" : hint;
        this.width = Math.max(0, width);
        this.height = Math.max(0, height);
        this.error = error == null ? "" : error;
        this.muted = muted;
        this.source = source == null ? "" : source;
        this.columns = Math.max(0, columns);
        this.rows = Math.max(0, rows);
        this.zoomLevel = Math.max(0, zoomLevel);
        this.padding = Math.max(0, padding);
        this.tag = tag == null ? "" : tag;
        this.detail = detail == null ? "" : detail;
        this.summary = summary == null ? "" : summary;
        this.duration = Math.max(0L, duration);
        this.paused = paused;
        this.ready = ready;
    }

    /** Names the display mode for an image source; empty for other sources. */
    public static String describeImageState(MediaSource2 source, ViewportConfig config, CanvasState canvas) {
        // Any non-image source, or a null source, yields an empty string.
        if (source == null
                || source.type != MediaType.IMAGE) {
            return "";
        }
        // A null config or canvas falls back to the default instances, so the checks below never
        // see null.
        ViewportConfig visual = config == null ? ViewportConfig.DEFAULT : config;
        CanvasState grid = canvas == null ? CanvasState.EMPTY : canvas;
        // The order of the checks matters: fill mode wins over a fullscreen window, that over a
        // grid, and that over a single window with items.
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
        // An image whose width and height are both positive is shown fullscreen. Otherwise it
        // counts as still loading.
        if (visual.imageWidth > 0 && visual.imageHeight > 0) {
            return "SINGLE_IMAGE_FULLSCREEN";
        }
        return "IMAGE_LOADING";
    }
}
