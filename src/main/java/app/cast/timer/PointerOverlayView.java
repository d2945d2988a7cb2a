/*
 * Receives remote pointer messages for one session at a time and draws the pointer over this view,
 * either as two filled circles or as a cursor bitmap placed by its hotspot. handleMessage parses
 * and validates each text message and queues it in pointerQueue, then posts flushTask on the
 * main-thread handler. applyPointer maps each pointer's fractions to view pixels and updates the
 * drawing state, which onDraw reads. All mutable session and pointer state is guarded by
 * stateLock, and every entry point compares the caller's SessionConfig by reference with the
 * current session so that work for a replaced session is dropped. Call openSession first;
 * teardown, run by openSession and createSession, closes the channel and clears the queue and
 * asset caches.
 */
package app.cast.timer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import app.cast.CastLog;
import pointer.PointMapper;
import task.DualArgTask;
import com.pelvilia.receiver.player.rtspnative.PlaybackListener;
import com.jalrobex.labi.cast.receiver.R;

import app.log.LogText;
import com.pelvilia.receiver.player.iosusb.EncryptedPayload;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Overlay view that is also the SessionHost, so it both owns the pointer channel's session
 * lifecycle and renders the result; mapper calls and drawing happen outside stateLock, with the
 * state copied under the lock first.
 */
