/*
 * Fills many player interfaces with one final object whose methods do nothing, return fixed empty
 * or error results, throw, or hand GL setup to Platform. It also provides static helpers that turn
 * key presses, swipes and menu picks into short lists of EffectConfig commands. The helpers read
 * only their ViewportConfig or SelectionState arguments and share no state with the instance. The
 * only shared mutable state touched is Platform's offset and initialized flag, which load sets
 * once under two locks.
 */
package app.playback;

import android.graphics.PointF;
import android.media.MediaDrmException;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Looper;

import app.capability.CanvasState;
import app.capability.ViewportConfig;
import chunk.ChunkIterator;
import crypto.CryptoSettings;
import drm.DrmEventCallback;
import drm.FailedSession;
import drm.KeyRequest;
import drm.MediaDrmAdapter;
import drm.ProtectedSession;
import drm.ProvisionRequest;
import drm.SessionEvents;
import drm.SessionHandle;
import drm.SessionProvider;
import endpoint.EndpointLookup;
import endpoint.EndpointProbe;
import endpoint.EndpointRequest;
import endpoint.EndpointResolver;
import endpoint.EndpointResult;
import endpoint.EndpointStatus;
import app.cast.dispatch.BackoffState;
import playlist.MasterList;
import playlist.MediaList;
import playlist.PlaylistResponseParser;
import pointer.PointMapper;
import source.BufferedLoader;
import source.CombinedLoader;
import support.Conversions;
import support.Platform;
import app.castplayer.TextureInfo;
import app.player.ui.EffectConfig;
import app.player.ui.SelectionState;
import loader.LoadCallback;
import loader.Loadable;
import loader.Loader;
import loader.Parser;
import loader.SpecLoader;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.analytics.PlayerId;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.source.CompositeSequenceableLoaderFactory;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParserFactory;
import com.google.android.exoplayer2.util.GlObjectsProvider;
import com.google.android.exoplayer2.util.GlUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Shared no-op and unsupported implementations of several player interfaces, plus static
 * helpers that turn navigation input into effect commands.
 */
