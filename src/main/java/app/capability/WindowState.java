/*
 * Immutable description of one canvas window: its slot, the image it shows, its zoom, the viewport
 * last applied to it, focus, fullscreen, ready state and error code. Each with-method copies all
 * fields but one. withZoom and withFullscreen also reset the applied viewport to
 * ViewportState.DEFAULT when the zoom or fullscreen flag changes. toJson writes the zoom and the
 * applied viewport with derived edge flags, and CanvasState shares escapeJson for its own strings.
 */
package app.capability;

import cast.extension.CastHelpers;

public final class WindowState {
    public final ViewportState appliedViewport;
    public final String errorCode;
    public final boolean focused;
    public final boolean fullscreen;
    public final int slotIndex;
    public final long imageSize;
    public final int imageWidth;
    public final int imageHeight;
    public final String imageId;
    public final String title;
    public final String readyState;
    public final String windowId;
    public final ZoomState zoom;

    /**
     * Starts with the default applied viewport, not fullscreen, and with no error code.
     */
    public WindowState(String windowId2, int slotIndex2, String imageId2, String title2, int imageWidth2, int imageHeight2, long imageSize2, ZoomState zoom2, boolean focused2, String readyState2) {
        this(windowId2, slotIndex2, imageId2, title2, imageWidth2, imageHeight2, imageSize2, zoom2, ViewportState.DEFAULT, focused2, false, readyState2, "");
    }

    public WindowState(String windowId2, int slotIndex2, String imageId2, String title2, int imageWidth2, int imageHeight2, long imageSize2, ZoomState zoom2, ViewportState appliedViewport2, boolean focused2, boolean fullscreen2, String readyState2, String errorCode2) {
        // After construction no string or sub-state is null and no number is negative, so toJson
        // can write each field directly.
        this.windowId = windowId2 == null ? "" : windowId2;
        this.slotIndex = Math.max(0, slotIndex2);
        this.imageId = imageId2 == null ? "" : imageId2;
        this.title = title2 == null ? "" : title2;
        this.imageWidth = Math.max(0, imageWidth2);
        this.imageHeight = Math.max(0, imageHeight2);
        this.imageSize = Math.max(0, imageSize2);
        this.zoom = zoom2 == null ? ZoomState.DEFAULT : zoom2;
        this.appliedViewport = appliedViewport2 == null ? ViewportState.DEFAULT : appliedViewport2;
        this.focused = focused2;
        this.fullscreen = fullscreen2;
        this.readyState = (readyState2 == null || readyState2.length() == 0) ? "empty" : readyState2;
        this.errorCode = errorCode2 == null ? "" : errorCode2;
    }

    public final WindowState withFocused(boolean focused2) {
        return new WindowState(this.windowId, this.slotIndex, this.imageId, this.title, this.imageWidth, this.imageHeight, this.imageSize, this.zoom, this.appliedViewport, focused2, this.fullscreen, this.readyState, this.errorCode);
    }

    public final WindowState withAppliedViewport(ViewportState viewportState) {
        return new WindowState(this.windowId, this.slotIndex, this.imageId, this.title, this.imageWidth, this.imageHeight, this.imageSize, this.zoom, viewportState, this.focused, this.fullscreen, this.readyState, this.errorCode);
    }

    /** Changing the fullscreen flag drops the applied viewport. */
    public final WindowState withFullscreen(boolean fullscreen2) {
        WindowState windowState;
        // Passing the current flag keeps the viewport, so the result equals this window.
        ViewportState appliedViewport2 = fullscreen2 == this.fullscreen ? this.appliedViewport : ViewportState.DEFAULT;
        String windowId2 = this.windowId;
        int slotIndex2 = this.slotIndex;
        String imageId2 = this.imageId;
        String title2 = this.title;
        int imageWidth2 = this.imageWidth;
        int imageHeight2 = this.imageHeight;
        long imageSize2 = this.imageSize;
        ZoomState zoomState = this.zoom;
        boolean focused2 = this.focused;
        String readyState2 = this.readyState;
        String errorCode2 = this.errorCode;
        windowState = new WindowState(windowId2, slotIndex2, imageId2, title2, imageWidth2, imageHeight2, imageSize2, zoomState, appliedViewport2, focused2, fullscreen2, readyState2, errorCode2);
        return windowState;
    }

