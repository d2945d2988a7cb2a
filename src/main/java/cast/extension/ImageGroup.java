/*
 * Keeps the render state of a paged group of up to six image slots: which image fills each slot,
 * per-slot zoom, which slot is focused and which is fullscreen, and a revision counter.
 * rebuildSlots lays a page of native items into the slots and reselects focus, and refresh wraps
 * it to carry zoom and focus across by image id. Focus, style and layout changes bump the revision
 * only when something visible changed. applySnapshot accepts an outside CanvasState only when its
 * page, slots and revision agree with this group.
 */
package cast.extension;

import app.capability.CanvasState;
import app.capability.ViewportState;
import app.capability.WindowState;
import app.capability.ZoomState;
import com.pelvilia.receiver.airplay.AirPlayStatusCodes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** One page-sized canvas group's mutable render state. */
public final class ImageGroup {

  public final String groupId;
  public final int slotCount;
  /**
   * One WindowState per slot in slot order; mutators swap in new entries with set, and
   * applySnapshot only refills the list from a snapshot with the same number of windows.
   */
  public final ArrayList<WindowState> slots = new ArrayList<>();

  public String layoutMode = "grid";
  /**
   * Window id of the focused slot; the constructor and rebuildSlots always set it to an existing
   * slot's id.
   */
  public String focusedId;
  /**
   * Either empty or the window id of the fullscreen slot; rebuildSlots marks the focused slot
   * fullscreen whenever this is non-empty.
   */
  public String pendingFocusId = "";

  /**
   * Absolute item index shown in slot 0 on the current page.
   */
  public int startIndex;
  public int itemCount;
  public int pageCount;
  /**
   * Advanced only through bumpRevision, except that applySnapshot adopts a newer snapshot's value.
   */
  public volatile long revision;
  public volatile long stamp;

  public ImageGroup(String groupId, int slotCount) {
    this.groupId = groupId == null || groupId.length() == 0 ? "image-group" : groupId;
    // Clamps the count to the range 1..6, so 0 becomes 1 and 9 becomes 6, and slot 0 always
    // exists.
    this.slotCount = Math.max(1, Math.min(6, Math.min(slotCount, 6)));
    for (int i = 0; i < this.slotCount; i += 1) {
      String slotId = this.groupId + ":slot-" + i;
      // Every slot starts empty with an id like groupId:slot-0, and only slot 0 is focused.
      slots.add(new WindowState(slotId, i, "", "", 0, 0, 0L, ZoomState.DEFAULT, i == 0, "empty"));
    }
    this.focusedId = slots.get(0).windowId;
  }

  /** Creates slots from the current page of a parsed native image group. */
  public static ImageGroup fromPageData(com.pelvilia.receiver.airplay.ImageGroup pageData) {
    ImageGroup group = new ImageGroup((String) pageData.groupId, pageData.windowCount);
    // A null fallback zoom means no page zoom is carried in, and rotation 1 counts as not rotated;
    // slots fill from the page's current index.
    group.rebuildSlots(pageData, null, true, 1);
    if (pageData.windowCount == 1) {
      // For a single window the page's fit mode sets the slot's zoom at factor 1: fit 3 puts
      // centerX at 0, fit 2 puts centerY at 0, and other modes stay centred at 0.5.
      int fit = CastHelpers.parseScaleMode((String) pageData.fitMode);
      group.updateSlotStyle(
          group.slots.get(0).windowId,
          fit,
          1.f,
          3 == fit ? 0.f : 0.5f,
          2 == fit ? 0.f : 0.5f);
    }
    return group;
  }

  /** Returns a copy of this group's state. */
  public ImageGroup copy() {
    // The constructor's default slots are discarded at once; the copy gets its own list holding
    // the same WindowState references, so changes to the copy's list leave this group's list
    // alone.
    ImageGroup group = new ImageGroup(groupId, slotCount);
    group.slots.clear();
    group.slots.addAll(slots);
    group.layoutMode = layoutMode;
    group.focusedId = focusedId;
    group.pendingFocusId = pendingFocusId;
    group.startIndex = startIndex;
    group.itemCount = itemCount;
    group.pageCount = pageCount;
    group.revision = revision;
    return group;
  }

