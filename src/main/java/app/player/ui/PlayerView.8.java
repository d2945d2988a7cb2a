package app.player.ui;

import android.view.Surface;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.capability.CanvasState;
import app.capability.LoaderParams;
import capability.MediaEventListener;
import app.capability.PlaybackSession;
import app.capability.PlayerListener;
import app.capability.ViewportConfig;
import app.capability.WindowState;
import app.capability.ZoomState;
import cast.CastSessionSlot;
import app.cast.PlaybackCallbacks;
import com.pelvilia.receiver.airplay.AirPlayStatusCodes;
import cast.extension.PlayerHandle;
import app.image.ImageRenderer;
import app.image.ImageScaler;
import app.image.ImageSlot;
import app.cache.net.DlnaSession;
import app.playback.DummyPlayerComponents;
import app.task.OverlayMessage;
import app.update.BitMatrix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * View for the player screen that also listens for player and media events. Input reaches it as a
 * TransformEvent through handleCommand, which both decides and applies the resulting effects.
 */
public final class PlayerView extends FrameLayout implements PlayerListener, MediaEventListener {
    public PlaybackControl controlListener;
    public ControlListener controller;
    public volatile PlaybackSession player;
    public boolean isLoading;
    public boolean hasPendingFrame;
    public boolean fullscreen;
    public boolean controlsVisible2;
    public ZoomState displayRatio;
    public Surface previewSurface;
    public final SelectionState touchController;
    public final DummyPlayerComponents commandBuilder;
    public final OverlayHost overlayHost;
    public final RenderTargetState globalAnimator;
    public long lastTapTime;
    public String currentUrl;
    public String activeKey;
    public final SubtitleEngine spu;
    public final PlayPauseIcon controlsBackButton;
    public final ImageView coverImage;
    public final LinearLayout audioContainer;
    public final TimelineController timelineController;
    public final TextView brandLayout;
    public final TextView playerLabelView;
    public final OptionViewsBinder bottomBarController;
    public final TextView durationText;
    public final AspectControl aspectControl;