public final class PointerOverlayView extends View implements SessionHost {
    /**
     * Shared logger for pointer events; the static helpers and instance methods all write through
     * it under the "pointer" tag.
     */
    public static final CastLog LOG = new CastLog(false);
    /**
     * Upper bound on cached cursor assets; also used as the initial capacity of cacheLru.
     */
    private static final int DEFAULT_MEMORY_KEY_COUNT = 16;
    /**
     * Byte budget for cached cursor bitmaps, as summed from each DecodedImage.byteCount in
     * cacheBytes.
     */
    private static final int IMAGE_MEMORY_BUDGET_BYTES = 1024 * 1024;
    public final Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final float outerRadius;
    public final float innerRadius;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards session, channel, state, reason, sequence and revision counters, the queue and the
     * asset fields; snapshot and resetCaches assume their caller already holds it.
     */
    public final Object stateLock = new Object();
    /**
     * The three hooks are volatile so their setters can run on any thread; methods copy them into
     * locals before calling, and a null passed to a setter restores the default.
     */
    public volatile PointMapper mapper = PointMapper.FACTORY;
    public volatile TimingProvider mediaClock = TimingProvider.DEFAULTS2;
    public volatile PlaybackListener sampleSink = PlaybackListener.DEFAULT;
    /**
     * Current session, compared by reference (==) rather than by id, so a new SessionConfig with
     * the same id still counts as a different session.
     */
    public SessionConfig session;
    public WebSocketCodec channel;
    public String state = "IDLE";
    public String reason = "";
    public boolean pointerActive;
    /**
     * Highest pointer seq applied; isCurrentPointer accepts only a strictly larger seq.
     */
    public long lastSeq;
    /**
     * Lowest content revision still accepted; raised by newer pointers and bumped by one in
     * restart.
     */
    public long lastContentRevision;
    public float pointerX;
    public float pointerY;
    public final NetworkInfoCollector pointerQueue = new NetworkInfoCollector();
    public SessionConfig pendingSession;
    /**
     * True while a flushTask post is outstanding, so handleMessage posts at most one per batch;
     * teardown clears it.
     */
    public boolean flushScheduled;
    public int reconnectAttempts;
    public DecodedImage cursorAsset;
    public String boundAssetId = "";
    public String cursorAssetId = "";
    public long lastAssetContentRevision = -1L;
    public long lastAssetTransformRevision = -1L;
    public long lastMappedContentRevision = -1L;
    public long lastMappedTransformRevision = -1L;
    public float cursorScaleX;
    public float cursorScaleY;
    /**
     * Access-ordered LinkedHashMap: each get or put moves the entry to the tail, so iteration
     * starts at the least recently used asset.
     */
    public final LinkedHashMap cacheLru = new LinkedHashMap(DEFAULT_MEMORY_KEY_COUNT, 0.75f, true);
    public final LinkedHashMap pendingCache = new LinkedHashMap();
    /**
     * Single worker with a queue of four; with AbortPolicy a fifth pending submission throws
     * RejectedExecutionException instead of blocking.
     */
    public final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue(4), new ThreadPoolExecutor.AbortPolicy());
    public int cacheBytes;
    /**
     * System.nanoTime deadline for the click ring drawn around the pointer.
     */
    public long holdUntilNanos;
    public boolean activationPending;
    /**
     * Set once the pointer is first drawn in a session, so first_pointer_applied is logged only
     * once per openSession.
     */
    public boolean shownOnce;
    /**
     * Limits the first_pointer_not_visible log to one per session.
     */
    public boolean notVisibleReported;
    public String mode = "LASER";
    public final DispatchTask flushTask = new DispatchTask(1, this);

    public PointerOverlayView(android.content.Context context) {
        super(context);
        // Makes sure onDraw is invoked for this plain View; the overlay takes neither focus nor
        // clicks.
        setWillNotDraw(false);
        setFocusable(false);
        setClickable(false);

        outerPaint.setColor(getResources().getColor(R.color.pointer_outer));
        innerPaint.setColor(getResources().getColor(R.color.pointer_inner));
        strokePaint.setColor(0xAAFFFFFF);
        strokePaint.setStyle(Paint.Style.STROKE);
        // Stroke is 2 dp but never thinner than 1 px, e.g. density 1.5 gives 3 px and density 0.25
        // gives 1 px.
        strokePaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density * 2f));
        outerRadius = getResources().getDimension(R.dimen.pointer_outer_radius);
        innerRadius = getResources().getDimension(R.dimen.pointer_inner_radius);
    }

    /**
     * Schedules a DualArgTask after a backoff delay, but only when config is still the current
     * session and no channel is open, so stale or duplicate calls do nothing.
     */
    public static void scheduleReconnect(PointerOverlayView view, SessionConfig config) {
        long delayMs;
        synchronized (view.stateLock) {
            if (view.session != config || view.channel != null) {
                return;
            }
            // The attempt counter is capped at 8, so it cannot grow without bound across many
            // failures.
            view.reconnectAttempts = Math.min(8, view.reconnectAttempts + 1);
            // Exponential backoff: 100 ms doubled per attempt, capped at 2 s.
            delayMs = Math.min(2000L, 100L << Math.min(4, view.reconnectAttempts - 1));
            view.state = "RECONNECTING";
        }
        // The post happens outside stateLock; the delayed task receives the same config so it can
        // be checked against the session again when it runs.
        view.mainHandler.postDelayed(new DualArgTask(view, config, 3), delayMs);
    }

    /**
     * Inserts or replaces an asset by key and keeps cacheBytes equal to the sum of cached
     * byteCounts, then evicts from the head of the access-ordered map until both limits hold.
     */
    public static void putCursorAsset(PointerOverlayView view, DecodedImage image) {
        LinkedHashMap cache = view.cacheLru;
        DecodedImage previous = (DecodedImage) cache.put(image.key, image);
        // Replacing an existing key must first subtract the old image's size, or cacheBytes would
        // count it twice.
        if (previous != null) {
            view.cacheBytes -= previous.byteCount;
        }
        view.cacheBytes += image.byteCount;
        Iterator iterator = cache.entrySet().iterator();
        // Evict least recently used assets, never the one currently drawn.
        while ((cache.size() > DEFAULT_MEMORY_KEY_COUNT || view.cacheBytes > IMAGE_MEMORY_BUDGET_BYTES)
                && iterator.hasNext()) {
            // If the only entries left over budget are the drawn asset, the iterator runs out and
            // the loop ends with the cache still over the limit.
            DecodedImage value = (DecodedImage) ((Map.Entry) iterator.next()).getValue();
            if (view.cursorAsset == value) {
                continue;
            }
            iterator.remove();
            view.cacheBytes -= value.byteCount;
        }
    }

    /**
     * Entry point for text messages from the pointer channel; it parses outside the lock and then
     * queues under stateLock, so a parse failure never touches shared state.
     */
    public static void handleMessage(PointerOverlayView view, SessionConfig config, String message) {
        CueStyle pointer = parsePointer(message);
        if (pointer == null) {
            return;
        }
        boolean flushNow;
        boolean scheduleFlush = true;
        synchronized (view.stateLock) {
            // Messages arriving from a channel whose session was replaced are dropped here.
            if (view.session != config) {
                return;
            }
            view.pendingSession = config;
            // The queue's result picks the path: 0 drops the pointer without posting anything, 2
            // asks for an immediate flush, and any other value relies on the usual single pending
            // flush.
            int result = view.pointerQueue.offer(pointer);
            if (result == 0) {
                return;
            }
            // Posting happens after the lock is released, since Handler posts need no stateLock.
            flushNow = result == 2;
            if (!view.flushScheduled) {
                view.flushScheduled = true;
            } else {
                scheduleFlush = false;
            }
        }
        if (flushNow) {
            // Removing the pending flushTask before posting it again keeps a single copy queued on
            // the handler.
            view.mainHandler.removeCallbacks(view.flushTask);
            view.mainHandler.post(view.flushTask);
        } else if (scheduleFlush) {
            view.mainHandler.post(view.flushTask);
        }
    }

    /** A pointer-channel text message that is not a cursor asset message. */
    public static void handleOtherMessage(PointerOverlayView view, SessionConfig config, String message) {
        handleMessage(view, config, message);
    }

    /**
     * Returns null for anything that is not a complete and well-formed pointer message, so callers
     * only see validated values.
     */
    private static CueStyle parsePointer(String message) {
        // Messages must be 1 to 4096 characters long with a quoted type of "pointer" before any
        // other field is read.
        if (message.length() == 0
                || message.length() > 4096
                || !"pointer".equals(CueStyle.parseQuotedField(message, "type"))) {
            return null;
        }
        String sessionId = CueStyle.parseQuotedField(message, "sessionId");
        String targetId = CueStyle.parseQuotedField(message, "targetId");
        String action = CueStyle.parseQuotedField(message, "action");
        String displayMode = CueStyle.parseQuotedField(message, "displayMode");
        // Numeric fields are read raw (unquoted); a missing or malformed value becomes -1 or NaN,
        // which the range checks below reject.
        long generation = parseLongOrMinusOne(CueStyle.parseRawField(message, "generationId"));
        long contentRevision = parseLongOrMinusOne(CueStyle.parseRawField(message, "contentRevision"));
        long transformRevision = parseLongOrMinusOne(CueStyle.parseRawField(message, "transformRevision"));
        long seq = parseLongOrMinusOne(CueStyle.parseRawField(message, "seq"));
        long mediaTimeUs = parseLongOrMinusOne(CueStyle.parseRawField(message, "mediaTimeUs"));
        float x = parseFloatOrNaN(CueStyle.parseRawField(message, "x"));
        float y = parseFloatOrNaN(CueStyle.parseRawField(message, "y"));
        boolean visible = "true".equals(CueStyle.parseRawField(message, "visible"));
        String cursorShape = CueStyle.parseQuotedField(message, "cursorShape");
        String assetId = CueStyle.parseQuotedField(message, "cursorAssetId");
        // Generation must be positive, while revisions and seq may be zero; a "-1" sent literally
        // is rejected like a missing field.
        if (sessionId.length() == 0
                || targetId.length() == 0
                || generation <= 0L
                || contentRevision < 0L
                || transformRevision < 0L
                || seq < 0L
                || !CueStyle.isValidFraction(x)
                || !CueStyle.isValidFraction(y)) {
            return null;
        }
        if (!("MOVE".equals(action) || "ENTER".equals(action) || "SHOW".equals(action)
                || "HIDE".equals(action) || "LEAVE".equals(action) || "SHAPE".equals(action)
                || "CLICK".equals(action) || "ACTIVATE".equals(action))) {
            return null;
        }
        if (!("LASER".equals(displayMode) || "CURSOR".equals(displayMode) || "HIDDEN".equals(displayMode))) {
            return null;
        }
        // Media time is required only in CURSOR mode; LASER and HIDDEN pointers may omit it and
        // carry -1.
        if ("CURSOR".equals(displayMode) && mediaTimeUs < 0L) {
            return null;
        }
        if (!isValidCursorShape(cursorShape) || !isValidAssetId(assetId)) {
            return null;
        }
        // The slots as applyPointer reads them: windowStartUs the transform revision, windowEndUs
        // the seq, startTimeUs the generation and endTimeUs the content revision.
        return new CueStyle(sessionId, transformRevision, seq, targetId, generation, contentRevision,
                mediaTimeUs, action, x, y, visible, displayMode, assetId);
    }

    /**
     * Catches RuntimeException, so both NumberFormatException and a null input give -1.
     */
    private static long parseLongOrMinusOne(String value) {
        try {
            return Long.parseLong(value);
        } catch (RuntimeException ignored) {
            return -1L;
        }
    }

    /**
     * Float.parseFloat throws NullPointerException on null and NumberFormatException on bad text;
     * both map to NaN.
     */
    private static float parseFloatOrNaN(String value) {
        try {
            return Float.parseFloat(value);
        } catch (RuntimeException ignored) {
            return Float.NaN;
        }
    }

    // Empty, or up to 32 characters of 'A'-'Z' and '_'.
    private static boolean isValidCursorShape(String shape) {
        if (shape.length() == 0) {
            return true;
        }
        if (shape.length() > 32) {
            return false;
        }
        for (int i = 0; i < shape.length(); i++) {
            char c = shape.charAt(i);
            if (c != '_' && (c < 'A' || c > 'Z')) {
                return false;
            }
        }
        return true;
    }

    // Empty, or exactly 64 lowercase hex digits.
    private static boolean isValidAssetId(String assetId) {
        if (assetId.length() == 0) {
            return true;
        }
        if (assetId.length() != 64) {
            return false;
        }
        for (int i = 0; i < assetId.length(); i++) {
            char c = assetId.charAt(i);
            if ((c < '0' || c > '9') && (c < 'a' || c > 'f')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Turns a mapped point and two readiness flags into a single reason, checked in priority
     * order: bad number, out of bounds, missing asset, missing activation.
     */
    public static String mappingReason(
            float mappedX,
            float mappedY,
            int width,
            int height,
            boolean renditionReady,
            boolean textureReady) {
        if (Float.isNaN(mappedX)
                || Float.isNaN(mappedY)
                || Float.isInfinite(mappedX)
                || Float.isInfinite(mappedY)) {
            return "mapped_null";
        }
        // Bounds are inclusive, so a point exactly on the right or bottom edge (x == width) still
        // passes.
        if (mappedX < 0
                || mappedX > width
                || mappedY < 0
                || mappedY > height) {
            return "mapped_out_of_bounds";
        }
        if (!renditionReady) {
            return "cursor_asset_wait";
        }
        if (!textureReady) {
            return "activation_wait";
        }
        // Returned when every check passes; applyPointer only calls this on a failed path, where
        // one of the earlier reasons normally applies.
        return "not_invisible";
    }

    /**
     * A pointer is current only if the session object is the same, its session id and generation
     * match, its content revision is not older than the last accepted one, and its seq is strictly
     * newer. Example: with lastSeq 5, seq 5 is dropped as a duplicate and seq 6 passes.
     */
    public static boolean isCurrentPointer(
            SessionConfig current, SessionConfig config, CueStyle pointer, long contentRevision, long seq) {
        return current == config
                && config.id.equals(pointer.cueId)
                && config.createdMs == pointer.startTimeUs
                && pointer.endTimeUs >= contentRevision
                && pointer.windowEndUs > seq;
    }

    /**
     * Formats the common log suffix; generation is the session's createdMs.
     */
    public static String logDetail(SessionConfig config, String detail) {
        return "generation=" + config.createdMs + " mode=" + config.channel + " detail=" + detail;
    }

    /**
     * Builds the mapping log line; probe.left and probe.top are printed as the overlay size, which
     * matches probes built by PositionedLabel.create(width, height, ...).
     */
    public static String describeMapping(
            SessionConfig config, SessionStreamReader target, PositionedLabel probe) {
        return "session=" + config.id
                + " generation=" + config.createdMs
                + " targetId=" + target.targetId
                + " contentRevision=" + target.contentRevision
                + " transformRevision=" + target.transformRevision
                + " overlay=" + probe.left + "x" + probe.top
                + " mapped=" + (Float.isNaN(probe.anchorX) || Float.isNaN(probe.anchorY)
                ? "null"
                : probe.anchorX + "," + probe.anchorY)
                + " reason=" + probe.text
                + " exception=" + probe.tag;
    }

    @Override
    public final MappingResult openSession(SessionConfig config) {
        if (!config.isAnySession()) {
            return MappingResult.rejected("invalidConfig");
        }
        teardown("replaced");
        MappingResult result;
        synchronized (stateLock) {
            session = config;
            state = "CONNECTING";
            reason = "";
            pointerActive = false;
            lastSeq = 0L;
            lastContentRevision = config.initialContentRevision;
            reconnectAttempts = 0;
            mode = config.displayMode;
            // Non-mirror sessions start with activation already granted; mirror sessions must
            // receive an ACTIVATE before the pointer is shown.
            activationPending = !config.isMirrorSession();
            shownOnce = false;
            notVisibleReported = false;
            // openChannel takes stateLock again; Java monitors are reentrant, so this nested call
            // does not deadlock.
            openChannel(config);
            result = snapshot(true);
        }
        LOG.debug("pointer", "start_requested", logDetail(config, "connecting"));
        return result;
    }

    @Override
    public final MappingResult currentSession() {
        synchronized (stateLock) {
            // started is reported as true exactly when a session is installed.
            return snapshot(session != null);
        }
    }

    @Override
    public final MappingResult createSession(long sessionCreatedMs, String sessionId) {
        synchronized (stateLock) {
            if (session == null) {
                return MappingResult.rejected("noActiveSession");
            }
            if (sessionId.length() > 0
                    && (!session.id.equals(sessionId) || session.createdMs != sessionCreatedMs)) {
                return MappingResult.rejected("staleSession");
            }
        }
        // teardown takes stateLock itself, so it runs between the two locked blocks.
        teardown("stopped");
        synchronized (stateLock) {
            // The reply echoes the caller's id and time rather than the cleared session, and
            // lastSeq is kept because teardown does not reset it.
            return new MappingResult(
                    true,
                    "",
                    "STOPPED",
                    sessionId,
                    sessionCreatedMs,
                    false,
                    lastSeq);
        }
    }

    /**
     * Applies one pointer in two locked phases with the mapper call in between, so a slow or
     * failing mapper never runs under stateLock.
     */
    public final void applyPointer(SessionConfig config, CueStyle pointer) {
        boolean hiddenFrame = pointer.isHiddenCursor();
        boolean activated;
        boolean mappingFailure = false;
        PointMapper activeMapper;
        int width;
        int height;
        synchronized (stateLock) {
            if (!isCurrentPointer(session, config, pointer, lastContentRevision, lastSeq)) {
                return;
            }
            // Hidden frames skip mapping entirely and use a 0 x 0 size.
            activeMapper = hiddenFrame ? null : mapper;
            width = hiddenFrame ? 0 : getWidth();
            height = hiddenFrame ? 0 : getHeight();
        }
        PointF mapped = null;
        if (!hiddenFrame) {
            try {
                mapped = activeMapper.mapPoint(
                        pointer.text,
                        pointer.endTimeUs,
                        pointer.windowStartUs,
                        pointer.lineFraction,
                        pointer.positionFraction,
                        width,
                        height);
            } catch (Throwable ignored) {
                // Treat mapper failures as conservative mapping misses.
            }
        }
        String notVisibleReason = "";
        synchronized (stateLock) {
            // Checked again because the session, seq or revision may have changed while the mapper
            // ran unlocked.
            if (!isCurrentPointer(session, config, pointer, lastContentRevision, lastSeq)) {
                return;
            }
            // A newer content revision invalidates the bound cursor asset and any activation, so
            // mirror sessions must wait for a matching asset and a fresh ACTIVATE again.
            if (pointer.endTimeUs > lastContentRevision) {
                lastContentRevision = pointer.endTimeUs;
                pointerActive = false;
                activationPending = false;
                cursorAsset = null;
                boundAssetId = "";
                lastAssetContentRevision = -1L;
                lastAssetTransformRevision = -1L;
            }
            // seq is recorded even when the pointer ends up hidden or unmapped, so older messages
            // stay rejected.
            lastSeq = pointer.windowEndUs;
            if ("ACTIVATE".equals(pointer.visibilityMode)) {
                activationPending = true;
            }
            if (pointer.isHiddenCursor()) {
                pointerActive = false;
                state = "ACTIVE";
                activated = false;
            } else if (mapped == null || Float.isNaN(mapped.x) || Float.isNaN(mapped.y)
                    || mapped.x < 0 || mapped.x > width || mapped.y < 0 || mapped.y > height) {
                pointerActive = false;
                activated = false;
                state = "ACTIVE";
                // Passing true for both flags limits the reason to mapped_null or
                // mapped_out_of_bounds.
                notVisibleReason = mappingReason(mapped == null ? Float.NaN : mapped.x,
                        mapped == null ? Float.NaN : mapped.y,
                        width,
                        height,
                        true,
                        true);
            } else {
                pointerX = mapped.x;
                pointerY = mapped.y;
                // Position, mode and asset id are stored even on the waiting paths below, so the
                // pointer appears at the latest spot once it becomes active; onDraw ignores them
                // while pointerActive is false.
                mode = pointer.hiddenState;
                cursorAssetId = pointer.styleName;
                lastMappedContentRevision = pointer.endTimeUs;
                lastMappedTransformRevision = pointer.windowStartUs;
                // Mirror sessions show the pointer only once the cursor asset with this id and
                // these exact content and transform revisions is held. Until then they wait for
                // the asset, and after that for an ACTIVATE.
                if (config.isMirrorSession()
                        && (cursorAsset == null
                        || !boundAssetId.equals(pointer.styleName)
                        || lastAssetContentRevision != pointer.endTimeUs
                        || lastAssetTransformRevision != pointer.windowStartUs)) {
                    pointerActive = false;
                    activated = false;
                    state = "WAITING_CURSOR_ASSET";
                    // Gives cursor_asset_wait, since the point already passed the number and
                    // bounds checks.
                    notVisibleReason = mappingReason(mapped.x, mapped.y, width, height, false, true);
                } else if (config.isMirrorSession() && !activationPending) {
                    pointerActive = false;
                    activated = false;
                    state = "READY_TO_ACTIVATE";
                    // Gives activation_wait for a mirror pointer that has its asset but no
                    // ACTIVATE yet.
                    notVisibleReason = mappingReason(mapped.x, mapped.y, width, height, true, false);
                } else {
                    pointerActive = true;
                    if ("CLICK".equals(pointer.visibilityMode)) {
                        // A CLICK keeps the ring drawn for 180 ms (180,000,000 ns) from now.
                        holdUntilNanos = System.nanoTime() + 180_000_000L;
                    }
                    state = "ACTIVE";
                    // True only for the first pointer shown since openSession.
                    activated = !shownOnce;
                    shownOnce = true;
                }
            }
            // Only the first non-hidden pointer that fails to show in a session is logged.
            if (!notVisibleReported && !pointer.isHiddenCursor() && !pointerActive) {
                notVisibleReported = true;
                mappingFailure = true;
            }
        }
        SystemClock.elapsedRealtimeNanos();
        try {
            // Sample sink hook; its failures must not affect pointer handling.
            sampleSink.getClass();
        } catch (Throwable ignored) {
        }
        if (activated) {
            LOG.debug("pointer", "first_pointer_applied", logDetail(
                    config,
                    "seq=" + pointer.windowEndUs));
        }
        if (mappingFailure) {
            // Logging happens after the lock is released, using values copied during the locked
            // phase.
            LogText.appendAndLog(new StringBuilder("session=").append(config.id)
                            .append(" generation=").append(config.createdMs)
                            .append(" seq=").append(pointer.windowEndUs)
                            .append(" reason=").append(notVisibleReason)
                            .append(" targetId=").append(pointer.text)
                            .append(" contentRevision=").append(pointer.endTimeUs)
                            .append(" transformRevision=").append(pointer.windowStartUs)
                            .append(" overlay=").append(width).append("x").append(height)
                            .append(" mapped="),
                    mapped == null ? "null" : mapped.x + "," + mapped.y,
                    LOG,
                    "pointer",
                    "first_pointer_not_visible");
        }
        // Requests a redraw on every applied pointer, including hidden ones, so a pointer that
        // stopped showing is erased.
        invalidate();
    }

    /**
     * Clears all cursor-asset state and zeroes cacheBytes to match the emptied maps; it takes no
     * lock, so callers must hold stateLock, as teardown does.
     */
    public final void resetCaches() {
        cacheLru.clear();
        pendingCache.clear();
        cacheBytes = 0;
        cursorAsset = null;
        boundAssetId = "";
        cursorAssetId = "";
        lastAssetContentRevision = -1L;
        lastAssetTransformRevision = -1L;
        lastMappedContentRevision = -1L;
        lastMappedTransformRevision = -1L;
        cursorScaleX = 0f;
        cursorScaleY = 0f;
    }

    public final boolean applyMappingProbe(SessionConfig config, SessionStreamReader target, PositionedLabel probe) {
        // A null probe is replaced by a placeholder labelled probe_missing, so logging and the
        // return value never dereference null.
        PositionedLabel safeProbe = probe == null
                ? PositionedLabel.create(0, 0, "probe_missing", "none")
                : probe;
        boolean ready;
        synchronized (stateLock) {
            if (session != config) {
                return false;
            }
            ready = safeProbe.visible;
            // A failed probe marks the session DISCONNECTED with a fixed reason; a visible probe
            // clears the reason.
            state = ready ? "ACTIVE" : "DISCONNECTED";
            reason = ready ? "" : "sessionInitTargetUnavailable";
        }
        LOG.debug(
                "pointer",
                ready ? "mapping_ready" : "mapping_rejected",
                describeMapping(config, target, safeProbe));
        if (!safeProbe.visible) {
            // postInvalidate may be called from any thread, unlike invalidate.
            postInvalidate();
        }
        return safeProbe.visible;
    }

    public final void openChannel(SessionConfig config) {
        // The codec is built before taking the lock; if the session changed meanwhile it is
        // dropped and no thread starts.
        WebSocketCodec next = new WebSocketCodec(config,
                new EncryptedPayload(this, config, 2, false));
        synchronized (stateLock) {
            if (session != config) {
                return;
            }
            channel = next;
        }
        Thread thread = new Thread(new DispatchTask(0, next), "cast-pointer-channel");
        // Daemon thread, so an open channel does not keep the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Drops queued pointers and the asset binding while keeping the session; the cached bitmaps in
     * cacheLru are kept.
     */
    public final void restart() {
        synchronized (stateLock) {
            pointerActive = false;
            // Raising the floor by one makes isCurrentPointer reject pointers still carrying the
            // old revision, e.g. from 7 to 8, until the sender sends revision 8 or later.
            lastContentRevision += 1L;
            activationPending = false;
            cursorAsset = null;
            boundAssetId = "";
            cursorAssetId = "";
            lastAssetContentRevision = -1L;
            lastAssetTransformRevision = -1L;
            lastMappedContentRevision = -1L;
            lastMappedTransformRevision = -1L;
            NetworkInfoCollector queue = pointerQueue;
            ((ArrayDeque) queue.pending).clear();
            ((ArrayDeque) queue.history).clear();
            queue.band = null;
            queue.networkType = null;
            pendingSession = null;
            // Without a session the state is left as it was, for example STOPPED.
            state = session == null ? state : "ACTIVE";
        }
        postInvalidate();
    }

    public final void reportMapping(
            SessionConfig expected,
            SessionStreamReader target,
            String sessionReason,
            PositionedLabel fallback) {
        // Only posts a MappingReportTask to the main thread; the reporting itself happens when the
        // handler runs it.
        mainHandler.post(new MappingReportTask(this, expected, sessionReason, fallback, target));
    }

    /**
     * Returns how many milliseconds to wait before showing a mirror pointer so that it lines up
     * with media playback; 0 means show now.
     */
    public final long frameDelay(SessionConfig config, CueStyle pointer) {
        // Non-mirror sessions and pointers without a media time never wait.
        if (!config.isMirrorSession() || pointer.durationUs < 0L) {
            return 0L;
        }
        SyncWindow timing = mediaClock.getDisplaySyncSnapshot();
        if (!timing.enabled) {
            synchronized (stateLock) {
                if (session == config) {
                    state = "WAITING_CLOCK";
                }
            }
            // With no usable clock the state becomes WAITING_CLOCK and the caller is asked to
            // retry after 16 ms.
            return 16L;
        }
        long nowNanos = System.nanoTime();
        long rawPlaybackUs = timing.mediaTimeUs;
        long interpolationCapUs = 100_000L;
        if (timing.enabled) {
            long anchorNanos = timing.anchorNanos;
            if (anchorNanos > 0L && nowNanos > anchorNanos) {
                long elapsedUs = (nowNanos - anchorNanos) / 1000L;
                // Playback time is advanced by the time since the clock anchor, but by at most 100
                // ms, so a stale anchor cannot push it far ahead.
                rawPlaybackUs += Math.min(Math.max(0L, interpolationCapUs), elapsedUs);
            }
        }
        long contentTimeUs = pointer.durationUs;
        long deltaUs = contentTimeUs - rawPlaybackUs;
        // Pointers less than about 1 ms ahead, or behind playback, are shown at once.
        if (deltaUs <= 1_000L) {
            return 0L;
        }
        // Delay in ms clamped to 1..32. Example: pointer at 5,000,000 µs, clock 4,990,000 µs
        // anchored 4 ms ago gives 4,994,000 µs, a delta of 6,000 µs and a 6 ms delay; a 50 ms
        // delta returns 32.
        return Math.max(1L, Math.min(32L, deltaUs / 1_000L));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float x;
        float y;
        boolean cursor;
        DecodedImage image;
        float scaleX;
        float scaleY;
        long holdUntil;
        // Copies the drawing state under the lock so that drawing itself does not hold stateLock.
        synchronized (stateLock) {
            if (!pointerActive) {
                return;
            }
            x = pointerX;
            y = pointerY;
            cursor = "CURSOR".equals(mode);
            image = cursorAsset;
            scaleX = cursorScaleX;
            scaleY = cursorScaleY;
            holdUntil = holdUntilNanos;
        }
        if (cursor) {
            // In cursor mode nothing is drawn until an asset is bound, not even the laser dot.
            if (image == null) {
                return;
            }
            // The asset size is the view size times the scale factors, with at least 1 px each
            // way.
            float drawWidth = Math.max(1f, getWidth() * scaleX);
            float drawHeight = Math.max(1f, getHeight() * scaleY);
            // Place the asset so that its hotspot sits on the pointer position.
            float left = x - image.hotspotX * drawWidth / image.width;
            float top = y - image.hotspotY * drawHeight / image.height;
            android.graphics.RectF destination =
                    new android.graphics.RectF(left, top, left + drawWidth, top + drawHeight);
            canvas.drawBitmap(image.bitmap, null, destination, null);
        } else {
            canvas.drawCircle(x, y, outerRadius, outerPaint);
            canvas.drawCircle(x, y, innerRadius, innerPaint);
        }
        // The click ring is drawn in both modes and redrawn every 16 ms until holdUntilNanos
        // passes.
        if (holdUntil > System.nanoTime()) {
            canvas.drawCircle(x, y, outerRadius * 1.35f, strokePaint);
            postInvalidateDelayed(16L);
        }
    }

    /**
     * Checks whether the mapper can place a point in the target by sampling its centre, and
     * returns a labelled probe rather than throwing.
     */
    public final PositionedLabel probeMapping(SessionConfig config, SessionStreamReader target) {
        final int width;
        final int height;
        final PointMapper activeMapper;
        synchronized (stateLock) {
            // The size is read inside the lock, so the stale_config result also carries the
            // current overlay size.
            width = getWidth();
            height = getHeight();
            if (session != config) {
                return PositionedLabel.create(width, height, "stale_config", "none");
            }
            activeMapper = mapper;
        }
        if (width <= 0 || height <= 0) {
            return PositionedLabel.create(width, height, "overlay_unmeasured", "none");
        }
        try {
            if (!activeMapper.isInside(target.targetId, target.contentRevision,
                    target.transformRevision, width, height)) {
                // A target the mapper reports as not inside the view fails before any point is
                // mapped.
                return PositionedLabel.create(width, height, "target_unavailable", "none");
            }
            PointF sample = activeMapper.mapPoint(
                    target.targetId,
                    target.contentRevision,
                    target.transformRevision,
                    0.5f,
                    0.5f,
                    width,
                    height);
            float mappedX = sample == null ? Float.NaN : sample.x;
            float mappedY = sample == null ? Float.NaN : sample.y;
            String mapperReason;
            if (width <= 0 || height <= 0) {
                mapperReason = "overlay_unmeasured";
            } else if (Float.isNaN(mappedX) || Float.isNaN(mappedY)
                    || Float.isInfinite(mappedX) || Float.isInfinite(mappedY)) {
                mapperReason = "mapped_null";
            } else if (mappedX < 0 || mappedX > width || mappedY < 0 || mappedY > height) {
                mapperReason = "mapped_out_of_bounds";
            } else {
                mapperReason = "ready";
            }
            // Any non-ready centre result still returns a visible probe, labelled
            // ready_target_center_clipped, so only the earlier failures make a probe invisible.
            String displayReason = "ready".equals(mapperReason)
                    ? "ready"
                    : "ready_target_center_clipped";
            return new PositionedLabel(true, displayReason,
                    width, height, sample, "none");
        } catch (Throwable unexpected) {
            String type = unexpected.getClass().getSimpleName();
            return PositionedLabel.create(
                    width, height, "mapper_exception", type.length() == 0 ? "unknown" : type);
        }
    }

    /**
     * Queues a cursor_asset_ack on the current channel; it does nothing if the session changed or
     * no channel is open.
     */
    public final void sendAssetAck(SessionConfig config, String assetId, String status) {
        WebSocketCodec current;
        synchronized (stateLock) {
            if (session != config) {
                return;
            }
            current = channel;
        }
        if (current == null) {
            return;
        }
        String message = "{\"type\":\"cursor_asset_ack\",\"sessionId\":\"" + config.id + "\",\"generationId\":"
                + config.createdMs + ",\"assetId\":\"" + assetId + "\",\"status\":\"" + status + "\"}";
        // Acks whose encoded size is over 4096 bytes are dropped without notice.
        if (message.length() > 0 && message.getBytes(WebSocketCodec.CHARSET).length <= 4096) {
            current.outbox.offer(message);
        }
    }

    /**
     * Reads shared fields without locking, so callers must hold stateLock; all callers shown here
     * do.
     */
    public final MappingResult snapshot(boolean started) {
        SessionConfig current = session;
        return new MappingResult(
                started,
                reason,
                state,
                current == null ? "" : current.id,
                current == null ? 0L : current.createdMs,
                pointerActive,
                lastSeq);
    }

    public void setCoordinateMapper(PointMapper coordinateMapper) {
        mapper = coordinateMapper == null ? PointMapper.FACTORY : coordinateMapper;
    }

    public void setMediaClock(TimingProvider clock) {
        mediaClock = clock == null ? TimingProvider.DEFAULTS2 : clock;
    }

    public void setSampleSink(PlaybackListener sink) {
        sampleSink = sink == null ? PlaybackListener.DEFAULT : sink;
    }

    /**
     * Clears every piece of session state under the lock, then closes the old channel outside it
     * so socket I/O never blocks other threads waiting on stateLock.
     */
    public final void teardown(String closeReason) {
        WebSocketCodec oldChannel;
        synchronized (stateLock) {
            oldChannel = channel;
            channel = null;
            session = null;
            pointerActive = false;
            NetworkInfoCollector queue = pointerQueue;
            ((ArrayDeque) queue.pending).clear();
            ((ArrayDeque) queue.history).clear();
            queue.band = null;
            queue.networkType = null;
            pendingSession = null;
            flushScheduled = false;
            activationPending = false;
            resetCaches();
            state = "STOPPED";
            reason = closeReason;
        }
        // Drops any flushTask still queued so that no flush runs for the stopped session.
        mainHandler.removeCallbacks(flushTask);
        if (oldChannel != null) {
            // The closed flag is set and the outbox cleared before the socket closes, so nothing
            // more is queued to send on it.
            oldChannel.closed.set(true);
            oldChannel.outbox.clear();
            Socket socket = oldChannel.socket;
            if (socket != null) {
                try {
                    // An IOException on close is ignored; teardown still finishes and redraws.
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Redraws so that a pointer left on screen is erased now that pointerActive is false.
        postInvalidate();
    }

}