  /** Moves focus to a slot. Only the focus flag changes; slot images are preserved. */
  public WindowState focusWindow(String windowId) {
    // An empty or unknown id throws IllegalArgumentException before anything changes.
    int index = requireIndex(windowId);
    boolean changed = !slots.get(index).windowId.equals(focusedId);
    WindowState selected = null;
    for (int i = 0; i < slots.size(); i += 1) {
      // The revision bumps only if the focused id or some slot's focused flag actually changes;
      // fullscreen flags and pendingFocusId are left as they are.
      if (slots.get(i).focused != (i == index)) changed = true;
      WindowState updated = slots.get(i).withFocused(i == index);
      slots.set(i, updated);
      if (i == index) selected = updated;
    }
    focusedId = slots.get(index).windowId;
    if (changed) bumpRevision();
    return selected;
  }

  /**
   * Refreshes after the native mapping changes. Per-slot zoom and focus are carried over by the
   * image id shown in each slot.
   */
  public void refresh(com.pelvilia.receiver.airplay.ImageGroup pageData, ZoomState fallbackPageZoom, boolean proportionalStart) {
    // Zoom and focus are keyed by image id rather than slot position because rebuildSlots resets
    // every slot's zoom, so an image that moves from slot 2 to slot 0 keeps its zoom; empty slots
    // carry nothing.
    HashMap<String, ZoomState> previousZoomByKey = new HashMap<>();
    String previousFocusedKey = "";
    String previousPendingFocusedKey = "";
    for (WindowState slot : slots) {
      if (slot.imageId.length() == 0) continue;
      previousZoomByKey.put(slot.imageId, slot.zoom);
      if (slot.windowId.equals(focusedId)) previousFocusedKey = slot.imageId;
      if (slot.windowId.equals(pendingFocusId)) previousPendingFocusedKey = slot.imageId;
    }
    rebuildSlots(pageData, fallbackPageZoom, proportionalStart, 1);
    // A preserved zoom overrides the carried page zoom that rebuildSlots gave slot 0 when the same
    // image is still shown.
    for (int i = 0; i < slots.size(); i += 1) {
      WindowState slot = slots.get(i);
      ZoomState preserved = previousZoomByKey.get(slot.imageId);
      if (preserved != null) slots.set(i, slot.withZoom(preserved));
    }
    // A fullscreen slot's image wins over the plain focused one and is restored with fullscreen
    // on; if neither image is still visible, the focus chosen by rebuildSlots stands.
    if (previousPendingFocusedKey.length() > 0
        && indexOfSlotKey(previousPendingFocusedKey) >= 0) {
      int index = indexOfSlotKey(previousPendingFocusedKey);
      if (index < 0) {
        throw new IllegalArgumentException(
            "image is not visible in the current page: " + previousPendingFocusedKey);
      }
      setSelectedWindow(slots.get(index).windowId, true);
    } else if (previousFocusedKey.length() > 0
        && indexOfSlotKey(previousFocusedKey) >= 0) {
      int index = indexOfSlotKey(previousFocusedKey);
      if (index < 0) {
        throw new IllegalArgumentException(
            "image is not visible in the current page: " + previousFocusedKey);
      }
      focusWindow(slots.get(index).windowId);
    }
  }