    /**
     * Turns an input event into a list of effects for the current viewport and canvas,
     * then applies them one by one. Kind codes are stored as ordinal + 1; 0 means none.
     */
    public final void handleCommand(TransformEvent event) {
        // A missing player gives default capabilities and an empty canvas. So every branch below
        // can read config and canvas without null checks.
        ViewportConfig config;
        if (player == null) {
            config = ViewportConfig.DEFAULT;
        } else {
            config = player.currentCapabilities();
        }
        CanvasState canvas;
        if (player == null) {
            canvas = CanvasState.EMPTY;
        } else {
            canvas = player.mediaSessionHolder.getCanvas();
        }
        SelectionState selection = this.touchController;
        // currentCapabilities() and getCanvas() may also return null, so the defaults are applied
        // a second time here.
        if (config == null) {
            config = ViewportConfig.DEFAULT;
        }
        if (canvas == null) {
            canvas = CanvasState.EMPTY;
        }
        int type = event.type;
        List<EffectConfig> effects;
        // Type 0 means no event. It yields an empty effect list, so nothing is applied and the
        // auto-hide timer is left alone.
        if (type == 0) {
            effects = EffectConfig.NONE;
        } else {
            int ordinal = AirPlayStatusCodes.ordinalOf(type);
            int key = event.keyCode;
            float y = event.y;
            float x = event.x;
            ArrayList<EffectConfig> list;
            switch (ordinal) {
                case 0:
                    // While a menu is open, direction keys in this branch produce no effect, so
                    // they do not move the image behind the menu.
                    if (!config.menuOpen && DummyPlayerComponents.isDirectionKey(key)) {
                        if (config.isPanMode()) {
                            if (!config.canPan()) {
                                // Pan was asked for but the image already fits the window on both
                                // axes. Only a hint is shown.
                                effects = Collections.singletonList(EffectConfig.hint("当前已适应窗口，无法平移"));
                                break;
                            }
                            effects = Collections.singletonList(EffectConfig.step(DummyPlayerComponents.directionOf(key)));
                            break;
                        }
                        // Stepping outside pan mode is allowed only for a single view whose scale
                        // mode is not 1.
                        if (DummyPlayerComponents.isSingleView(canvas) && config.scaleMode != 1) {
                            if (!config.canPan()) {
                                effects = Collections.singletonList(EffectConfig.hint("当前已适应窗口，无法平移"));
                                break;
                            }
                            if (!config.isInFitMode()) {
                                effects = Collections.singletonList(EffectConfig.step(DummyPlayerComponents.directionOf(key)));
                                break;
                            }
                            // The list is applied in order, so the kind 9 effect runs before the
                            // step and the step acts on the state it leaves.
                            EffectConfig fit = EffectConfig.of(9);
                            EffectConfig step = EffectConfig.step(DummyPlayerComponents.directionOf(key));
                            list = new ArrayList<>();
                            list.add(fit);
                            list.add(step);
                            effects = list;
                            break;
                        }
                        effects = EffectConfig.NONE;
                        break;
                    }
                    effects = EffectConfig.NONE;
                    break;
                case 1:
                    {
                        // Key 0 carries no key and is ignored.
                        if (key == 0) {
                            effects = EffectConfig.NONE;
                            break;
                        }
                        // Menu open: keys 7 and 8 close it (kind 3), keys 3 and 5 move the
                        // selection by -1, keys 4 and 6 move it by +1, and key 1 picks the
                        // selected option. Other keys do nothing.
                        if (config.menuOpen) {
                            if (key != 7 && key != 8) {
                                if (key != 3 && key != 5) {
                                    if (key != 4 && key != 6) {
                                        if (key == 1) {
                                            effects = DummyPlayerComponents.selectOption(config, selection, selection.selectedIndex, 1);
                                            break;
                                        }
                                        effects = EffectConfig.NONE;
                                        break;
                                    }
                                    Object none = EffectConfig.NONE;
                                    effects = Collections.singletonList(new EffectConfig(4, 0, 0, 0, 0, 1, 0.0F, 0.0F, 0.0F, 0.0F, ""));
                                    break;
                                }
                                Object none = EffectConfig.NONE;
                                effects = Collections.singletonList(new EffectConfig(4, 0, 0, 0, 0, -1, 0.0F, 0.0F, 0.0F, 0.0F, ""));
                                break;
                            }
                            effects = Collections.singletonList(EffectConfig.of(3));
                            break;
                        }
                        if (config.isPanMode()) {
                            // In pan mode, keys 1 and 7 both leave pan mode and show a
                            // confirmation message. Key 8 opens options at level 1.
                            if (key != 1 && key != 7) {
                                if (key == 8) {
                                    effects = Collections.singletonList(EffectConfig.options(1));
                                    break;
                                }
                                effects = EffectConfig.NONE;
                                break;
                            }
                            EffectConfig exit = EffectConfig.of(10);
                            EffectConfig message = EffectConfig.hint("已退出平移模式，已回到正常模式");
                            list = new ArrayList<>();
                            list.add(exit);
                            list.add(message);
                            effects = list;
                            break;
                        }
                        if (canvas.isGridLayout()) {
                            if (key == 1) {
                                effects = Collections.singletonList(EffectConfig.of(18));
                                break;
                            }
                            if (key == 8) {
                                effects = Collections.singletonList(EffectConfig.options(1));
                                break;
                            }
                            if (key == 7) {
                                effects = Collections.singletonList(EffectConfig.of(23));
                                break;
                            }
                            // Only keys 3 to 6 move the grid selection. Other keys fall out with
                            // no effect.
                            if (key != 3 && key != 4 && key != 5 && key != 6) {
                                effects = EffectConfig.NONE;
                                break;
                            }
                            // Up and down move by one row of the grid.
                            int size = canvas.windows.size();
                            // Step size for keys 5 and 6 is the grid's row length. With 5 windows
                            // it is ceil(sqrt(5)) = 3. With 0, 1 or 2 windows it is max(1, size):
                            // 1, 1 and 2. Keys 3 and 4 always step by one.
                            int offset = size <= 2 ? Math.max(1, size) : (int) Math.ceil(Math.sqrt(size));
                            if (key == 3) {
                                offset = -1;
                            } else if (key == 4) {
                                offset = 1;
                            } else if (key == 5) {
                                offset = -offset;
                            } else if (key != 6) {
                                offset = 0;
                            }
                            Object none = EffectConfig.NONE;
                            effects = Collections.singletonList(new EffectConfig(17, 0, 0, 0, 0, offset, 0.0F, 0.0F, 0.0F, 0.0F, ""));
                            break;
                        }
                        // A non-empty fullscreenWindowId means one window of a multi-window canvas
                        // is shown full screen.
                        if (canvas.fullscreenWindowId.length() > 0) {
                            if (key == 7) {
                                effects = Collections.singletonList(EffectConfig.of(19));
                                break;
                            }
                            if (DummyPlayerComponents.isDirectionKey(key)) {
                                effects = DummyPlayerComponents.pageByKey(config, key, EffectConfig.pageTurn(false), EffectConfig.pageTurn(true));
                                // If pageByKey returns nothing for a direction key, handling falls
                                // through to the key 1 and key 8 checks below, which then end in
                                // no effect.
                                if (!effects.isEmpty()) {
                                    break;
                                }
                            }
                            if (key == 1) {
                                effects = Collections.singletonList(EffectConfig.of(8));
                                break;
                            }
                            if (key == 8) {
                                effects = Collections.singletonList(EffectConfig.options(1));
                                break;
                            }
                            effects = EffectConfig.NONE;
                            break;
                        }
                        boolean split = canvas.isSplitLayout();
                        int mode = config.scaleMode;
                        if (split) {
                            // In split layout, key 1 with scale mode 5 leaves that mode. Direction
                            // keys page with kind 13/14 effects carrying 1 in the fourth field.
                            if (key == 1 && mode == 5) {
                                effects = Collections.singletonList(EffectConfig.of(10));
                            } else if (!DummyPlayerComponents.isDirectionKey(key)) {
                                effects = EffectConfig.NONE;
                            } else {
                                Object none = EffectConfig.NONE;
                                effects = DummyPlayerComponents.pageByKey(config, key, new EffectConfig(13, 0, 0, 1, 0, 0, 0.0F, 0.0F, 0.0F, 0.0F, ""),
                                        new EffectConfig(14, 0, 0, 1, 0, 0, 0.0F, 0.0F, 0.0F, 0.0F, ""));
                            }
                            // An empty split result falls through to the generic key handling
                            // below. This is what lets key 1 still reach the non-mode-5 case.
                            if (!effects.isEmpty()) {
                                break;
                            }
                        }
                        if (key == 1) {
                            // Key 1 chooses between two effects: scale mode 5 gets kind 10, which
                            // is also the pan-mode exit. Every other mode gets kind 8.
                            if (mode == 5) {
                                effects = Collections.singletonList(EffectConfig.of(10));
                                break;
                            }
                            effects = Collections.singletonList(EffectConfig.of(8));
                            break;
                        }
                        if (key == 8) {
                            effects = Collections.singletonList(EffectConfig.options(1));
                            break;
                        }
                        if (key == 7) {
                            effects = Collections.singletonList(EffectConfig.of(23));
                            break;
                        }
                        effects = EffectConfig.NONE;
                        break;
                    }
                case 2:
                    // A tap on a non-empty grid is passed on with its coordinates as kind 22. An
                    // empty grid falls through to menu handling.
                    if (canvas.isGridLayout() && !canvas.windows.isEmpty()) {
                        Object none = EffectConfig.NONE;
                        effects = Collections.singletonList(new EffectConfig(22, 0, 0, 0, 0, 0, 0.0F, 0.0F, x, y, ""));
                        break;
                    }
                    // A second level-2 request while the level-2 menu is open closes it, so the
                    // same gesture toggles the menu.
                    if (config.menuOpen && config.menuLevel == 2) {
                        effects = Collections.singletonList(EffectConfig.of(3));
                        break;
                    }
                    effects = Collections.singletonList(EffectConfig.options(2));
                    break;
                case 3:
                    if (canvas.isGridLayout() && !canvas.windows.isEmpty()) {
                        Object none = EffectConfig.NONE;
                        effects = Collections.singletonList(new EffectConfig(22, 0, 0, 0, 0, 0, 0.0F, 0.0F, x, y, ""));
                        break;
                    }
                    // Outside pan mode and scale mode 5 this gesture emits kind 8. In either of
                    // those two states it emits kind 10 instead.
                    if (!config.isPanMode() && config.scaleMode != 5) {
                        effects = Collections.singletonList(EffectConfig.of(8));
                        break;
                    }
                    effects = Collections.singletonList(EffectConfig.of(10));
                    break;
                case 4:
                    {
                        // Swipes are swallowed in pan mode, so a drag there is never read as a
                        // page turn.
                        if (config.isPanMode()) {
                            effects = EffectConfig.NONE;
                            break;
                        }
                        boolean grid = canvas.isGridLayout();
                        float dx = event.dx;
                        if (grid) {
                            // Negative dx means a leftward swipe, which maps to kind 16. Zero or
                            // rightward maps to kind 15.
                            effects = Collections.singletonList(dx < 0.0F ? EffectConfig.of(16) : EffectConfig.of(15));
                            break;
                        }
                        int length = canvas.fullscreenWindowId.length();
                        float dy = event.dy;
                        if (length > 0) {
                            effects = DummyPlayerComponents.pageBySwipe(config, dx, dy, EffectConfig.pageTurn(false), EffectConfig.pageTurn(true));
                            break;
                        }
                        if (!canvas.isSplitLayout()) {
                            effects = EffectConfig.NONE;
                            break;
                        }
                        Object none = EffectConfig.NONE;
                        effects = DummyPlayerComponents.pageBySwipe(config, dx, dy, new EffectConfig(13, 0, 0, 1, 0, 0, 0.0F, 0.0F, 0.0F, 0.0F, ""),
                                new EffectConfig(14, 0, 0, 1, 0, 0, 0.0F, 0.0F, 0.0F, 0.0F, ""));
                        break;
                    }
                case 5:
                    {
                        boolean panMode = config.isPanMode();
                        float dx = event.dx;
                        float dy = event.dy;
                        if (panMode) {
                            if (!config.canPan()) {
                                effects = Collections.singletonList(EffectConfig.hint("当前已适应窗口，无法平移"));
                                break;
                            }
                            effects = Collections.singletonList(EffectConfig.pan(dx, dy));
                            break;
                        }
                        boolean stripForY = DummyPlayerComponents.isStripView(canvas);
                        boolean canPanY = config.canPanY;
                        int mode = config.scaleMode;
                        // A strip in scale mode 2 pans only vertically and one in mode 3 only
                        // horizontally. Each needs the matching canPan flag.
                        if (stripForY && mode == 2 && canPanY) {
                            effects = Collections.singletonList(EffectConfig.pan(0.0F, dy));
                            break;
                        }
                        boolean stripForX = DummyPlayerComponents.isStripView(canvas);
                        boolean canPanX = config.canPanX;
                        if (stripForX && mode == 3 && canPanX) {
                            effects = Collections.singletonList(EffectConfig.pan(dx, 0.0F));
                            break;
                        }
                        if (DummyPlayerComponents.isSingleView(canvas) && mode != 1) {
                            if (!config.canPan()) {
                                effects = Collections.singletonList(EffectConfig.hint("当前已适应窗口，无法平移"));
                                break;
                            }
                            if (!config.isInFitMode()) {
                                // Axes that cannot pan get a zero delta, so the drag moves the
                                // image only along the axes that can pan.
                                effects = Collections.singletonList(EffectConfig.pan(!canPanX ? 0.0F : dx, !canPanY ? 0.0F : dy));
                                break;
                            }
                            // In fit mode the kind 9 effect is applied first, then the pan with
                            // the full, unmasked deltas.
                            EffectConfig fit = EffectConfig.of(9);
                            EffectConfig pan = EffectConfig.pan(dx, dy);
                            ArrayList<EffectConfig> panSteps = new ArrayList<>();
                            panSteps.add(fit);
                            panSteps.add(pan);
                            effects = panSteps;
                            break;
                        }
                        effects = EffectConfig.NONE;
                        break;
                    }
                case 6:
                    // The selection index and count come straight from the event, unlike key 1,
                    // which uses the current selection with a count of 1.
                    effects = DummyPlayerComponents.selectOption(config, selection, event.index, event.count);
                    break;
                default:
                    effects = EffectConfig.NONE;
                    break;
            }
        }
        // A null or empty list skips both the apply loop and the updateGroupSwitcher and auto-hide
        // calls after it.
        if (effects != null && !effects.isEmpty()) {
            for (EffectConfig effect : effects) {
                // Null entries and entries of kind 0 are skipped without ending the loop, so later
                // effects still run.
                if (effect != null) {
                    int kind = effect.kind;
                    if (kind == 0) {
                        continue;
                    }
                    switch (AirPlayStatusCodes.ordinalOf(kind)) {
                        case 1:
                            {
                                int level = effect.level;
                                // Level 0 is treated as level 1.
                                if (level == 0) {
                                    level = 1;
                                }
                                if (player == null) {
                                    continue;
                                }
                                SelectionState options = this.touchController;
                                ViewportConfig state = player.currentCapabilities();
                                CanvasState current = player.mediaSessionHolder.getCanvas();
                                if (current == null) {
                                    current = CanvasState.EMPTY;
                                }
                                if (state == null) {
                                    state = ViewportConfig.DEFAULT;
                                }
                                // The option menu state is rebuilt from the live capabilities and
                                // canvas each time it opens, not carried over.
                                options.panMode = state.isPanMode();
                                options.pageOptions = false;
                                options.singleImage = false;
                                if (current.isGridLayout()) {
                                    options.mode = 2;
                                    options.hasPrevious = current.pageIndex > 0;
                                    // A grid opens with index 1 selected when a next page exists
                                    // and index 0 otherwise.
                                    options.selectedIndex = (options.hasNext = current.hasNextPage()) ? 1 : 0;
                                } else {
                                    options.mode = 1;
                                    options.hasPrevious = false;
                                    options.hasNext = false;
                                    String fullscreenId = current.fullscreenWindowId;
                                    int windowCount = current.windowCount;
                                    // Page options are offered only at level 2, with more than one
                                    // window and one of them shown full screen.
                                    options.pageOptions = level == 2 && windowCount > 1 && fullscreenId.length() > 0;
                                    boolean single;
                                    if (!current.isGridLayout() && !current.isSplitLayout() && fullscreenId.length() == 0 && windowCount <= 1) {
                                        single = true;
                                    } else {
                                        single = false;
                                    }
                                    options.singleImage = single;
                                    if (level == 1) {
                                        int index;
                                        // Initial selection at level 1: index 3 in pan mode with
                                        // more than a single image. Otherwise scale mode 4 gives
                                        // 2, modes 2, 3 and 5 give 1, and all other modes give 0.
                                        if (options.panMode && !single) {
                                            index = 3;
                                        } else {
                                            int mode = state.scaleMode;
                                            index = mode == 4 ? 2 : mode != 2 && mode != 3 && mode != 5 ? 0 : 1;
                                        }
                                        options.selectedIndex = index;
                                    } else {
                                        // Reopening at another level keeps the previous selection,
                                        // clamped into 0 .. optionCount() - 1. An option count of
                                        // 0 clamps it to 0.
                                        options.selectedIndex = Math.max(0, Math.min(options.selectedIndex, options.optionCount() - 1));
                                    }
                                }
                                BitMatrix holder = player.mediaSessionHolder;
                                LoaderParams session = ((CastSessionSlot) holder.sessionRef).current();
                                // The options request and its level reach the session only when it
                                // is primed. The view-side menu state above is updated either way.
                                if (session.primed) {
                                    ImageScaler transform = session.source.transform;
                                    transform.optionsRequested = true;
                                    transform.optionsLevel = level;
                                    holder.commit(session);
                                }
                                updateGroupSwitcher();
                                rescheduleAutoHide();
                                continue;
                            }
                        case 2:
                            resetQualityMenu();
                            continue;
                        case 3:
                            this.touchController.moveSelection(effect.offset);
                            continue;
                        case 4:
                            if (player != null) {
                                player.applyImageTransform(effect.transform);
                            }
                            continue;
                        case 5:
                            if (player != null) {
                                BitMatrix holder = player.mediaSessionHolder;
                                LoaderParams session = ((CastSessionSlot) holder.sessionRef).current();
                                boolean primed = session.primed;
                                ImageRenderer source = session.source;
                                // An unprimed session only recomputes its render transform, and a
                                // missing source does nothing.
                                if (!primed) {
                                    if (source == null) {
                                        int unusedMode = ViewportConfig.DEFAULT.scaleMode;
                                        continue;
                                    }
                                    source.computeRenderTransform();
                                    continue;
                                }
                                holder.prepare(session);
                                CanvasState state = source.currentState();
                                WindowState focused = state.getFocusedWindow();
                                // With one window full screen, only that window's fit mode is
                                // recomputed from its image size and the session size. Center,
                                // zoom factor and scale limits are kept.
                                if (state.fullscreenWindowId.length() > 0 && focused != null) {
                                    int fitMode = BitMatrix.computeFitMode(focused.imageWidth, focused.imageHeight, session.width, session.height);
                                    ZoomState zoom = focused.zoom;
                                    Object unusedZoom = ZoomState.DEFAULT;
                                    float centerX = zoom.centerX;
                                    float centerY = zoom.centerY;
                                    float zoomFactor = zoom.zoomFactor;
                                    float minScale = zoom.minScale;
                                    float maxScale = zoom.maxScale;
                                    holder.applyTo(session, state.withUpdatedWindow(new ZoomState(fitMode, zoomFactor, centerX, centerY, minScale, maxScale)), session.positionUs, null);
                                    continue;
                                }
                                // Without a full-screen window, the whole canvas cycles to the
                                // next scale mode.
                                source.transform.cycleScaleMode();
                                source.applyViewport(true);
                                holder.commit(session);
                            }
                            continue;
                        case 6:
                            if (player != null) {
                                player.applyImageTransform(4);
                                if (player.currentCapabilities().isPanMode()) {
                                    showMessage("已进入平移模式，方向键仅移动图片");
                                }
                            }
                            continue;
                        case 7:
                            if (player != null) {
                                BitMatrix holder = player.mediaSessionHolder;
                                LoaderParams session = ((CastSessionSlot) holder.sessionRef).current();
                                boolean primed = session.primed;
                                ImageRenderer source = session.source;
                                if (!primed) {
                                    if (source == null) {
                                        int unusedMode = ViewportConfig.DEFAULT.scaleMode;
                                        continue;
                                    }
                                    source.computeRenderTransform();
                                    continue;
                                }
                                holder.prepare(session);
                                CanvasState state = source.currentState();
                                WindowState focused = state.getFocusedWindow();
                                if (state.fullscreenWindowId.length() > 0 && focused != null) {
                                    ZoomState zoom = focused.zoom;
                                    // This toggles the full-screen window between fit mode 1 and
                                    // the computed fit mode. Any non-1 mode goes to 1, and mode 1
                                    // is recomputed.
                                    int fitMode = zoom.fitMode == 1 ? BitMatrix.computeFitMode(focused.imageWidth, focused.imageHeight, session.width, session.height) : 1;
                                    Object unusedZoom = ZoomState.DEFAULT;
                                    float centerX = zoom.centerX;
                                    float centerY = zoom.centerY;
                                    float zoomFactor = zoom.zoomFactor;
                                    float minScale = zoom.minScale;
                                    float maxScale = zoom.maxScale;
                                    holder.applyTo(session, state.withUpdatedWindow(new ZoomState(fitMode, zoomFactor, centerX, centerY, minScale, maxScale)), session.positionUs, null);
                                    continue;
                                }
                                ImageScaler transform = source.transform;
                                // The same toggle for the whole canvas: mode 1 cycles onward and
                                // any other mode is forced to 1.
                                if (transform.scaleMode == 1) {
                                    transform.cycleScaleMode();
                                } else {
                                    transform.setScaleMode(1);
                                }
                                source.applyViewport(true);
                                transform.toSnapshot();
                                holder.commit(session);
                            }
                            continue;
                        case 8:
                            if (player != null) {
                                BitMatrix holder = player.mediaSessionHolder;
                                LoaderParams session = ((CastSessionSlot) holder.sessionRef).current();
                                if (!session.primed) {
                                    continue;
                                }
                                holder.prepare(session);
                                ImageRenderer source = session.source;
                                ImageSlot slot = source.findCurrentSlot();
                                if (slot == null) {
                                    ImageScaler transform = source.transform;
                                    // Only a fit scale mode is recorded in lastScaleMode.
                                    // Otherwise lastScaleMode keeps whatever value it held before.
                                    if (ImageScaler.isFitMode(transform.scaleMode)) {
                                        transform.lastScaleMode = transform.scaleMode;
                                    }
                                    // transformMode becomes 2 when the scaled image exceeds the
                                    // view bounds and 1 when it does not.
                                    transform.transformMode = ViewportConfig.isOutOfBounds(transform.scaledWidth(), transform.scaledHeight(), transform.viewWidth, transform.viewHeight) ? 2 : 1;
                                    source.applyViewport(true);
                                } else {
                                    ImageScaler gesture = slot.gesture;
                                    if (ImageScaler.isFitMode(gesture.scaleMode)) {
                                        gesture.lastScaleMode = gesture.scaleMode;
                                    }
                                    gesture.transformMode = ViewportConfig.isOutOfBounds(gesture.scaledWidth(), gesture.scaledHeight(), gesture.viewWidth, gesture.viewHeight) ? 2 : 1;
                                    // When a current slot exists, its own gesture transform is
                                    // changed instead of the renderer's shared transform.
                                    source.applySlotTransform(slot, true);
                                }
                                holder.commit(session);
                            }
                            continue;
                        case 9:
                            if (player != null) {
                                BitMatrix holder = player.mediaSessionHolder;
                                LoaderParams session = ((CastSessionSlot) holder.sessionRef).current();
                                boolean primed = session.primed;
                                ImageRenderer source = session.source;
                                if (!primed) {
                                    if (source == null) {
                                        int unusedOrientation = ViewportConfig.DEFAULT.orientation;
                                        continue;
                                    }
                                    source.computeRenderTransform();
                                    continue;
                                }
                                holder.prepare(session);
                                ImageSlot slot = source.findCurrentSlot();
                                if (slot == null) {
                                    source.transform.restoreScaleMode();
                                    source.applyViewport(true);
                                } else {
                                    slot.gesture.restoreScaleMode();
                                    source.applySlotTransform(slot, true);
                                }
                                holder.commit(session);
                            }
                            continue;
                        case 10:
                            applyZoomPan(effect.dx, effect.dy);
                            continue;
                        case 11:
                            {
                                int direction = effect.direction;
                                if (player != null && direction != 0) {
                                    ViewportConfig capabilities;
                                    if (player == null) {
                                        capabilities = ViewportConfig.DEFAULT;
                                    } else {
                                        capabilities = player.currentCapabilities();
                                    }
                                    if (!capabilities.canPanX && !capabilities.canPanY) {
                                        handlePlaybackEvent(OverlayMessage.of("message",
                                                "当前已适应窗口，无法平移"),
                                                true);
                                        continue;
                                    }
                                    // Each step moves 64 dp converted to pixels. Direction 1 gives
                                    // (+d, 0), 2 gives (-d, 0), 3 gives (0, +d) and 4 gives (0,
                                    // -d). Any other direction gives (0, 0).
                                    float dx = dpToPx(64);
                                    float dy;
                                    if (direction != 1) {
                                        if (direction != 2) {
                                            if (direction != 3) {
                                                if (direction != 4) {
                                                    dy = 0.0F;
                                                } else {
                                                    dx = -dx;
                                                    dy = dx;
                                                }
                                            } else {
                                                dy = dx;
                                            }
                                            dx = 0.0F;
                                        } else {
                                            dx = -dx;
                                            dy = 0.0F;
                                        }
                                    } else {
                                        dy = 0.0F;
                                    }
                                    applyZoomPan(dx, dy);
                                }
                                continue;
                            }
                        case 12:
                            goNextPage(effect.steps);
                            continue;
                        case 13:
                            goPreviousPage(effect.steps);
                            continue;
                        case 14:
                            goPreviousGroup();
                            continue;
                        case 15:
                            {
                                // The end-of-groups message is shown when the canvas has no next
                                // page. With no player the canvas is empty and counts as having
                                // none.
                                if (!(player == null ? CanvasState.EMPTY : player.mediaSessionHolder.getCanvas()).hasNextPage()) {
                                    showMessage("已经到最后一组");
                                    continue;
                                }
                                PlaybackControl control = controlListener;
                                if (control != null) {
                                    PlaybackCallbacks callbacks = (PlaybackCallbacks) control;
                                    DlnaSession activeSession;
                                    // The lock on playerHost covers only reading activeSession.
                                    // The later checks use the local copy.
                                    synchronized (callbacks.playerHost) {
                                        activeSession = callbacks.playerHost.activeSession;
                                    }
                                    if (activeSession != null) {
                                        PlayerHandle handle = activeSession.currentRuntime();
                                        // When the runtime reports availability for 1, the step
                                        // ends without a message. Every other outcome shows the
                                        // not-available message.
                                        if (handle != null && handle.isAvailable(1)) {
                                            continue;
                                        }
                                    }
                                }
                                showMessage("下一组暂不可用");
                                continue;
                            }
                        case 16:
                            if (player != null) {
                                PlaybackSession session = player;
                                int offset = effect.offset;
                                BitMatrix holder = session.mediaSessionHolder;
                                if (offset == 0) {
                                    continue;
                                }
                                CastSessionSlot slot = (CastSessionSlot) holder.sessionRef;
                                LoaderParams params = slot.current();
                                if (!params.primed) {
                                    continue;
                                }
                                CanvasState state = params.source.currentState();
                                ArrayList<WindowState> playable = new ArrayList<>();
                                if (state != null) {
                                    for (WindowState window : state.windows) {
                                        // A window counts only if it has a window id and an image
                                        // id and its readyState is not "empty".
                                        if (window != null && window.windowId.length() > 0 && window.imageId.length() > 0
                                                && !"empty".equals(window.readyState)) {
                                            playable.add(window);
                                        }
                                    }
                                }
                                if (playable.isEmpty()) {
                                    continue;
                                }
                                int index = 0;
                                while (true) {
                                    // If the focused window is not among the playable ones, the
                                    // move starts from index 0.
                                    if (index >= playable.size()) {
                                        index = 0;
                                        break;
                                    }
                                    if (playable.get(index).windowId.equals(state.focusedWindowId)) {
                                        break;
                                    }
                                    index++;
                                }
                                // The target is clamped to the playable list, not wrapped. With 4
                                // windows, focus at 1 and offset +3, it stops at index 3.
                                int target = Math.max(0, Math.min(playable.size() - 1, index + offset));
                                // The window is selected only if the session read above is still
                                // current, so a session replaced meanwhile is left alone.
                                if (slot.isCurrent(params)) {
                                    holder.selectWindow(playable.get(target).windowId);
                                }
                            }
                            continue;
                        case 17:
                            if (player != null) {
                                player.applyFullscreen(true);
                            }
                            continue;
                        case 18:
                            if (player != null) {
                                player.applyFullscreen(false);
                            }
                            continue;
                        case 19:
                            {
                                int forward;
                                if (effect.direction == 2) {
                                    forward = 1;
                                } else {
                                    forward = 0;
                                }
                                if (player == null) {
                                    continue;
                                }
                                int mode = player.currentCapabilities().scaleMode;
                                // Only scale modes 1, 2 and 3 are kept for re-applying after the
                                // switch. Others become 0, meaning none.
                                if (mode != 1 && mode != 2 && mode != 3) {
                                    mode = 0;
                                }
                                CanvasState state = player.mediaSessionHolder.getCanvas();
                                // The current window is the full-screen one if set, otherwise the
                                // focused one.
                                String currentId = state.fullscreenWindowId.length() > 0 ? state.fullscreenWindowId : state.focusedWindowId;
                                WindowState target = null;
                                int currentIndex = -1;
                                int position = 0;
                                for (WindowState window : state.windows) {
                                    if (!isPlayableWindow(window)) {
                                        continue;
                                    }
                                    if (window.windowId.equals(currentId)) {
                                        currentIndex = position;
                                    } else if (currentIndex >= 0 && forward != 0 && target == null) {
                                        target = window;
                                    }
                                    position++;
                                }
                                // A current window that is not playable, or not found, ends the
                                // step silently.
                                if (currentIndex < 0) {
                                    continue;
                                }
                                // Backward search walks the playable windows again to find the one
                                // at position currentIndex - 1.
                                if (forward == 0 && currentIndex > 0) {
                                    int previous = 0;
                                    for (WindowState window : state.windows) {
                                        if (!isPlayableWindow(window)) {
                                            continue;
                                        }
                                        if (previous == currentIndex - 1) {
                                            target = window;
                                            break;
                                        }
                                        previous++;
                                    }
                                }
                                // No neighbour means the current window is first or last, and only
                                // the matching message is shown.
                                if (target == null) {
                                    handlePlaybackEvent(OverlayMessage.of("message",
                                            forward != 0 ? "已经到了最后一页"
                                            : "已经到了第一页"), true);
                                    continue;
                                }
                                PlaybackSession session = player;
                                String targetId = target.windowId;
                                session.mediaSessionHolder.selectWindow(targetId);
                                // The new window is selected before going full screen, and the
                                // kept scale mode is re-applied after.
                                player.applyFullscreen(true);
                                if (mode != 0) {
                                    player.applyImageTransform(mode);
                                }
                                continue;
                            }
                        case 20:
                            {
                                dispatchTouch(effect.x, effect.y);
                                continue;
                            }
                        case 21:
                            // Full screen is entered only when dispatchTouch reports that it
                            // handled the touch.
                            if (dispatchTouch(effect.x, effect.y) && player != null) {
                                player.applyFullscreen(true);
                            }
                            continue;
                        case 22:
                            hideControls();
                            continue;
                        case 23:
                            showMessage(effect.message);
                            continue;
                        default:
                            continue;
                    }
                }
            }
            // These run once after the whole list, not once per effect. The auto-hide timer is
            // rescheduled only while media is present.
            updateGroupSwitcher();
            if (hasMedia()) {
                rescheduleAutoHide();
            } else {
                cancelAutoHideIfIdle();
            }
        }
    }
}