public final class DummyPlayerComponents implements
        CompositeSequenceableLoaderFactory,
        PointMapper,
        EndpointProbe,
        EndpointResolver,
        EndpointLookup,
        Parser,
        HlsPlaylistParserFactory,
        LoadCallback,
        GlObjectsProvider,
        Loadable,
        SessionProvider,
        MediaDrmAdapter,
        ChunkIterator {
    /**
     * Kind chosen by the caller at construction; final, so it stays fixed for the instance's life.
     */
    public final int type;

    public DummyPlayerComponents(int type) {
        this.type = type;
    }

    /**
     * True for a single view, a single window with items, or any non-empty fullscreen window id; a
     * null state is read as CanvasState.EMPTY.
     */
    public static boolean isStripView(CanvasState windowInfo) {
        windowInfo = windowInfo != null ? windowInfo : CanvasState.EMPTY;
        return isSingleView(windowInfo)
                || windowInfo.isSingleWindowWithItems()
                || windowInfo.fullscreenWindowId.length() > 0;
    }

    /**
     * Maps modes 3, 4 and 5 to 1, 2 and 3; every other value, negatives included, falls through to
     * 4.
     */
    public static int directionOf(int renderSurfaceMode) {
        if (renderSurfaceMode == 3) return 1;
        if (renderSurfaceMode == 4) return 2;
        if (renderSurfaceMode == 5) return 3;
        return 4;
    }

    /**
     * Accepts exactly the codes 3 to 6, the same action values that pageByKey branches on.
     */
    public static boolean isDirectionKey(int cornerPosition) {
        return cornerPosition == 3
                || cornerPosition == 4
                || cornerPosition == 5
                || cornerPosition == 6;
    }

    /**
     * All four conditions must hold: not multi-window, no single window with items, no fullscreen
     * id and at most one window; null is read as CanvasState.EMPTY.
     */
    public static boolean isSingleView(CanvasState windowInfo) {
        windowInfo = windowInfo != null ? windowInfo : CanvasState.EMPTY;
        return !windowInfo.isMultiWindow()
                && !windowInfo.isSingleWindowWithItems()
                && windowInfo.fullscreenWindowId.length() == 0
                && windowInfo.windowCount <= 1;
    }

    private void doNothing() {
    }

    private void doNothingElse() {
    }

    /**
     * Orientation 2 scrolls on actions 5 and 6 and orientation 3 on 3 and 4, each by half the
     * viewport along its axis, unless the bound check holds, in which case the matching command is
     * sent through copyWithDefaults; the other pair sends the plain commands. Orientations 4 and 5
     * give EMPTY.
     */
    public static List<EffectConfig> pageByKey(ViewportConfig state, int action,
                                                EffectConfig flashCommand,
                                               EffectConfig flashClearCommand) {
        final int orientation = state.orientation;
        if (orientation == 2) {
            // With no image height the scroll actions produce no command at all, rather than a
            // half-page offset.
            if (state.imageHeight <= 0 && (action == 5 || action == 6)) {
                return EffectConfig.EMPTY;
            }
            if (action == 3) {
                return Collections.singletonList(flashCommand);
            }
            if (action == 4) {
                return Collections.singletonList(flashClearCommand);
            }
            // Example: viewportHeight 1080 gives an offset of 540 for action 5 and -540 for action
            // 6; an odd height of 1081 keeps 540.5 because the product is float.
            final int m = state.viewportHeight;
            if (action == 5) {
                return state.isWithinTopBound()
                        ? Collections.singletonList(flashCommand.copyWithDefaults())
                        : Collections.singletonList(EffectConfig.ofScale(0, m * 0.5f));
            }
            if (action == 6) {
                return state.isWithinRightBound()
                        ? Collections.singletonList(flashClearCommand.copyWithDefaults())
                        : Collections.singletonList(EffectConfig.ofScale(0f, -(m * 0.5f)));
            }
        }
        if (orientation == 3) {
            if (state.imageWidth <= 0 && (action == 3 || action == 4)) {
                return EffectConfig.EMPTY;
            }
            if (action == 5) {
                return Collections.singletonList(flashCommand);
            }
            if (action == 6) {
                return Collections.singletonList(flashClearCommand);
            }
            // Same scheme on the x axis: viewportWidth 1920 gives 960 for action 3 and -960 for
            // action 4.
            final int m = state.viewportWidth;
            if (action == 3) {
                return state.isWithinLeftBound()
                        ? Collections.singletonList(flashCommand.copyWithDefaults())
                        : Collections.singletonList(EffectConfig.ofScale((m * 0.5f), 0f));
            }
            if (action == 4) {
                return state.isWithinBottomBound()
                        ? Collections.singletonList(flashClearCommand.copyWithDefaults())
                        : Collections.singletonList(EffectConfig.ofScale(-(m * 0.5f), 0f));
            }
        }
        if (orientation == 5 || orientation == 4) {
            return EffectConfig.EMPTY;
        }
        // Reached for any orientation outside 2 to 5, and for actions outside 3 to 6 under
        // orientation 2 or 3; action 0, for instance, ends here with flashClearCommand.
        if (action == 3 || action == 5) {
            return Collections.singletonList(flashCommand);
        }
        return Collections.singletonList(flashClearCommand);
    }

    /**
     * The dominant axis decides, and a tie counts as horizontal, so a swipe of (30, -30) is
     * horizontal and its negative width picks flashClearCommand.
     */
    public static List<EffectConfig> pageBySwipe(ViewportConfig saved, float width, float height,
                                          EffectConfig flashCommand, EffectConfig flashClearCommand) {
        final boolean horizontal = Math.abs(width) >= Math.abs(height);
        final int orientation = saved.orientation;
        if (orientation == 2) {
            if (horizontal) {
                return width < 0f
                        ? Collections.singletonList(flashClearCommand)
                        : Collections.singletonList(flashCommand);
            }
            final int m = saved.viewportHeight;
            // A swipe of (5, -200) with viewportHeight 1080 scrolls by -540 unless
            // isWithinRightBound holds, which sends flashClearCommand through copyWithDefaults
            // instead.
            if (height < 0f) {
                return saved.isWithinRightBound()
                        ? Collections.singletonList(flashClearCommand.copyWithDefaults())
                        : Collections.singletonList(EffectConfig.ofScale(0f, -(m * 0.5f)));
            }
            return saved.isWithinTopBound()
                    ? Collections.singletonList(flashCommand.copyWithDefaults())
                    : Collections.singletonList(EffectConfig.ofScale(0f, m * 0.5f));
        }
        if (orientation == 3) {
            if (!horizontal) {
                return height < 0f
                        ? Collections.singletonList(flashClearCommand)
                        : Collections.singletonList(flashCommand);
            }
            final int m = saved.viewportWidth;
            // Negative width pairs with isWithinBottomBound and positive width with
            // isWithinLeftBound, mirroring orientation 2 on the other axis.
            if (width < 0f) {
                return saved.isWithinBottomBound()
                        ? Collections.singletonList(flashClearCommand.copyWithDefaults())
                        : Collections.singletonList(EffectConfig.ofScale(-(m * 0.5f), 0f));
            }
            return saved.isWithinLeftBound()
                    ? Collections.singletonList(flashCommand.copyWithDefaults())
                    : Collections.singletonList(EffectConfig.ofScale((m * 0.5f), 0f));
        }
        if (orientation == 5 || orientation == 4) {
            return EffectConfig.EMPTY;
        }
        // With any other orientation both axes page directly: negative movement gives
        // flashClearCommand, positive or zero gives flashCommand.
        if (horizontal) {
            return width < 0f
                    ? Collections.singletonList(flashClearCommand)
                    : Collections.singletonList(flashCommand);
        }
        return height < 0f
                ? Collections.singletonList(flashClearCommand)
                : Collections.singletonList(flashCommand);
    }

    /**
     * A null selection yields EMPTY. An action that isSelectable rejects yields a single label
     * whose text depends only on whether action is 0. Otherwise iconFor picks the commands, and
     * each non-empty result gets a closing type-3 command, except for the pan icon on page 2
     * outside fill mode. An icon with no branch, such as 1, returns an empty list with no closing
     * command.
     */
    public static List<EffectConfig> selectOption(ViewportConfig saved, SelectionState selection,
                                                      int action, int pageIndex) {
        if (selection == null) {
            return EffectConfig.EMPTY;
        }
        if (!selection.isSelectable(action)) {
            final String text = action == 0 ? "已经是第一组" : "已经是最后一组";
            return Collections.singletonList(EffectConfig.ofLabel(text));
        }

        final int index = selection.iconFor(action);
        final ArrayList<EffectConfig> playAction = new ArrayList<>();
        if (index == 7) {
            playAction.add(EffectConfig.ofType(15));
        } else if (index == 8) {
            playAction.add(EffectConfig.ofType(16));
        } else if (index == 6) {
            playAction.add(EffectConfig.ofType(19));
        } else if (index == 2) {
            // Icon 2 is the only one built through the full constructor: type 5 with its third
            // field set to 1 and an empty label.
            playAction.add(new EffectConfig(5, 0, 1, 0, 0, 0,
                    0f, 0f, 0f, 0f, ""));
        } else if (index == 3) {
            playAction.add(EffectConfig.ofType(6));
        } else if (index == 4) {
            playAction.add(EffectConfig.ofType(7));
        } else if (index == 5) {
            // Icon 5 toggles pan: fill mode leaves it with type 10, an image that fits the window
            // gets only a label, and an image scaled past the bounds enters it with type 9; every
            // case adds a label.
            if (saved.isFillMode()) {
                playAction.add(EffectConfig.ofType(10));
                playAction.add(EffectConfig.ofLabel("已退出平移模式，已回到正常模式"));
            } else if (!saved.isScaledOutOfBounds()) {
                playAction.add(EffectConfig.ofLabel("当前已适应窗口，无法平移"));
            } else {
                playAction.add(EffectConfig.ofType(9));
                playAction.add(EffectConfig.ofLabel("已进入平移模式，方向键仅移动图片"));
            }
        }
        // Example: pageIndex 2 and icon 5 outside fill mode returns [label] or [type 9, label]
        // with no type 3; in fill mode the list is [type 10, label, type 3].
        if (pageIndex == 2 && index == 5 && !saved.isFillMode()) {
            return playAction;
        }
        if (!playAction.isEmpty()) {
            playAction.add(EffectConfig.ofType(3));
        }
        return playAction;
    }

    @Override
    public void acquire() {
    }

    /**
     * Builds a fresh parser over MasterList.EMPTY with no previous media list, while e takes both
     * from its caller.
     */
    @Override
    public Parser B() {
        return new PlaylistResponseParser(MasterList.EMPTY, null);
    }

    @Override
    public void releaseSession(byte[] sessionId) {
    }

    @Override
    public void onLoadCanceled(Loadable task, long elapsedMs, long durationMs, boolean released) {
    }

    @Override
    public void setEventCallback(DrmEventCallback callback) {
    }

    @Override
    public void cancelLoad() {
    }

    @Override
    public void reset() {
    }

    /**
     * Formats without DRM init data get null; a format that carries it gets a FailedSession that
     * wraps UnsupportedDrmException with code 6001.
     */
    @Override
    public ProtectedSession acquireSession(SessionEvents events, Format format) {
        if (format.drmInitData == null) {
            return null;
        }
        return new FailedSession(new DrmSession.DrmSessionException(new UnsupportedDrmException(), 6001));
    }

    @Override
    public void onLoadCompleted(Loadable task, long elapsedMs, long durationMs) {
    }

    /**
     * Only the first line of the stream reaches Conversions.parseDateTime; anything after it is
     * ignored.
     */
    @Override
    public Object parse(Uri uri, SpecLoader stream) throws IOException {
        return Conversions.parseDateTime(new BufferedReader(new InputStreamReader(stream)).readLine());
    }

    @Override
    public CryptoSettings createCryptoSettings(byte[] sessionId) {
        throw new IllegalStateException();
    }

    /**
     * Scales normalised coordinates to pixels, e.g. (0.25, 0.5) in a 1920 by 1080 area gives (480,
     * 540); a zero or negative width or height returns null. The id and times are not read.
     */
    @Override
    public PointF mapPoint(String id, long startTime, long endTime, float x, float y, int width, int height) {
        if (width > 0 && height > 0) {
            return new PointF(x * width, y * height);
        }
        return null;
    }

    @Override
    public void releaseTexture(TextureInfo texture) {
    }

    /**
     * lookup, resolve and probe all return the same endpointUnavailable error result instead of
     * throwing.
     */
    @Override
    public EndpointResult lookup(EndpointRequest request) {
        return EndpointResult.error("endpointUnavailable");
    }

    @Override
    public boolean needsSecureDecoding(String mimeType, byte[] sessionId) {
        throw new IllegalStateException();
    }

    /**
     * This is the only way a session id could come from this class, so the key and provisioning
     * methods that take one throw IllegalStateException.
     */
    @Override
    public byte[] openSession() throws MediaDrmException {
        throw new MediaDrmException("Attempting to open a session using a dummy ExoMediaDrm.");
    }

    @Override
    public byte[] applyKeyResponse(byte[] sessionId, byte[] response) {
        throw new IllegalStateException();
    }

    @Override
    public EGLSurface S(EGLDisplay eglDisplay, Object surface, int colorTransfer) throws GlUtil.GlException {
        return Platform.createWindowSurface(eglDisplay, surface, colorTransfer);
    }

    @Override
    public EndpointStatus status() {
        return EndpointStatus.DEFAULT;
    }

    @Override
    public void load() throws IOException {
        // One-time initialisation of the shared offset, guarded by the loader and value locks.
        synchronized (Platform.loaderLock) {
            // Holding loaderLock for the whole method lets only one thread reach loadOffsetMs, and
            // the flag check makes every later call return early.
            synchronized (Platform.valueLock) {
                if (Platform.initialized) {
                    return;
                }
            }
            // The load runs outside valueLock, so that lock is held only for the short read and
            // write; if loadOffsetMs throws IOException, initialized stays false and a later call
            // tries again.
            long offsetMs = Platform.loadOffsetMs();
            synchronized (Platform.valueLock) {
                // Offset and flag are written in one valueLock block, so code that reads both
                // under that lock never sees the flag set without the offset.
                Platform.offsetMs = offsetMs;
                Platform.initialized = true;
            }
        }
    }

    @Override
    public EndpointResult resolve(long timestamp, String key) {
        return EndpointResult.error("endpointUnavailable");
    }

    @Override
    public Parser e(MasterList masterList, MediaList previous) {
        return new PlaylistResponseParser(masterList, previous);
    }

    /**
     * Maps the centre point (0.5, 0.5) and checks it lies within the area after rejecting NaN and
     * infinite coordinates. With this class's mapPoint a 1920 by 1080 area maps to (960, 540), so
     * the result is true when both dimensions are positive and false otherwise.
     */
    @Override
    public boolean isInside(String id, long startTime, long endTime, int width, int height) {
        PointF point = mapPoint(id, startTime, endTime, 0.5F, 0.5F, width, height);
        if (point != null && !Float.isNaN(point.x) && !Float.isNaN(point.y)
                && !Float.isInfinite(point.x) && !Float.isInfinite(point.y)) {
            float x = point.x;
            if (x >= 0.0F && x <= width) {
                float y = point.y;
                if (y >= 0.0F && y <= height) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public ProvisionRequest provisionRequest() {
        throw new IllegalStateException();
    }

    /**
     * Together with next returning false, the iterator is empty: both chunk time getters throw
     * NoSuchElementException.
     */
    @Override
    public long getChunkStartTimeUs() {
        throw new NoSuchElementException();
    }

    @Override
    public void applyProvisionResponse(byte[] response) {
        throw new IllegalStateException();
    }

    @Override
    public EGLSurface j(EGLContext eglContext, EGLDisplay eglDisplay, int[] configAttributes) throws GlUtil.GlException {
        return Platform.createPlaceholderSurface(eglContext, eglDisplay, configAttributes);
    }

    /**
     * Passing EGL_NO_CONTEXT as the share context means the new context shares no GL objects with
     * any other context.
     */
    @Override
    public EGLContext k(EGLDisplay eglDisplay, int version, int[] configAttributes) throws GlUtil.GlException {
        return Platform.createContext(EGL14.EGL_NO_CONTEXT, eglDisplay, version, configAttributes);
    }

    @Override
    public KeyRequest keyRequest(byte[] scope, List schemeDatas, int keyType, HashMap optionalParameters) {
        throw new IllegalStateException();
    }

    /**
     * Returns 1 exactly when the format carries DRM init data, the same test that splits
     * acquireSession into null or a failed session.
     */
    @Override
    public int cryptoTypeFor(Format format) {
        return format.drmInitData != null ? 1 : 0;
    }

    @Override
    public void setPlayer(Looper playbackLooper, PlayerId playerId) {
    }

    @Override
    public boolean next() {
        return false;
    }

    /**
     * Wraps the loaders in one CombinedLoader whose first argument is 0; a call with no loaders
     * passes an empty array.
     */
    @Override
    public CombinedLoader p(BufferedLoader... loaders) {
        return new CombinedLoader(0, loaders);
    }

    @Override
    public void prepare() {
    }

    @Override
    public SessionHandle preacquireSession(SessionEvents events, Format format) {
        return SessionHandle.NONE;
    }

    /**
     * Load errors never retry: DONT_RETRY comes back whatever the error type or errorCount.
     */
    @Override
    public BackoffState onLoadError(Loadable task, long elapsedMs, long durationMs, IOException error, int errorCount) {
        return Loader.DONT_RETRY;
    }

    @Override
    public void release() {
        int kind = type;
    }

    /**
     * A GlUtil.GlException while creating the framebuffer propagates before any TextureInfo is
     * built.
     */
    @Override
    public TextureInfo s(int textureId, int width, int height) throws GlUtil.GlException {
        int framebuffer = Platform.createFramebuffer(textureId);
        return new TextureInfo(textureId, framebuffer, width, height);
    }

    @Override
    public void restoreKeys(byte[] sessionId, byte[] keySetId) {
        throw new IllegalStateException();
    }

    @Override
    public Map keyStatus(byte[] sessionId) {
        throw new IllegalStateException();
    }

    @Override
    public int cryptoType() {
        return 1;
    }

    @Override
    public long getChunkEndTimeUs() {
        throw new NoSuchElementException();
    }

    @Override
    public void setPlayerForSession(byte[] sessionId, PlayerId playerId) {
    }

    @Override
    public EndpointResult probe() {
        return EndpointResult.error("endpointUnavailable");
    }
}