  public void rebuildSlots(
      com.pelvilia.receiver.airplay.ImageGroup plan,
      ZoomState fallbackPageZoom,
      boolean proportionalStart,
      int rotation) {
    // The slots show plan items from startIndex to startIndex plus slotCount minus one; positions
    // past the end of the item list become empty slots.
    startIndex = plan.currentIndex;
    List items = (List) plan.items;
    itemCount = items.size();
    // Ceiling division: 7 items in 3 windows gives (7 + 2) / 3 = 3 pages, and 0 items still counts
    // as 1 page.
    pageCount = Math.max(1, (items.size() + plan.windowCount - 1) / plan.windowCount);
    ZoomState carried = null;
    // A page zoom is carried only into a one-slot group. With rotation 2 and proportionalStart
    // false, fit 2 starts at centerY 1 and fit 3 at centerX 1, otherwise at 0; fit 1 resets to the
    // default, fit 4 centres, and any other mode carries nothing.
    if (slotCount == 1 && fallbackPageZoom != null) {
      boolean rotated = rotation == 2;
      if (fallbackPageZoom.baseFitMode == 2) {
        carried = new ZoomState(2, 1f, 0.5f,
            rotated && !proportionalStart ? 1f : 0f,
            fallbackPageZoom.minScale, fallbackPageZoom.maxScale);
      } else if (fallbackPageZoom.baseFitMode == 3) {
        carried = new ZoomState(3, 1f,
            rotated && !proportionalStart ? 1f : 0f, 0.5f,
            fallbackPageZoom.minScale, fallbackPageZoom.maxScale);
      } else if (fallbackPageZoom.baseFitMode == 1) {
        carried = ZoomState.DEFAULT;
      } else if (fallbackPageZoom.baseFitMode == 4) {
        carried = new ZoomState(4, 1f, 0.5f, 0.5f,
            fallbackPageZoom.minScale, fallbackPageZoom.maxScale);
      }
    }
    for (int i = 0; i < slots.size(); i += 1) {
      ImageItem item = plan.itemAt(startIndex + i);
      WindowState old = slots.get(i);
      if (item == null) {
        slots.set(i, new WindowState(
          old.windowId, old.slotIndex, "",
          "", 0, 0, 0L, ZoomState.DEFAULT, ViewportState.DEFAULT, old.focused, old.fullscreen,
            "empty", ""));
      } else {
        // A missing item id is replaced by a fallback id built from the absolute item index, so
        // refresh can still key zoom and focus by it.
        String placedImageId = item.itemId.length() == 0
            ? AirPlayStatusCodes.fallbackId(startIndex + i, "item-") : item.itemId;
        // A positive crop size takes precedence over the full size.
        int width = item.cropWidth > 0 ? item.cropWidth : item.width;
        int height = item.cropHeight > 0 ? item.cropHeight : item.height;
        WindowState replacement = new WindowState(
          old.windowId,
          old.slotIndex,
          placedImageId,
          item.altText,
          width,
          height,
          item.byteSize,
          ZoomState.DEFAULT,
          ViewportState.DEFAULT,
          old.focused,
          old.fullscreen,
          "ready",
          "");
        // Only a filled slot 0 receives the carried zoom; every other slot starts at the default
        // zoom.
        if (carried != null && i == 0) replacement = replacement.withZoom(carried);
        slots.set(i, replacement);
      }
    }
    // Focus goes to the first filled slot, replaced by the current focus if that slot is still
    // filled, then by the pending fullscreen slot if filled, and to slot 0 when nothing is filled.
    // For example, with slots 0 and 1 filled, slot 2 empty and focus on slot 2, focus moves to
    // slot 0.
    int fallback = -1;
    for (int i = 0; i < slots.size(); i += 1) {
      if (isFilled(slots.get(i))) {
        fallback = i;
        break;
      }
    }
    int selected = indexOfWindow(focusedId);
    if (selected >= 0 && isFilled(slots.get(selected))) fallback = selected;
    if (fallback < 0) fallback = 0;
    int pending = indexOfWindow(pendingFocusId);
    if (pending >= 0 && isFilled(slots.get(pending))) {
      fallback = pending;
    } else if (pendingFocusId.length() > 0) {
      pendingFocusId = slots.get(fallback).windowId;
    }
    focusedId = slots.get(fallback).windowId;
    for (int i = 0; i < slots.size(); i += 1) {
      WindowState slot = slots.get(i);
      // At most the focused slot is fullscreen, and only while pendingFocusId is non-empty.
      boolean fullscreen = pendingFocusId.length() > 0
          && focusedId.equals(slot.windowId);
      slots.set(i, slot
          .withFocused(i == fallback)
          .withFullscreen(fullscreen));
    }
    // Always bumps, even when the rebuilt slots match the old ones.
    bumpRevision();
  }

