/*
 * Immutable snapshot of a multi-window canvas: its layout, how many windows show at once, which
 * window is focused or fullscreen, its paging position and its list of WindowState entries. The
 * constructors normalize each input (null strings to empty, negative numbers to 0, an empty layout
 * to "grid", a null list to empty) and copy the window list into an unmodifiable one. Changes
 * therefore go through withUpdatedWindow and withRevision, which build a new state. toJson
 * serializes everything, including each window's own toJson, and contentKey reuses it with the
 * revision set to 0.
 */
package app.capability;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CanvasState {
    /**
     * Shared empty state with no windows, windowCount 0 and revision 0, so pageIndex is 0 and
     * hasNextPage is false.
     */
    public static final CanvasState EMPTY = new CanvasState("", "grid", 0, "", "", 0, 0, 0, "", Collections.emptyList());
    public final String canvasId;
    public final int currentPageStart;
    public final String effectiveWindowCountReason;
    public final String focusedWindowId;
    public final String fullscreenWindowId;
    public final String layout;
    public final int itemCount;
    public final int pageCount;
    public final long revision;
    /**
     * Holds WindowState entries and cannot be modified, so adding or replacing a window means
     * building a new CanvasState.
     */
    public final List windows;
    /**
     * Also serves as the page size: pageIndex and hasNextPage divide currentPageStart by it.
     */
    public final int windowCount;
    /** The current page: the start index divided by windowCount, 0 with windowCount 0. */
    public final int pageIndex;

    /**
     * Delegates with an empty window-count reason, and the next constructor adds revision 0.
     */
    public CanvasState(String canvasId2, String layout2, int windowCount2, String focusedWindowId2, String fullscreenWindowId2, int currentPageStart2, int itemCount2, int pageCount2, ArrayList arrayList) {
        this(canvasId2, layout2, windowCount2, focusedWindowId2, fullscreenWindowId2, currentPageStart2, itemCount2, pageCount2, "", (List) arrayList);
    }

    public CanvasState(String canvasId2, String layout2, int windowCount2, String focusedWindowId2, String fullscreenWindowId2, int currentPageStart2, int itemCount2, int pageCount2, String effectiveWindowCountReason2, List list) {
        this(canvasId2, layout2, windowCount2, focusedWindowId2, fullscreenWindowId2, currentPageStart2, itemCount2, pageCount2, effectiveWindowCountReason2, 0, list);
    }

    public CanvasState(String canvasId2, String layout2, int windowCount2, String focusedWindowId2, String fullscreenWindowId2, int currentPageStart2, int itemCount2, int pageCount2, String effectiveWindowCountReason2, long revision2, List list) {
        this.canvasId = canvasId2 == null ? "" : canvasId2;
        this.layout = (layout2 == null || layout2.length() == 0) ? "grid" : layout2;
        this.windowCount = Math.max(0, windowCount2);
        this.focusedWindowId = focusedWindowId2 == null ? "" : focusedWindowId2;
        this.fullscreenWindowId = fullscreenWindowId2 == null ? "" : fullscreenWindowId2;
        this.currentPageStart = Math.max(0, currentPageStart2);
        this.itemCount = Math.max(0, itemCount2);
        this.pageCount = Math.max(0, pageCount2);
        // Computed after both inputs are clamped, so it is never negative. For example, start 8
        // with windowCount 4 gives page 2, and start 6 gives page 1 by integer division.
        this.pageIndex = this.windowCount > 0 ? this.currentPageStart / this.windowCount : 0;
        this.effectiveWindowCountReason = effectiveWindowCountReason2 == null ? "" : effectiveWindowCountReason2;
        this.revision = Math.max(0, revision2);
        // Copying means later changes to the caller's list do not show in this state.
        this.windows = list == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList(list));
    }

    /**
     * Linear scan that returns the first window whose id equals windowId, or null for a null id or
     * no match.
     */
    public final WindowState findWindow(String windowId) {
        if (windowId == null) {
            return null;
        }
        for (WindowState windowState : (List<WindowState>) this.windows) {
            if (windowId.equals(windowState.windowId)) {
                return windowState;
            }
        }
        return null;
    }

    /** Returns the focused window, or the first window when none matches the focused id. */
    public final WindowState getFocusedWindow() {
        WindowState focused = findWindow(this.focusedWindowId);
        if (focused != null) {
            return focused;
        }
        return this.windows.isEmpty() ? null : (WindowState) this.windows.get(0);
    }

    /**
     * Only a positive pageCount can have a next page. With pageCount 3 and windowCount 4, start 4
     * gives page 1 and true, while start 8 gives page 2 and false. With windowCount 0 the page is
     * taken as 0.
     */
    public final boolean hasNextPage() {
        if (this.pageCount <= 0) {
            return false;
        }
        int currentPage = 0;
        if (this.windowCount > 0) {
            currentPage = this.currentPageStart / this.windowCount;
        }
        return currentPage < this.pageCount - 1;
    }

    public final boolean hasNext() {
        return hasNextPage();
    }

    /** A grid shows several windows at once. */
    public final boolean isGridLayout() {
        return "grid".equals(this.layout) && isMultiWindow();
    }

    /** Everything the canvas shows except its revision: two states with equal keys look the same. */
    public final String contentKey() {
        return withRevision(0L).toJson();
    }

    /** A split layout shows several windows side by side. */
    public final boolean isSplitLayout() {
        return !"grid".equals(this.layout) && isMultiWindow();
    }

    /**
     * A fullscreen window makes this false, and with it both isGridLayout and isSplitLayout.
     */
    public final boolean isMultiWindow() {
        return this.windowCount > 1 && this.fullscreenWindowId.length() == 0;
    }

    /**
     * For example, windowCount 1 with itemCount 5 and no fullscreen window gives true.
     */
    public final boolean isSingleWindowWithItems() {
        return this.windowCount == 1 && this.fullscreenWindowId.length() == 0 && this.itemCount > 1;
    }

    /**
     * Fields are written in a fixed order, so equal states give identical strings, which
     * contentKey relies on. currentPageStart is written as currentPageStartIndex, and pageIndex is
     * not written.
     */
    public final String toJson() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{\"canvasId\":\"").append(WindowState.escapeJson(this.canvasId)).append("\",\"layout\":\"").append(WindowState.escapeJson(this.layout)).append("\",\"windowCount\":").append(this.windowCount).append(",\"focusedWindowId\":\"").append(WindowState.escapeJson(this.focusedWindowId)).append("\",\"fullscreenWindowId\":\"").append(WindowState.escapeJson(this.fullscreenWindowId)).append("\",\"currentPageStartIndex\":").append(this.currentPageStart).append(",\"itemCount\":").append(this.itemCount).append(",\"pageCount\":").append(this.pageCount).append(",\"revision\":").append(this.revision).append(",\"effectiveWindowCountReason\":\"").append(WindowState.escapeJson(this.effectiveWindowCountReason)).append("\",\"windows\":[");
        for (int i = 0; i < this.windows.size(); i++) {
            if (i > 0) {
                stringBuilder.append(',');
            }
            stringBuilder.append(((WindowState) this.windows.get(i)).toJson());
        }
        stringBuilder.append("]}");
        return stringBuilder.toString();
    }

    /** Applies the zoom state to the focused window only. */
    public final CanvasState withUpdatedWindow(ZoomState zoomState) {
        // With no windows there is no focused window, and the state comes back unchanged.
        // Otherwise, when focusedWindowId matches no window, the first window is the one that gets
        // zoomed.
        WindowState focusedWindow = getFocusedWindow();
        if (focusedWindow == null) {
            return this;
        }
        ArrayList arrayList = new ArrayList();
        for (WindowState windowState : (List<WindowState>) this.windows) {
            // Matching is by windowId, so every window sharing that id gets the zoom. withZoom
            // resets a window's applied viewport when its zoom changes.
            if (focusedWindow.windowId.equals(windowState.windowId)) {
                arrayList.add(windowState.withZoom(zoomState));
            } else {
                arrayList.add(windowState);
            }
        }
        // The revision stays the same; chain withRevision when a new one is needed.
        return new CanvasState(this.canvasId, this.layout, this.windowCount, this.focusedWindowId, this.fullscreenWindowId, this.currentPageStart, this.itemCount, this.pageCount, this.effectiveWindowCountReason, this.revision, arrayList);
    }

    /**
     * Copies every other field and the current window list, which the constructor copies again.
     */
    public final CanvasState withRevision(long revision2) {
        return new CanvasState(this.canvasId, this.layout, this.windowCount, this.focusedWindowId, this.fullscreenWindowId, this.currentPageStart, this.itemCount, this.pageCount, this.effectiveWindowCountReason, revision2, this.windows);
    }
}