    /** Keeps the applied viewport only when the new zoom serializes the same as the current one. */
    public final WindowState withZoom(ZoomState zoomState) {
        // Comparing JSON forms means base fit modes 4 and 5 count as equal and keep the viewport.
        // A null zoom never counts as unchanged: the window gets ZoomState.DEFAULT and a reset
        // viewport, even if its zoom was already DEFAULT.
        boolean unchanged = zoomState != null && this.zoom.toJson().equals(zoomState.toJson());
        return new WindowState(this.windowId, this.slotIndex, this.imageId, this.title, this.imageWidth, this.imageHeight, this.imageSize, zoomState, unchanged ? this.appliedViewport : ViewportState.DEFAULT, this.focused, this.fullscreen, this.readyState, this.errorCode);
    }

    public final String toJson() {
        StringBuilder stringBuilder = new StringBuilder();
        // The zoom is written under viewport. Each edge flag is true when its axis cannot pan.
        // Otherwise left and top need an offset of at least -0.5, and right and bottom need an
        // offset of at most the viewport size minus the scaled image size, plus 0.5. For example,
        // viewportWidth 800, imageWidth 1000, scale 1 and offsetX -200 give atRightEdge true and
        // atLeftEdge false.
        stringBuilder.append("{\"windowId\":\"").append(escapeJson(this.windowId)).append("\",\"slotIndex\":").append(this.slotIndex).append(",\"imageId\":\"").append(escapeJson(this.imageId)).append("\",\"title\":\"").append(escapeJson(this.title)).append("\",\"imageWidth\":").append(this.imageWidth).append(",\"imageHeight\":").append(this.imageHeight).append(",\"imageSize\":").append(this.imageSize).append(",\"focused\":").append(this.focused).append(",\"fullscreen\":").append(this.fullscreen).append(",\"readyState\":\"").append(escapeJson(this.readyState)).append("\",\"errorCode\":\"").append(escapeJson(this.errorCode)).append("\",\"viewport\":").append(this.zoom.toJson()).append(",\"appliedViewport\":").append("{\"available\":").append(this.appliedViewport.isValid()).append(",\"baseFitMode\":\"").append(CastHelpers.scaleModeName(this.appliedViewport.fitMode)).append("\",\"imageWidth\":").append(this.appliedViewport.imageWidth).append(",\"imageHeight\":").append(this.appliedViewport.imageHeight).append(",\"viewportWidth\":").append(this.appliedViewport.viewportWidth).append(",\"viewportHeight\":").append(this.appliedViewport.viewportHeight).append(",\"scale\":").append(ZoomState.formatFloat(this.appliedViewport.scale)).append(",\"offsetX\":").append(ZoomState.formatFloat(this.appliedViewport.offsetX)).append(",\"offsetY\":").append(ZoomState.formatFloat(this.appliedViewport.offsetY)).append(",\"effectiveCenterX\":").append(ZoomState.formatFloat(this.appliedViewport.centerX)).append(",\"effectiveCenterY\":").append(ZoomState.formatFloat(this.appliedViewport.centerY)).append(",\"canPanX\":").append(this.appliedViewport.canPanX).append(",\"canPanY\":").append(this.appliedViewport.canPanY).append(",\"atLeftEdge\":").append(!this.appliedViewport.canPanX || this.appliedViewport.offsetX >= -0.5f).append(",\"atRightEdge\":").append(!this.appliedViewport.canPanX || this.appliedViewport.offsetX <= ((float) this.appliedViewport.viewportWidth) - (((float) this.appliedViewport.imageWidth) * this.appliedViewport.scale) + 0.5f).append(",\"atTopEdge\":").append(!this.appliedViewport.canPanY || this.appliedViewport.offsetY >= -0.5f).append(",\"atBottomEdge\":").append(!this.appliedViewport.canPanY || this.appliedViewport.offsetY <= ((float) this.appliedViewport.viewportHeight) - (((float) this.appliedViewport.imageHeight) * this.appliedViewport.scale) + 0.5f).append("}").append("}");
        return stringBuilder.toString();
    }

    /**
     * Puts a backslash before double quotes and backslashes, and writes newline, carriage return
     * and tab as \n, \r and \t. Every other character is copied as it is, and null gives an empty
     * string.
     */
    public static String escapeJson(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\"' || c == '\\') {
                stringBuilder.append('\\').append(c);
            } else if (c == 10) {
                stringBuilder.append("\\n");
            } else if (c == 13) {
                stringBuilder.append("\\r");
            } else if (c == 9) {
                stringBuilder.append("\\t");
            } else {
                stringBuilder.append(c);
            }
        }
        return stringBuilder.toString();
    }
}