  /** Focuses a slot and sets or clears its fullscreen flag. */
  public WindowState setSelectedWindow(String windowId, boolean fullscreen) {
    int index = requireIndex(windowId);
    String focused = slots.get(index).windowId;
    // Fullscreen is recorded by storing the focused id as pendingFocusId; passing false clears it.
    String pending = fullscreen ? focused : "";
    // The revision bumps when either group-level id or any slot's focused or fullscreen flag
    // differs from before.
    boolean changed = !(focused.equals(focusedId) && pending.equals(pendingFocusId));
    WindowState selected = null;
    for (int i = 0; i < slots.size(); i += 1) {
      boolean nextFullscreen = fullscreen && i == index;
      WindowState slot = slots.get(i);
      boolean slotChanged = slot.focused != (i == index)
          || slot.fullscreen != nextFullscreen;
      if (slotChanged) changed = true;
      WindowState updated = slot.withFullscreen(nextFullscreen).withFocused(i == index);
      slots.set(i, updated);
      if (i == index) selected = updated;
    }
    pendingFocusId = pending;
    focusedId = focused;
    if (changed) bumpRevision();
    return selected;
  }

  /** Updates one slot's zoom; a null value or fit mode 0 keeps the current setting. */
  public WindowState updateSlotStyle(
      String windowId,
      int fitMode,
      Float zoomFactor,
      Float centerX,
      Float centerY) {
    int index = requireIndex(windowId);
    WindowState current = slots.get(index);
    // The scale limits are always kept from the current zoom.
    ZoomState zoom = new ZoomState(
        fitMode == 0 ? current.zoom.baseFitMode : fitMode,
        zoomFactor == null ? current.zoom.zoomFactor : zoomFactor,
        centerX == null ? current.zoom.centerX : centerX,
        centerY == null ? current.zoom.centerY : centerY,
        current.zoom.minScale,
        current.zoom.maxScale);
    WindowState updated = current.withZoom(zoom);
    slots.set(index, updated);
    // Comparing JSON forms means a call that resolves to the same zoom leaves the revision
    // unchanged.
    if (!current.toJson().equals(updated.toJson())) bumpRevision();
    return updated;
  }

  /** Applies a canvas snapshot if it matches this group's page, slots and revision. */
  public void applySnapshot(CanvasState snapshot) {
    // Rejects foreign, other-page, older or differently sized snapshots, and any snapshot whose
    // images differ for the same window ids.
    if (snapshot == null || snapshot.canvasId.length() == 0
        || !groupId.equals(snapshot.canvasId)
        || snapshot.currentPageStart != startIndex
        || snapshot.revision < revision
        || snapshot.windows.size() != slots.size()) return;
    for (WindowState proposed : slots) {
      WindowState current = snapshot.findWindow(proposed.windowId);
      if (current == null || !proposed.imageId.equals(current.imageId)) return;
    }
    // A newer snapshot replaces the whole state, but only if its counts match and its flags agree:
    // exactly one focused window equal to focusedWindowId, and either no fullscreen window with an
    // empty fullscreenWindowId or exactly one that is also the focused window.
    if (snapshot.revision > revision) {
      if (snapshot.windowCount != slotCount || snapshot.itemCount != itemCount
          || snapshot.pageCount != pageCount
          || snapshot.findWindow(snapshot.focusedWindowId) == null) return;
      int focused = 0;
      int fullscreen = 0;
      for (WindowState current : (List<WindowState>) snapshot.windows) {
        if (current.focused) {
          focused += 1;
          if (!current.windowId.equals(snapshot.focusedWindowId)) return;
        }
        if (current.fullscreen) {
          fullscreen += 1;
          if (!current.windowId.equals(snapshot.fullscreenWindowId)) return;
        }
      }
      if (focused != 1) return;
      if (snapshot.fullscreenWindowId.length() == 0) {
        if (fullscreen != 0) return;
      } else if (fullscreen != 1 || !snapshot.fullscreenWindowId.equals(snapshot.focusedWindowId)
          || snapshot.findWindow(snapshot.fullscreenWindowId) == null) {
        return;
      }
      layoutMode = snapshot.layout;
      focusedId = snapshot.focusedWindowId;
      pendingFocusId = snapshot.fullscreenWindowId;
      slots.clear();
      slots.addAll(snapshot.windows);
      revision = snapshot.revision;
      return;
    }
    // Reached only with equal revisions, so focus and fullscreen must already match, and nothing
    // here bumps the revision.
    if (!focusedId.equals(snapshot.focusedWindowId)
        || !pendingFocusId.equals(snapshot.fullscreenWindowId)) return;
    for (int i = 0; i < slots.size(); i += 1) {
      WindowState current = slots.get(i);
      WindowState proposed = snapshot.findWindow(current.windowId);
      if (proposed == null || !current.imageId.equals(proposed.imageId)) continue;
      boolean sameZoom = current.zoom.toJson().equals(proposed.zoom.toJson());
      // An equal zoom still takes over the proposed applied viewport.
      if (!sameZoom && snapshot.revision <= revision) continue;
      WindowState next = (sameZoom ? current : current.withZoom(proposed.zoom))
          .withAppliedViewport(proposed.appliedViewport);
      // A slot whose JSON form would not change keeps its current object.
      if (!current.toJson().equals(next.toJson())) slots.set(i, next);
    }
  }

  /** Applies a layout mode to the only slot of a one-window group. */
  public void applyLayout(int mode, int rotation, boolean forceRotation) {
    // Groups with more than one slot ignore the call.
    if (slotCount == 1 && !slots.isEmpty()) {
      WindowState current = slots.get(0);
      WindowState updated = current.withZoom(buildLayout(mode, rotation, forceRotation));
      slots.set(0, updated);
      if (!current.toJson().equals(updated.toJson())) bumpRevision();
    }
  }

  /** Builds the page zoom for a layout mode, keeping the first slot's scale limits. */
  public ZoomState buildLayout(int mode, int rotation, boolean forceRotation) {
    ZoomState current = slots.isEmpty() ? ZoomState.DEFAULT : slots.get(0).zoom;
    // Mode 0 falls back to fit 1. With rotation 2 and forceRotation false, fit 3 puts centerX at 1
    // and fit 2 puts centerY at 1, otherwise at 0; for example mode 2, rotation 2 and false give
    // centres 0.5 and 1.
    int base = mode == 0 ? 1 : mode;
    boolean rotated = rotation == 2;
    float x = base == 3 ? (rotated && !forceRotation ? 1f : 0f) : 0.5f;
    float y = base == 2 ? (rotated && !forceRotation ? 1f : 0f) : 0.5f;
    return new ZoomState(base, 1f, x, y, current.minScale, current.maxScale);
  }

  public CanvasState toSnapshot() {
    // The revision is attached separately through withRevision.
    return new CanvasState(
        groupId,
        layoutMode,
        slotCount,
        focusedId,
        pendingFocusId,
        startIndex,
        itemCount,
        pageCount,
        slots).withRevision(revision);
  }

  public void bumpRevision() {
    // At Long.MAX_VALUE the revision is left unchanged and RevisionExhaustedException is thrown
    // instead of wrapping to a negative value.
    if (revision == Long.MAX_VALUE) throw new RevisionExhaustedException();
    revision += 1;
  }

  /**
   * Throwing counterpart of indexOfWindow, used where a caller-supplied window id must exist.
   */
  public int requireIndex(String windowId) {
    if (windowId == null || windowId.length() == 0) throw new IllegalArgumentException("window id is required.");
    for (int i = 0; i < slots.size(); i += 1) {
      if (windowId.equals(slots.get(i).windowId)) return i;
    }
    throw new IllegalArgumentException("image window not found: " + windowId);
  }

  public int indexOfWindow(String windowId) {
    if (windowId == null || windowId.length() == 0) return -1;
    for (int i = 0; i < slots.size(); i += 1) {
      if (windowId.equals(slots.get(i).windowId)) return i;
    }
    return -1;
  }

  public static boolean isFilled(WindowState slot) {
    // A slot counts as filled only with a window id, an image id and a ready state other than
    // empty.
    return slot != null && slot.windowId.length() > 0
        && slot.imageId.length() > 0 && !"empty".equals(slot.readyState);
  }

  /** Returns the index of the slot showing the given image id, or -1. */
  public int indexOfSlotKey(String imageId) {
    // An empty id matches nothing, so empty slots are never found by their blank image id.
    if (imageId.length() == 0) return -1;
    for (int i = 0; i < slots.size(); i += 1) {
      if (imageId.equals(slots.get(i).imageId)) return i;
    }
    return -1;
  }
}
