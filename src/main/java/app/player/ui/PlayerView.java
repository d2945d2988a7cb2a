/*
 * Presents one bound PlaybackSession on a receiver screen. The constructor stacks, in one
 * FrameLayout, an ordinary video SurfaceView container, a GL enhanced-video view, an image
 * container, an audio now-playing screen, a loading overlay and several control bars. bindPlayer
 * attaches a session and registers this view and a PlaybackEventForwarder as its listeners;
 * session callbacks that arrive off the main thread are re-posted through mainHandler. Surface
 * deliveries in updateSurface are stamped with generations in the animator tracker, so first-frame
 * reports are accepted only for the current session, media and surface. Remote keys and touches
 * become accumulated seeks, speed or quality menu steps, or, for images, TransformEvents whose
 * effects handleCommand applies to the session's renderer, with controlState.buffer (a
 * PlaybackSpeedState) holding the menu state that key, touch and menu code share.
 */
package app.player.ui;

import app.task.RuntimeStateHolder;
import app.capability.MediaSource2;
import app.capability.PlayerUiHost;
import app.capability.PlaybackConfig;
import app.capability.PlaybackSession;
import app.capability.PlaybackSnapshot2;
import app.capability.PlayerListener;
import app.capability.SourceOptions;
import app.controls.ControlViews;
import app.layout.LayoutUtils;
import app.playback.DummyPlayerComponents;
import com.pelvilia.receiver.player.exolegacy.LegacyMediaUtils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;
import app.capability.CanvasState;
import app.capability.OverlayTiming;
import app.capability.PlaybackDecision;
import app.capability.SeekSource;
import app.capability.ViewportConfig;
import app.capability.ZoomState;
import app.capability.MediaSourceUtils;
import app.cast.PlaybackCallbacks;
import app.task.OverlayMessage;
import player.legacy.LegacyPlayerUtils;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import com.pelvilia.receiver.player.exolegacy.TextUtil;
import com.pelvilia.receiver.player.iosusb.EncryptedPayload;
import command.Command;
import dispatch.DispatchDefaults;
import host.HostContext;
import app.capability.CapabilityConfig;
import app.capability.MediaType;
import app.capability.QualityEnhancementState;
import receiver.support.ReceiverSupport;
import app.task2.DispatchTask;
import android.view.MotionEvent;
import android.view.SurfaceView;
import app.cache.net.MediaSpan;
import app.capability.ErrorCategory;
import errors.PlaybackError;
import app.overlay.OverlayRootView;
import app.cache.net.DlnaSession;
import app.capability.SessionConfig2;
import app.capability.LoaderParams;
import app.capability.PlayerAdapter;
import app.capability.MediaStats;
import app.capability.SeekPhase;
import app.capability.SeekResult;
import app.capability.VideoFormat;
import app.cast.SessionEndpoint;
import snapshot.InfoSnapshot;
import app.image.ImageRenderer;
import app.image.ViewportScrollTask;
import app.legal.ManifestIndex;
import cast.extension.CastHelpers;
import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;
import fenribex.FenriBexEngine;
import fenribex.SyncEngine;
import app.capability.WindowState;
import delegate.Delegate;
import com.pelvilia.receiver.airplay.AirPlayStatusCodes;
import cast.extension.PlayerHandle;
import app.image.ImageScaler;
import app.image.ImageSlot;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import android.graphics.Typeface;

// Player view holding the video surfaces, overlays and control bars; the constructor assembles
// the layout tree.
public final class PlayerView extends FrameLayout implements PlayerListener, PlayerUiHost
{
    /**
     * Pointer position at the previous image touch event. ACTION_DOWN seeds it, and each
     * ACTION_MOVE subtracts it from the new position to get that one event's drag delta and then
     * overwrites it, so a movement is never counted twice.
     */
    public float lastTouchX;
    public float lastTouchY;
    public boolean surfaceReady;
    public boolean videoSurfaceAttached;
    public boolean enhancedRenderActive;
    public boolean isScaling;
    public boolean isDragging;
    public int resizeEventCount;
    public RenderTargetState renderTarget;
    public PlaybackConfig playbackConfig;
    public boolean controlsLocked;
    /**
     * Session currently bound by bindPlayer, or null. It is volatile because callbacks such as
     * onMetadata read it on the session's own threads before they hop to the main thread.
     */
    public volatile PlaybackSession player;
    public boolean ended;
    public boolean controlsVisible;
    /**
     * Set while an error message (event type 3 in handlePlaybackEvent) is on screen. While it is
     * set, key and touch downs on images leave the message alone, and onPlaybackStateChanged
     * clears the message once the state becomes 2 through 6. clearMessage and showTemporaryMessage
     * reset it.
     */
    public boolean deferControls;
    public boolean captionReady;
    /**
     * Number of retryTask posts made by scheduleRetry; no further retry is queued once it reaches
     * 30.
     */
    public int retryCount;
    public boolean gestureStarted;
    public float gestureStartX;
    public float gestureStartY;
    public boolean audioMode;
    public boolean imageMode;
    public boolean debug;
    public boolean buffering;
    public boolean userPaused;
    public long loadStartTime;
    public boolean firstFrameRendered;
    public boolean released;
    public Surface surface;
    public int videoWidth;
    public int videoHeight;
    public long lastResizeTime;
    public boolean controlsObserverAttached;
    public Surface outputSurface;
    public int surfaceWidth;
    public int surfaceHeight;
    public boolean seekInProgress;
    public boolean loadingVisible;
    public Surface enhancedSurface;
    /**
     * Handler on the main looper. Every delayed UI task, and every re-post of a callback that
     * arrived on another thread, goes through it, so view state is changed only on the UI thread.
     */
    public final Handler mainHandler;
    /**
     * Selection state of the image action bar. Mode 2 shows the group paging buttons and mode 1
     * the fit, zoom, 1:1 and pan buttons; index is the highlighted button, and optionA and optionB
     * enable previous and next group. handleCommand's options effect fills it and
     * updateGroupSwitcher draws from it.
     */
    public final SelectionState touchController;
    /**
     * Double-tap detector for taps on non-image media and in remote-input mode; the image branch
     * of onTouchEvent uses doubleTapDetector instead.
     */
    public final DoubleTapDetector gestureHandler;
    public final DoubleTapDetector videoEventCounter;
    /**
     * Posted 5000 ms ahead by scheduleAutoHide and rescheduleAutoHide, and removed by anything
     * that needs the controls to stay on screen.
     */
    public final PlayerTask hideControlsTask;
    /**
     * Posted 5000 ms ahead by scheduleAutoHide2. cancelAutoHideIfIdle removes it only when no
     * menu, flipped viewport or focused panel still needs it.
     */
    public final PlayerTask hideOverlayTask;
    /**
     * Posted 500 ms after the first setProgressVisible(true) and removed by
     * setProgressVisible(false).
     */
    public final PlayerTask bufferingTask;
    /**
     * Posted by showTemporaryMessage after the message duration; clearMessage and sticky error
     * messages remove it.
     */
    public final PlayerTask hideMessageTask;
    /**
     * Posted 5000 ms after a disconnect that has a positive session id; clearProjectionEnded
     * removes it.
     */
    public final PlayerTask projectionEndedTask;
    /**
     * Posted 300 ms after each seek-key press and removed by commitPendingSeek, so a burst of
     * presses results in a single seek.
     */
    public final PlayerTask commitSeekTask;
    /**
     * Single-tap action on images. It is posted after the platform double-tap timeout and removed
     * when a second tap, a drag, a pinch or a new touch arrives.
     */
    public final PlayerTask tapTask;
    /**
     * Retry step, posted 100 ms ahead by scheduleRetry.
     */
    public final PlayerTask retryTask;
    /**
     * Posted once, 1000 ms ahead, by applyVideoLayer after the enhanced surface is delivered;
     * enhancedRetryScheduled keeps a second copy from being queued.
     */
    public final PlayerTask enhancedRetryTask;
    /**
     * Hide step for the brand badge. showOverlay(true) posts it, and showOverlay and hideHint
     * remove it.
     */
    public final PlayerTask captionTask;
    public int scaledTouchSlop;
    public int segmentDuration;
    /**
     * Pending seek target in milliseconds, built up by seek keys; -1 means no seek is pending.
     * While it is 0 or more, refreshControls shows it in place of the playing position and
     * updateProgress draws the passive bar as active.
     */
    public long lastTapTime;
    /**
     * Media generation of the last disconnect shown by handleDisconnect, so each session's
     * disconnect is shown once; -1 means none, and clearProjectionEnded resets it.
     */
    public long lastSeekTime;
    /**
     * Compared in onAttempt against the current DisplayMode key to tell whether the shown item
     * changed; it starts empty.
     */
    public String currentUrl;
    public PlaybackConfig playbackState;
    public String audioType;
    public long lastSeekValue;
    /**
     * Brand options; refreshHint shows the brand hint over remote streams only while these report
     * isUsable.
     */
    public SourceOptions sourceOptions;
    /**
     * Coalesces brand-config updates. lock holds the newest SourceOptions, released says a refresh
     * runnable is already posted, executor is the PlayerHolder whose view owns the handler, and
     * pending is the runnable that is posted (see setPlaybackBrandConfig).
     */
    public final FrameProcessor brandConfigHolder;
    public MediaSource2 playbackInfo;
    public final Object controlsLock;
    public final PlayerTask surfaceTask;
    /**
     * Guards pendingRequest and isPrepared, which onMetadata writes on callback threads and
     * clearPendingRequest resets on the main thread.
     */
    public final Object surfaceLock;
    /**
     * Posted by onMetadata to process the newest pendingRequest on the main thread; isPrepared
     * keeps at most one copy queued.
     */
    public final PlayerTask pendingRequestTask;
    public long lastUserTime;
    /**
     * Newest diagnostics snapshot, stored by notifySurface and at the end of bindPlayer and
     * returned by getPlaybackUiDiagnostics. volatile makes the latest assignment visible to a
     * reader on another thread.
     */
    public volatile PlaybackSnapshot2 lastSnapshot;
    /**
     * Drag state for image touches: whether a drag is tracked, the DisplayMode key of the item it
     * started on, the chosen axis and direction, the accumulated deltas, and a remembered swipe
     * that a later touch on the same item may continue.
     */
    public final DragTracker dragTracker;
    /**
     * Pinch detector for images. onTouchEvent feeds it every event while zoom is enabled, and its
     * callbacks go to ScaleGestureHandler.
     */
    public final ScaleGestureDetector scaleDetector;
    /**
     * Container of the ordinary video SurfaceView; the constructor wires its layout listeners and
     * holder callback, and getVideoSurface exposes the surface view.
     */
    public final VideoSurfaceLayout surfaceContainer;
    /**
     * GL view that shows enhanced video. It stays hidden until applyVideoLayer switches to
     * enhanced output.
     */
    public final SuperResolutionView videoView;
    public final FrameLayout imageContainer;
    public final ImageView coverImage;
    public final LinearLayout audioContainer;
    public final ImageView audioCover;
    public final TextView audioTitle;
    public final TextView audioSubtitle;
    /**
     * Full-size layer returned by getContentOverlayHost. It sits above the media layers and below
     * the center prompt, the loading overlay and the bars.
     */
    public final FrameLayout bottomPanel;
    /**
     * Dimmed full-screen layer holding the centered OK prompt; aspectControl drives it.
     */
    public final FrameLayout centerActionLayout;
    public final FrameLayout bottomOverlay;
    /**
     * Drives the loading overlay: its visibility and reasons, first-frame presentation, seek
     * feedback and startup seek deferral.
     */
    public final LoadingOverlay loadingController;
    /**
     * Controls centerActionLayout. While it is open, dispatchKeyEvent gives it every mapped key
     * before anything else.
     */
    public final CenterActionController aspectControl;
    /**
     * Passive bottom bar: a title, speed and player labels, a play/pause icon, time texts and a
     * display-only seek bar.
     */
    public final LinearLayout bottomBar;
    public final TextView positionText;
    /**
     * Play/pause icon of the passive bar; updateProgress sets its shape from playbackState2.
     */
    public final PlayPauseIcon timeBar;
    public final TextView currentTimeView;
    public final TextView durationText;
    public final TextView bitrateView;
    public final TextView audioTrackButton;
    public final TextView playerButton;
    /**
     * Display-only seek bar of the passive bar; its progress is in thousandths of the duration.
     */
    public final SeekBarView mainMenuView;
    /**
     * Right-aligned bar above the passive bar. Its row holds the speed and quality option texts
     * that bottomBarController manages; isActionMenuShowing tests its visibility.
     */
    public final LinearLayout bottomPanel2;
    /**
     * Creates and restyles the speed and quality option texts inside bottomPanel2's row;
     * updateTrackViews drives it.
     */
    public final OptionViewsBinder bottomBarController;
    /**
     * Image action bar panel. updateGroupSwitcher sizes it and fills episodeRow with action
     * buttons.
     */
    public final LinearLayout actionBar;
    public final LinearLayout episodeRow;
    /**
     * Centered message text shared by temporary messages, sticky error messages and the disconnect
     * notice.
     */
    public final TextView messageView;
    /**
     * Interactive controls panel: a chip row, clickable speed and player buttons, a play/pause
     * toggle and an enabled seek bar.
     */
    public final LinearLayout controlsPanel;
    public final TextView controlsTitleView;
    /**
     * Play/pause toggle of the controls panel, clickable through ControlClickListener selector 2.
     */
    public final PlayPauseIcon controlsBackButton;
    /**
     * Position caption of the controls panel; updateProgress and refreshSecondaryControls copy the
     * passive bar's current time into it.
     */
    public final TextView bitrateText;
    public final TextView controlsDurationText;
    public final TextView controlsRightText;
    public final TextView controlsSpeedView;
    public final TextView controlsPlayerView;
    /**
     * Seek bar of the controls panel; updateProgress leaves it alone while isLayoutPending is set.
     */
    public final SeekBarView controlsSeekBar;
    /**
     * Row of option chips at the top of the controls panel. rebuildSpeedOptions fills it, and
     * clearOverlayItems empties and hides it.
     */
    public final LinearLayout controlsRowContent;
    /**
     * Top-left brand badge. It also serves as the hint over remote streams through showOverlay,
     * setHintVisible and hideHint.
     */
    public final LinearLayout brandBar;
    public final ImageView backButton;
    public final TextView brandTextView;
    /**
     * Top-right diagnostics text, shown only while debugOverlayEnabled is set.
     */
    public final TextView debugLabel;

    /**
     * Builds the whole view tree once. Children are added back to front, so each one draws above
     * the ones added earlier: video surface, enhanced view, image, audio screen, content overlay
     * host, center prompt, loading overlay, passive bar, menu bar, image action bar, message,
     * controls panel, brand badge and debug label. Every layer except the video surface container
     * and the content overlay host starts GONE.
     */
    public PlayerView(Context context)
    {
        // Passing null as the attribute set means this view is built from code with no XML
        // attributes.
        super(context, null);
        this.mainHandler = new Handler(Looper.getMainLooper());
        // Speed and quality menu state. buffer is cast to PlaybackSpeedState wherever it is read,
        // and size picks the option group shown in controlsRowContent: 1 none, 2 speeds, 3
        // qualities.
        this.controlState = new PlaybackControlHolder(Build.VERSION.SDK_INT, 0);
        this.touchController = new SelectionState();
        this.gestureHandler = new DoubleTapDetector(24);
        this.doubleTapDetector = new DoubleTapDetector(0);
        this.videoEventCounter = new DoubleTapDetector(0);
        // Each PlayerTask wraps this view and a selector number. Scheduling reuses these fixed
        // instances, and most call sites remove a task before posting it, so each kind of delayed
        // work is queued at most once.
        this.hideControlsTask = new PlayerTask(this, 3);
        this.hideOverlayTask = new PlayerTask(this, 5);
        this.bufferingTask = new PlayerTask(this, 6);
        this.hideMessageTask = new PlayerTask(this, 7);
        this.projectionEndedTask = new PlayerTask(this, 8);
        this.commitSeekTask = new PlayerTask(this, 9);
        this.tapTask = new PlayerTask(this, 10);
        this.retryTask = new PlayerTask(this, 11);
        this.enhancedRetryTask = new PlayerTask(this, 12);
        this.captionTask = new PlayerTask(this, 0);
        this.scaledTouchSlop = 1;
        this.segmentDuration = 1;
        // -1 marks that no seek target is pending and that no disconnect has been handled.
        this.lastTapTime = -1L;
        this.lastSeekTime = -1L;
        // These fields start as empty values rather than null.
        this.currentUrl = "";
        this.playbackState = PlaybackConfig.DEFAULT;
        this.audioType = "";
        this.lastSeekValue = -1L;
        // Tracks surface deliveries for render matching: requestId and pendingCount for setSurface
        // calls, a deferred first frame, and the session and media key that onMediaChanged last
        // reset for.
        this.animator = new RenderTargetState();
        // Default overlay timing; showOverlay uses 3000 ms whenever durationMs is zero or
        // negative.
        this.overlayTiming = OverlayTiming.DEFAULT;
        this.sourceOptions = SourceOptions.DISABLED;
        this.brandConfigHolder = new FrameProcessor(new PlayerHolder(this), new PlayerHolder(this));
        // Remembers which enhanced surface is targeted and whether its start is pending or paused.
        // Every state change feeds the play state to updatePendingState.
        this.gestureDetectorState = new DeferredSurfaceState();
        this.playbackInfo = MediaSource2.EMPTY;
        this.controlsLock = new Object();
        this.surfaceTask = new PlayerTask(this, 1);
        this.surfaceLock = new Object();
        this.pendingRequestTask = new PlayerTask(this, 2);
        this.lastUserTime = -1L;
        // Stays EMPTY until the first notifySurface or bindPlayer stores a real snapshot.
        this.lastSnapshot = PlaybackSnapshot2.EMPTY;
        // Focusable in both modes so remote-control keys reach dispatchKeyEvent, and clickable so
        // touches reach onTouchEvent.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);
        setBackgroundColor(Color.BLACK);
        // The platform touch slop is the distance a finger must travel before the drag tracker
        // chooses an axis.
        dragTracker = new DragTracker(ViewConfiguration.get(context).getScaledTouchSlop());
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureHandler(this));
        surfaceContainer = new VideoSurfaceLayout(context);
        // Selectors 0, 1 and 2 tell the shared LayoutChangeHandler whether the container, its
        // SurfaceView or the enhanced view changed.
        surfaceContainer.addOnLayoutChangeListener(new LayoutChangeHandler(this, 0));
        surfaceContainer.getSurfaceView().addOnLayoutChangeListener(new LayoutChangeHandler(this, 1));
        // SurfaceCallback reports the ordinary SurfaceView's surface lifecycle back to this view.
        surfaceContainer.getSurfaceView().getHolder().addCallback(new SurfaceCallback(this, 1));
        videoView = new SuperResolutionView(context);
        videoView.setVisibility(GONE);
        // The enhanced view reports back through a PlayerControlBridge bound to this view.
        videoView.setCallback(new PlayerControlBridge(this));
        videoView.addOnLayoutChangeListener(new LayoutChangeHandler(this, 2));

        imageContainer = new FrameLayout(context);
        imageContainer.setBackgroundColor(Color.BLACK);
        imageContainer.setVisibility(GONE);
        coverImage = new ImageView(context);
        coverImage.setBackgroundColor(Color.BLACK);
        // FIT_CENTER keeps the whole image visible, with black bars on the short sides.
        coverImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Added first, so everything added after it draws above the ordinary video.
        addView(surfaceContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageContainer.addView(coverImage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(imageContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Audio screen paddings and cover size scale with the display
        int widthPixels = context.getResources().getDisplayMetrics().widthPixels;
        int heightPixels = context.getResources().getDisplayMetrics().heightPixels;
        // LegacyMediaUtils.scaleWithin derives the audio-screen paddings, cover size and cover
        // margin from a fraction, a dp default and the display size. onSizeChanged recomputes the
        // same four values from the view's own size with scaleCount.
        final int horizontalPadding = LegacyMediaUtils.scaleWithin(0.08F,
                LegacyMediaUtils.dpToPx(context, 96), widthPixels);
        final int verticalPadding = LegacyMediaUtils.scaleWithin(0.08F,
                LegacyMediaUtils.dpToPx(context, 72), heightPixels);
        final int defaultCoverSize = LegacyMediaUtils.dpToPx(context, 240);
        final int coverSize;
        // With unknown display metrics the cover falls back to the 240 dp default, never below
        // zero.
        if (widthPixels > 0 && heightPixels > 0) {
            coverSize = LegacyMediaUtils.scaleWithin(0.42F, defaultCoverSize, Math.min(widthPixels, heightPixels));
        } else {
            coverSize = Math.max(0, defaultCoverSize);
        }
        final int sideMargin = LegacyMediaUtils.scaleWithin(0.04F,
                LegacyMediaUtils.dpToPx(context, 28), heightPixels);
        LinearLayout audioContainer = new LinearLayout(context);
        audioContainer.setOrientation(LinearLayout.VERTICAL);
        audioContainer.setGravity(Gravity.CENTER);
        audioContainer.setBackgroundColor(Color.BLACK);
        audioContainer.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        ImageView audioCover = new ImageView(context);
        // The drawable is looked up by name at runtime. getIdentifier returns 0 when it is absent,
        // and that selects the solid-colour fallback below.
        int audioCoverResId = context.getResources().getIdentifier(
                "music_default_cover",
                "drawable",
                context.getPackageName()
        );
        if (audioCoverResId != 0) {
            audioCover.setImageResource(audioCoverResId);
        } else {
            audioCover.setBackgroundColor(0xFF102A4C);
        }
        // CENTER_CROP fills the square cover box and crops the longer side of the picture.
        audioCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(coverSize, coverSize);
        coverParams.setMargins(0, 0, 0, sideMargin);
        audioContainer.addView(audioCover, coverParams);
        TextView audioTitle = new TextView(context);
        audioTitle.setTextColor(Color.WHITE);
        audioTitle.setTextSize(28);
        audioTitle.setGravity(Gravity.CENTER);
        audioTitle.setSingleLine(true);
        audioTitle.setEllipsize(TextUtils.TruncateAt.END);
        audioContainer.addView(audioTitle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        TextView audioSubtitle = new TextView(context);
        audioSubtitle.setTextColor(0xCCFFFFFF);
        audioSubtitle.setTextSize(18);
        audioSubtitle.setGravity(Gravity.CENTER);
        audioSubtitle.setSingleLine(true);
        audioSubtitle.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        subtitleParams.setMargins(0, LegacyMediaUtils.dpToPx(context, 8), 0, 0);
        audioContainer.addView(audioSubtitle, subtitleParams);
        this.audioContainer = audioContainer;
        this.audioCover = audioCover;
        this.audioTitle = audioTitle;
        this.audioSubtitle = audioSubtitle;
        this.audioContainer.setVisibility(GONE);
        addView(this.audioContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // Pass-through layer for host content. It is neither clickable nor focusable, so it takes
        // no taps or focus away from this view.
        bottomPanel = new FrameLayout(context);
        bottomPanel.setClickable(false);
        bottomPanel.setFocusable(false);
        this.addView(bottomPanel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        FrameLayout centerActionLayout = new FrameLayout(context);
        // Faint dim (alpha 0x22) over the video while the prompt is shown.
        centerActionLayout.setBackgroundColor(0x22000000);
        LinearLayout centerActionContent = new LinearLayout(context);
        centerActionContent.setOrientation(LinearLayout.HORIZONTAL);
        centerActionContent.setGravity(Gravity.CENTER);
        centerActionContent.setTag("center_action_content");
        centerActionContent.setClickable(true);
        centerActionContent.setPadding(
                LegacyMediaUtils.dpToPx(context, 22),
                LegacyMediaUtils.dpToPx(context, 12),
                LegacyMediaUtils.dpToPx(context, 22),
                LegacyMediaUtils.dpToPx(context, 12)
        );
        // The pressed and normal backgrounds differ only in alpha (0xB3 against 0x99). The empty
        // state set matches every state, so it is added after the pressed entry; StateListDrawable
        // uses the first entry that matches.
        android.graphics.drawable.StateListDrawable actionBackground =
                new android.graphics.drawable.StateListDrawable();
        android.graphics.drawable.GradientDrawable pressedBackground =
                new android.graphics.drawable.GradientDrawable();
        pressedBackground.setColor(0xB31A1D22);
        pressedBackground.setCornerRadius(LegacyMediaUtils.dpToPx(context, 18));
        actionBackground.addState(
                new int[]{android.R.attr.state_pressed},
                pressedBackground
        );
        android.graphics.drawable.GradientDrawable normalBackground =
                new android.graphics.drawable.GradientDrawable();
        normalBackground.setColor(0x991A1D22);
        normalBackground.setCornerRadius(LegacyMediaUtils.dpToPx(context, 18));
        actionBackground.addState(new int[]{}, normalBackground);
        centerActionContent.setBackground(actionBackground);
        PlayPauseIcon centerActionIcon = new PlayPauseIcon(context);
        centerActionIcon.setShape(6);
        centerActionIcon.setTag("center_action_icon");
        TextView centerActionHint = new TextView(context);
        // Prompt text: press OK to continue playing.
        centerActionHint.setText("按 OK 键继续播放");
        centerActionHint.setTag("center_action_hint");
        centerActionHint.setTextColor(Color.WHITE);
        centerActionHint.setTextSize(22);
        centerActionHint.setGravity(Gravity.CENTER);
        // The hint and the centred content take only the size they need.
        LinearLayout.LayoutParams hintParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hintParams.setMargins(LegacyMediaUtils.dpToPx(context, 16), 0, 0, 0);
        centerActionContent.addView(
                centerActionIcon,
                new LinearLayout.LayoutParams(LegacyMediaUtils.dpToPx(context, 32),
                        LegacyMediaUtils.dpToPx(context, 32))
        );
        centerActionContent.addView(centerActionHint, hintParams);
        FrameLayout.LayoutParams centerActionParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        centerActionLayout.addView(centerActionContent, centerActionParams);
        this.centerActionLayout = centerActionLayout;
        this.centerActionLayout.setVisibility(GONE);
        addView(
                this.centerActionLayout,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );
        // The loading overlay comes prebuilt from LegacyMediaUtils, and its text view is found by
        // the loading-text tag.
        bottomOverlay = LegacyMediaUtils.createLoadingOverlay(context);
        TextView loadingText = bottomOverlay.findViewWithTag("loading-text");
        bottomOverlay.setVisibility(GONE);
        addView(bottomOverlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The loading controller receives the overlay, its text view and the center prompt layer,
        // and calls back into this view through the bridge.
        loadingController = new LoadingOverlay(this.mainHandler, bottomOverlay, loadingText, this.centerActionLayout, new PlayerControlBridge(this));
        aspectControl = new CenterActionController(this.centerActionLayout, new PlayerControlBridge(this));
        // One bridge shared by the click listeners and the seek-bar listener of the controls
        // panel.
        PlayerControlBridge controlsFactory = new PlayerControlBridge(this);
        LinearLayout bottomBar = new LinearLayout(context);
        bottomBar.setOrientation(LinearLayout.VERTICAL);
        bottomBar.setGravity(Gravity.CENTER_VERTICAL);
        bottomBar.setPadding(LayoutUtils.dp(context, 24), LayoutUtils.dp(context, 6), LayoutUtils.dp(context, 24), LayoutUtils.dp(context, 6));
        bottomBar.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout titleRow = LayoutUtils.createCenteredRow(context);
        TextView positionText = new TextView(context);
        positionText.setSingleLine(true);
        positionText.setTextColor(Color.WHITE);
        positionText.setTextSize(18);
        // Marquee scrolling needs single-line text, horizontal scrolling and the selected state; a
        // repeat limit of -1 scrolls without end.
        positionText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        positionText.setMarqueeRepeatLimit(-1);
        positionText.setHorizontallyScrolling(true);
        positionText.setSelected(true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        titleParams.setMargins(0, 0, LayoutUtils.dp(context, 16), 0);
        titleRow.addView(positionText, titleParams);
        TextView audioTrackButton = ControlViews.createTitleView(context);
        // The two labels read speed and player.
        audioTrackButton.setText("倍速");
        TextView playerButton = ControlViews.createTitleView(context);
        playerButton.setText("播放器");
        titleRow.addView(audioTrackButton, ControlViews.createRowParams(context));
        titleRow.addView(playerButton, ControlViews.createRowParams(context));
        LinearLayout controlRow = LayoutUtils.createCenteredRow(context);
        controlRow.setPadding(LayoutUtils.dp(context, 8), 0, LayoutUtils.dp(context, 8), 0);
        // Rounded translucent background in the same colour as the center prompt.
        controlRow.setBackground(ControlViews.createRoundedBackground(context, 0x991A1D22));
        PlayPauseIcon toggleButton = new PlayPauseIcon(context);
        TextView currentTimeView = ControlViews.createCaptionView(context);
        TextView durationText = ControlViews.createCaptionView(context);
        SeekBarView mainMenuView = new SeekBarView(context);
        // The seek bar in the passive bar only displays progress
        if (mainMenuView.enabled) {
            // SeekBarView exposes enabled as a plain field, so clickability, focus, layout and
            // redraw are updated by hand together with it.
            mainMenuView.enabled = false;
            mainMenuView.setClickable(false);
            mainMenuView.setFocusable(false);
            mainMenuView.requestLayout();
            mainMenuView.invalidate();
        }
        controlRow.addView(toggleButton, new LinearLayout.LayoutParams(LayoutUtils.dp(context, 40), LayoutUtils.dp(context, 40)));
        controlRow.addView(currentTimeView);
        controlRow.addView(mainMenuView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        controlRow.addView(durationText);
        // Third line of the passive bar; hideInfoLabels clears and hides it.
        TextView bitrateText2 = ControlViews.createCaptionView(context);
        bitrateText2.setVisibility(GONE);
        bottomBar.addView(titleRow, ControlViews.createFullWidthParams());
        bottomBar.addView(controlRow);
        bottomBar.addView(bitrateText2);
        // Bar for the speed and quality option texts, aligned bottom right so the options sit at
        // the right edge.
        LinearLayout bottomBar2 = new LinearLayout(context);
        bottomBar2.setOrientation(LinearLayout.VERTICAL);
        bottomBar2.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
        bottomBar2.setPadding(LayoutUtils.dp(context, 28), 0, LayoutUtils.dp(context, 28), 0);
        bottomBar2.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout actionRow = LayoutUtils.createCenteredRow(context);
        actionRow.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        bottomBar2.addView(actionRow, ControlViews.createFullWidthParams());
        LinearLayout episodePanel = new LinearLayout(context);
        episodePanel.setOrientation(LinearLayout.VERTICAL);
        episodePanel.setGravity(Gravity.CENTER_VERTICAL);
        episodePanel.setPadding(LayoutUtils.dp(context, 22), LayoutUtils.dp(context, 10), LayoutUtils.dp(context, 22), LayoutUtils.dp(context, 10));
        GradientDrawable panelBackground = new GradientDrawable();
        panelBackground.setColor(0xB010141A);
        panelBackground.setCornerRadius(ControlViews.cornerRadiusPx(context, 14));
        episodePanel.setBackground(panelBackground);
        // setElevation exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            episodePanel.setElevation(LayoutUtils.dp(context, 6));
        }
        TextView episodeMeta = ControlViews.createTitleView(context);
        episodeMeta.setTextSize(16);
        episodeMeta.setVisibility(GONE);
        LinearLayout episodeRow = LayoutUtils.createCenteredRow(context);
        episodeRow.setGravity(Gravity.CENTER);
        episodePanel.addView(episodeMeta, ControlViews.createFullWidthParams());
        episodePanel.addView(episodeRow);
        // Interactive panel: a chip row, a title row with buttons, a control row and a hidden info
        // line.
        LinearLayout controlsPanel = new LinearLayout(context);
        controlsPanel.setOrientation(LinearLayout.VERTICAL);
        controlsPanel.setGravity(Gravity.CENTER_VERTICAL);
        controlsPanel.setPadding(LayoutUtils.dp(context, 20), LayoutUtils.dp(context, 6), LayoutUtils.dp(context, 20), LayoutUtils.dp(context, 6));
        controlsPanel.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout controlsTitleRow = LayoutUtils.createCenteredRow(context);
        TextView controlsTitleView = new TextView(context);
        controlsTitleView.setSingleLine(true);
        controlsTitleView.setTextColor(Color.WHITE);
        controlsTitleView.setTextSize(18);
        controlsTitleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        controlsTitleView.setMarqueeRepeatLimit(-1);
        controlsTitleView.setHorizontallyScrolling(true);
        controlsTitleView.setSelected(true);
        LinearLayout.LayoutParams controlsTitleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        controlsTitleParams.setMargins(0, 0, LayoutUtils.dp(context, 16), 0);
        controlsTitleRow.addView(controlsTitleView, controlsTitleParams);
        LinearLayout controlsRowContent = LayoutUtils.createCenteredRow(context);
        controlsRowContent.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        controlsRowContent.setPadding(0, 0, 0, LayoutUtils.dp(context, 6));
        // The chip row stays hidden until rebuildSpeedOptions fills it.
        controlsRowContent.setVisibility(GONE);
        TextView controlsSpeedView = ControlViews.createButtonView(context, "倍速");
        // Selectors 0, 1 and 2 of ControlClickListener tell the shared bridge which control was
        // clicked.
        controlsSpeedView.setOnClickListener(new ControlClickListener(controlsFactory, 0));
        TextView controlsPlayerView = ControlViews.createButtonView(context, "播放器");
        controlsPlayerView.setOnClickListener(new ControlClickListener(controlsFactory, 1));
        controlsTitleRow.addView(controlsSpeedView, ControlViews.createRowParams(context));
        controlsTitleRow.addView(controlsPlayerView, ControlViews.createRowParams(context));
        LinearLayout controlsControlRow = LayoutUtils.createCenteredRow(context);
        controlsControlRow.setPadding(LayoutUtils.dp(context, 8), 0, LayoutUtils.dp(context, 8), 0);
        controlsControlRow.setBackground(ControlViews.createRoundedBackground(context, 0x991A1D22));
        PlayPauseIcon controlsToggleButton = new PlayPauseIcon(context);
        controlsToggleButton.setClickable(true);
        controlsToggleButton.setFocusable(true);
        controlsToggleButton.setOnClickListener(new ControlClickListener(controlsFactory, 2));
        TextView controlsPositionText = ControlViews.createCaptionView(context);
        TextView controlsDurationText = ControlViews.createCaptionView(context);
        SeekBarView controlsSeekBar = new SeekBarView(context);
        // The seek bar in the full controls accepts user input
        if (!controlsSeekBar.enabled) {
            controlsSeekBar.enabled = true;
            controlsSeekBar.setClickable(true);
            controlsSeekBar.setFocusable(true);
            controlsSeekBar.requestLayout();
            controlsSeekBar.invalidate();
        }
        // User input on this seek bar goes to the bridge through a RuntimeStateHolder with
        // selector 18.
        controlsSeekBar.listener = new RuntimeStateHolder(18, controlsFactory);
        controlsControlRow.addView(controlsToggleButton, new LinearLayout.LayoutParams(LayoutUtils.dp(context, 40), LayoutUtils.dp(context, 40)));
        controlsControlRow.addView(controlsPositionText);
        controlsControlRow.addView(controlsSeekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        controlsControlRow.addView(controlsDurationText);
        TextView controlsBitrateText = ControlViews.createCaptionView(context);
        controlsBitrateText.setVisibility(GONE);
        controlsPanel.addView(controlsRowContent, ControlViews.createFullWidthParams());
        controlsPanel.addView(controlsTitleRow, ControlViews.createFullWidthParams());
        controlsPanel.addView(controlsControlRow, ControlViews.createFullWidthParams());
        controlsPanel.addView(controlsBitrateText, ControlViews.createFullWidthParams());
        // The fields take the views built above: timeBar receives the passive play/pause icon and
        // bitrateView the passive info line.
        this.bottomBar = bottomBar;
        this.positionText = positionText;
        this.timeBar = toggleButton;
        this.currentTimeView = currentTimeView;
        this.durationText = durationText;
        this.bitrateView = bitrateText2;
        this.audioTrackButton = audioTrackButton;
        this.playerButton = playerButton;
        this.mainMenuView = mainMenuView;
        // 90 dp tall at the bottom, inset 24 dp on each side and 20 dp above the bottom edge.
        LayoutParams bottomParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                dpToPx(90),
                Gravity.BOTTOM
        );
        bottomParams.setMargins(
                dpToPx(24),
                0,
                dpToPx(24),
                dpToPx(20)
        );
        this.bottomBar.setVisibility(GONE);
        addView(this.bottomBar, bottomParams);
        this.bottomPanel2 = bottomBar2;
        this.bottomBarController = new OptionViewsBinder(
                getContext(),
                actionRow
        );
        LayoutParams bottomParams2 = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                dpToPx(42),
                Gravity.BOTTOM
        );
        // The 110 dp bottom margin equals the passive bar's 90 dp height plus its 20 dp margin, so
        // this bar sits directly above it.
        bottomParams2.setMargins(dpToPx(24), 0, dpToPx(24), dpToPx(110));
        this.bottomPanel2.setVisibility(GONE);
        addView(this.bottomPanel2, bottomParams2);
        this.actionBar = episodePanel;
        this.episodeRow = episodeRow;
        // Width starts as WRAP_CONTENT; updateGroupSwitcher replaces it with a width computed from
        // the number of buttons.
        LayoutParams episodeParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                dpToPx(74),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL
        );
        episodeParams.setMargins(0, 0, 0, dpToPx(4));
        this.actionBar.setVisibility(GONE);
        addView(this.actionBar, episodeParams);
        this.messageView = LegacyMediaUtils.createMessageView(context);
        this.messageView.setVisibility(GONE);
        addView(this.messageView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
        ));
        // bitrateText receives the panel's position caption, controlsBackButton its play/pause
        // toggle and controlsRightText its info line.
        this.controlsPanel = controlsPanel;
        this.controlsTitleView = controlsTitleView;
        this.controlsBackButton = controlsToggleButton;
        this.bitrateText = controlsPositionText;
        this.controlsDurationText = controlsDurationText;
        this.controlsRightText = controlsBitrateText;
        this.controlsSpeedView = controlsSpeedView;
        this.controlsPlayerView = controlsPlayerView;
        this.controlsSeekBar = controlsSeekBar;
        this.controlsRowContent = controlsRowContent;
        // Same side and bottom insets as the passive bar, whose place it takes when shown.
        LayoutParams controlsPanelParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
        );
        controlsPanelParams.setMargins(
                dpToPx(24),
                0,
                dpToPx(24),
                dpToPx(20)
        );
        this.controlsPanel.setVisibility(GONE);
        addView(this.controlsPanel, controlsPanelParams);
        // The brand badge and its logo and text children are found by tag.
        this.brandBar = LegacyMediaUtils.createBrandBadge(context);
        this.backButton = this.brandBar.findViewWithTag("brand-logo");
        this.brandTextView = this.brandBar.findViewWithTag("brand-text");
        this.brandBar.setVisibility(GONE);
        LayoutParams brandBarParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.LEFT
        );
        brandBarParams.setMargins(
                LegacyMediaUtils.dpToPx(context, 24),
                LegacyMediaUtils.dpToPx(context, 24),
                0,
                0
        );
        addView(this.brandBar, brandBarParams);
        debugLabel = new TextView(context);
        debugLabel.setTextColor(Color.WHITE);
        debugLabel.setTextSize(12);
        debugLabel.setGravity(Gravity.LEFT);
        debugLabel.setLineSpacing(0, 1.05f);
        debugLabel.setPadding(dpToPx(10), dpToPx(8), dpToPx(10), dpToPx(8));
        // Translucent black behind the text keeps diagnostics readable over video.
        debugLabel.setBackgroundColor(0xAA000000);
        debugLabel.setVisibility(GONE);
        LayoutParams debugParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.RIGHT
        );
        debugParams.setMargins(0, dpToPx(16), dpToPx(16), 0);
        addView(debugLabel, debugParams);
    }


    // ---- from PlayerView.2: public final class PlayerView extends FrameLayout implements PlayerListener, PlaybackObserver {
    public boolean overlayPinned;
    /**
     * Host callbacks. The code that uses this field casts it to PlaybackCallbacks. setController
     * and setUserVisibleMessageListener both write it, so the later call wins.
     */
    public ControlListener controlListener;
    /**
     * Newest metadata snapshot waiting for the main thread; guarded by surfaceLock.
     */
    public InfoSnapshot pendingRequest;
    /**
     * True while pendingRequestTask is queued for pendingRequest; guarded by surfaceLock.
     */
    public boolean isPrepared;
    /**
     * Pre-draw listener installed after a first frame is presented; clearPreDrawListener removes
     * it.
     */
    public FirstFrameGate preDrawListener;
    /**
     * True while a message shown through showMessage is non-empty. On images the next key or touch
     * down clears that message unless deferControls is set.
     */
    public boolean controlsVisible2;
    public boolean preDrawPending;
    public boolean hasAudioTrack;
    public int currentState;
    public boolean touchDown;
    public boolean touchMoved;
    /**
     * Set when touches were forwarded to the session, so resetTouchState knows to cancel them
     * there.
     */
    public boolean touchForwarded;
    public boolean zooming;
    public ZoomState gestureZoom;
    /**
     * Surface waiting to be delivered, with its size in the next two fields; resetSurface clears
     * all three.
     */
    public Surface pendingSurface;
    public int pendingSurfaceWidth;
    public int pendingSurfaceHeight;
    public final PlaybackControlHolder controlState;
    public PlayerTask refreshTask;
    /**
     * Timing of the brand overlay; durationMs is its auto-hide delay.
     */
    public OverlayTiming overlayTiming;

    /**
     * Scale that maps the image into the viewport for a fit mode: 2 fits width, 3 fits height, 4
     * and 5 use 1.0, and any other mode fits inside. For a 960x1080 image in a 1920x1080 viewport,
     * mode 2 gives 2.0, mode 3 gives 1.0 and mode 1 gives min(2.0, 1.0) = 1.0. Callers check that
     * all four sizes are positive first.
     */
    public static float baseScale(int i, ViewportConfig viewportConfig) {
        if (i == 2) {
            return (float) viewportConfig.viewportWidth / viewportConfig.imageWidth;
        }
        if (i == 3) {
            return (float) viewportConfig.viewportHeight / viewportConfig.imageHeight;
        }
        // Modes 4 and 5 fall through to 1.0; for mode 5 the callers use the zoom factor itself as
        // the scale.
        if (i != 4 && i != 5) {
            float f = (float) viewportConfig.viewportWidth / viewportConfig.imageWidth;
            float f2 = (float) viewportConfig.viewportHeight / viewportConfig.imageHeight;
            return Math.min(f, f2);
        }
        return 1.0F;
    }

    /**
     * The fit mode that fills a sessionWidth x sessionHeight view with an image, by the rule of
     * ImageScaler.computeAndApplyScaleMode: an image narrower than the view fills width (2),
     * otherwise height (3), but only when that fill is noticeably larger than fitting the whole
     * image; matching aspect ratios or unknown sizes give 1, fit whole.
     */
    public static int computeFitMode(int imageWidth, int imageHeight, int sessionWidth, int sessionHeight) {
        // Any unknown size keeps the fit-inside mode.
        if (imageWidth <= 0 || imageHeight <= 0 || sessionWidth <= 0 || sessionHeight <= 0) {
            return 1;
        }
        float widthScale = (float) sessionWidth / imageWidth;
        float heightScale = (float) sessionHeight / imageHeight;
        float fitScale = Math.min(widthScale, heightScale);
        // Compares aspect ratios. A 1000x2000 image (0.5) in a 1920x1080 view (about 1.78) is
        // narrower, so filling the view means fitting its width.
        boolean narrower = (float) imageWidth / imageHeight < (float) sessionWidth / sessionHeight;
        int fillMode = narrower ? 2 : 3;
        // In that example widthScale 1.92 beats fitScale 0.54, so the result is 2. Equal aspect
        // ratios give equal scales, and the 0.001 margin keeps float rounding from choosing a fill
        // mode over 1.
        return (narrower ? widthScale : heightScale) > fitScale + 0.001F ? fillMode : 1;
    }

    /**
     * Offset along one axis for content of size f in a viewport of size i, with normalized center
     * f2. Content that fits is centered. Larger content is placed so that f2 lands at the viewport
     * middle, then clamped so no gap shows at either edge.
     */
    public static float centerOffset(float f, float f2, int i) {
        float size = i;
        float f3;
        // Fitting content is centered: a 600 px image in a 1000 px viewport is offset by 200.
        if (f <= size) {
            return (size - f) * 0.5F;
        }
        float f4 = 0.5F * size;
        float f5 = f2 * f;
        // For 3000 px content in a 1000 px viewport, center 0.5 gives 500 - 1500 = -1000. Center 0
        // gives 500, capped at 0 so the left edge stays put. Center 1 gives -2500, raised to the
        // lower bound 1000 - 3000 = -2000.
        f5 = Math.min(0.0F, f4 - f5);
        f3 = size - f;
        return Math.max(f3, f5);
    }

    // Recomputes the normalized view center after the content was moved by (f, f2).
    public static ZoomState applyPanDelta(ZoomState zoomState, ViewportConfig viewportConfig, float f, float f2) {
        // A null zoom starts from the default. A null or invalid viewport returns the zoom
        // unchanged.
        if (zoomState == null) {
            zoomState = ZoomState.DEFAULT;
        }
        if (viewportConfig != null) {
            int contentWidth = viewportConfig.imageWidth;
            if (contentWidth > 0 && viewportConfig.imageHeight > 0 && viewportConfig.viewportWidth > 0 && viewportConfig.viewportHeight > 0) {
                float fitScale = baseScale(zoomState.baseFitMode, viewportConfig);
                float scale = zoomState.zoomFactor;
                float fittedScale = fitScale * scale;
                // Manual mode 5 uses the zoom factor as the absolute scale; every other mode
                // multiplies it by the fit scale.
                float effectiveScale = zoomState.baseFitMode != 5 ? fittedScale : scale;
                float width = (float) contentWidth * effectiveScale;
                // The delta shifts the current offset. The result is turned back into a clamped
                // center fraction, because that fraction is what ZoomState stores.
                float left = centerOffset(width, zoomState.centerX, viewportConfig.viewportWidth) + f;
                float height = (float) viewportConfig.imageHeight;
                float f5 = height * effectiveScale;
                float f6 = zoomState.centerY;
                float top = centerOffset(f5, f6, viewportConfig.viewportHeight) + f2;
                float centerX;
                if (width <= 0.0F) {
                    centerX = 0.5F;
                } else {
                    // Example: a 1000 px viewport and image, fit scale 1 and zoom 3 give width
                    // 3000 and left -1000 at center 0.5. Panning by +200 gives left -800 and
                    // centerX = (500 + 800) / 3000, about 0.433.
                    float rawCenterX = ((float) viewportConfig.viewportWidth * 0.5F - left) / width;
                    centerX = Math.max(0.0F, Math.min(1.0F, rawCenterX));
                }
                float centerY;
                if (f5 <= 0.0F) {
                    centerY = 0.5F;
                } else {
                    float rawCenterY = ((float) viewportConfig.viewportHeight * 0.5F - top) / f5;
                    centerY = Math.max(0.0F, Math.min(1.0F, rawCenterY));
                }
                return new ZoomState(zoomState.baseFitMode, zoomState.zoomFactor, centerX, centerY, zoomState.minScale, zoomState.maxScale);
            }
        }
        return zoomState;
    }

    /**
     * Hit test that returns the first non-empty String tag under a point given in the view's own
     * coordinates. A view's own tag wins over its children, children are tried from the last added
     * (drawn on top) to the first, and an invisible view or a point outside the bounds yields the
     * empty string.
     */
    public static String findTagAt(View view, float f, float f2) {
        String text = "";
        if (view != null && view.getVisibility() == View.VISIBLE && !(f < 0.0F) && !(f2 < 0.0F) && !(f > (float) view.getWidth())) {
            if (f2 > (float) view.getHeight()) {
                return text;
            }
            Object tag = view.getTag();
            if ((tag instanceof String) && ((String) tag).length() > 0) {
                return (String) tag;
            }
            if (!(view instanceof ViewGroup)) {
                return text;
            }
            ViewGroup group = (ViewGroup) view;
            int i = group.getChildCount() - 1;
            while (i >= 0) {
                View child = group.getChildAt(i);
                float left = child.getLeft();
                float top = child.getTop();
                // Child coordinates subtract only the child's left and top, so scrolling and view
                // transforms do not enter the test. A point at x 300 over a child whose left is
                // 100 is tested at 200.
                String found = findTagAt(child, f - left, f2 - top);
                if (found.length() > 0) {
                    return found;
                }
                i--;
            }
            return text;
        } else {
            return text;
        }
    }

    public static boolean isPlayableWindow(WindowState item) {
        boolean bool;
        // A window is playable only with a window id and an image and a state other than "empty"
        // (as a window selection counts them; a group's titles are optional).
        if (item == null || item.windowId.length() <= 0 || item.imageId.length() <= 0) {
            bool = false;
        } else {
            // A null readyState does not equal the literal, so such a window counts as playable.
            boolean empty = "empty".equals(item.readyState);
            bool = !empty;
        }
        return bool;
    }

    /**
     * Toggles an option group of the controls panel (2 speeds, 3 qualities). If the chip row is
     * already open it is closed instead. Without cache support the unsupported notice is shown and
     * the panel hidden.
     */
    public static void toggleMenuView(PlayerView playerView, int i) {
        if (playerView.isOverlayListShown()) {
            playerView.clearOverlayItems();
            playerView.updateProgressViews();
            return;
        }
        boolean menuSupported = playerView.playbackDecision().usesCache;
        View panel = playerView.controlsPanel;
        if (!menuSupported) {
            playerView.showUnsupportedMenu();
            panel.setVisibility(View.GONE);
            return;
        }
        PlaybackControlHolder holder = playerView.controlState;
        // Choosing the open group again closes it: size 2 with i 2 becomes 1, while size 1 or 3
        // with i 2 becomes 2.
        holder.size = holder.size == i ? 1 : i;
        playerView.rebuildSpeedOptions();
        panel.setVisibility(View.VISIBLE);
        playerView.bottomBar.setVisibility(View.GONE);
        // With focus in the panel the 5 s hide is re-armed for the remote. Otherwise the overlay
        // timer is dropped if nothing needs it, and the panel is redrawn with fresh progress.
        if (playerView.isMenuFocused()) {
            playerView.mainHandler.removeCallbacks(playerView.hideControlsTask);
            playerView.rescheduleAutoHide();
        } else {
            playerView.cancelAutoHideIfIdle();
            playerView.updateProgressViews();
        }
        playerView.updateDebugInfo();
    }

    /**
     * Converts a seek-bar progress in thousandths into milliseconds: 250 on a 200000 ms item gives
     * 50000. The progress is clamped to 0..1000 first, the product is computed in long arithmetic,
     * and an unknown duration gives 0.
     */
    public static long progressToPosition(PlayerView playerView, int i) {
        long totalDuration = playerView.getDuration();
        long position = 0L;
        if (totalDuration > 0L) {
            i = Math.max(0, Math.min(1000, i));
            long scaled = ((long) i * totalDuration) / 1000L;
            position = Math.max(0L, scaled);
            if (totalDuration > 0L) {
                position = Math.min(totalDuration, position);
            }
        }
        return position;
    }

    /**
     * Queues the retry task 100 ms ahead while a session is bound and fewer than 30 retries have
     * been queued. Removing it first keeps a single copy pending.
     */
    public static void scheduleRetry(PlayerView playerView) {
        if (playerView.player != null) {
            int i = playerView.retryCount;
            if (i < 30) {
                playerView.retryCount = i + 1;
                playerView.mainHandler.removeCallbacks(playerView.retryTask);
                playerView.mainHandler.postDelayed(playerView.retryTask, 100L);
            }
        }
    }

    /**
     * True for image media once the canvas is settled: it has no windows, shows several windows,
     * or shows one window fullscreen.
     */
    public final boolean isImageReady() {
        boolean ready = false;
        if (isImage() && this.player != null) {
            CanvasState state = this.player.mediaSessionHolder.currentCanvas();
            if (state.windows.isEmpty() || state.isMultiWindow() || state.fullscreenWindowId.length() > 0) {
                ready = true;
            }
        }
        return ready;
    }

    /**
     * Pages forward by i through the active session's runtime when the canvas reports a next page.
     * The messages read: next image unavailable, and already at the last page.
     */
    public final void goNextPage(int i) {
        if ((this.player == null ? CanvasState.EMPTY : this.player.mediaSessionHolder.currentCanvas()).hasNext()) {
            ControlListener supplier = this.controlListener;
            if (supplier != null) {
                // controlListener must be a PlaybackCallbacks here, or the cast throws. The active
                // media is read under the host's lock.
                PlaybackCallbacks callbacks = (PlaybackCallbacks) supplier;
                DlnaSession session;
                synchronized (callbacks.playerHost) {
                    session = callbacks.playerHost.activeMedia;
                }
                if (session != null) {
                    PlayerHandle navigator = session.currentRuntime();
                    if (navigator != null && navigator.next(i)) {
                        return;
                    }
                }
            }
            showMessage("下一张暂不可用");
            return;
        }
        showMessage("已经到了最后一页");
    }

    /**
     * Forgets the pending first-frame pre-draw listener. The observer is checked with isAlive
     * because removing a listener from a dead ViewTreeObserver throws.
     */
    public final void clearPreDrawListener() {
        this.preDrawPending = false;
        FirstFrameGate listener = this.preDrawListener;
        if (listener == null) {
            return;
        }
        this.preDrawListener = null;
        ViewTreeObserver viewTreeObserver = this.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.removeOnPreDrawListener(listener);
        }
    }

    /**
     * Steps back one group through the session runtime when the canvas page index is above 0.
     * Messages: already at the first group, and previous group unavailable.
     */
    public final void goPreviousGroup() {
        int i;
        if (((this.player == null ? CanvasState.EMPTY : this.player.mediaSessionHolder.currentCanvas()).pageIndex > 0)) {
            i = 1;
        } else {
            i = 0;
        }
        if (i == 0) {
            showMessage("已经到第一组");
            return;
        }
        int step;
        ControlListener supplier = this.controlListener;
        if (supplier != null) {
            PlaybackCallbacks callbacks = (PlaybackCallbacks) supplier;
            DlnaSession session;
            synchronized (callbacks.playerHost) {
                session = callbacks.playerHost.activeMedia;
            }
            if (session != null) {
                PlayerHandle navigator = session.currentRuntime();
                if (navigator != null) {
                    step = 1;
                    if (navigator.previous(step)) {
                        return;
                    }
                }
            }
        }
        showMessage("上一组暂不可用");
    }

    /**
     * Abandons the current image gesture: a gesture id registered with fenriBex is cancelled,
     * touches forwarded to the session are cancelled, and the zoom flags are cleared. bindPlayer,
     * onAttempt and setImageInteractionRuntimeOwner call it.
     */
    public final void resetTouchState() {
        fenribex.SyncEngine reporter = this.fenriBex;
        // A cancel is reported only while a gesture id is active. Clearing activeKey below stops it
        // from being reported twice.
        if (reporter != null && this.activeKey.length() > 0) {
            String id = this.activeKey;
            ((fenribex.FenriBexEngine) reporter).cancelReceiverGesture(id, "LOCAL_TOUCH_CANCELLED");
        }
        if (this.player != null && this.touchForwarded) {
            this.player.cancelTouch();
        }
        this.touchForwarded = false;
        this.zooming = false;
        this.gestureZoom = null;
        this.activeKey = "";
    }

    /**
     * Steps back by groupIdx pages through the session runtime when the canvas page index is above
     * 0. Messages: already at the first page, and previous image unavailable.
     */
    public final void goPreviousPage(int groupIdx) {
        final boolean hasPrev = (player == null
                ? CanvasState.EMPTY
                : player.mediaSessionHolder.currentCanvas())
                .pageIndex > 0;

        if (!hasPrev) {
            showMessage("已经到了第一页");
            return;
        }

        final ControlListener listener = controlListener;
        if (listener != null) {
            final PlaybackCallbacks callbacks = (PlaybackCallbacks) listener;
            final DlnaSession session;
            synchronized (callbacks.playerHost) {
                session = callbacks.playerHost.activeMedia;
            }
            if (session != null) {
                final PlayerHandle navigator = session.currentRuntime();
                if (navigator != null && navigator.previous(groupIdx)) {
                    return;
                }
            }
        }

        showMessage("上一张暂不可用");
    }

    /**
     * Drops the pending projection-ended step. If a disconnect was recorded and the message view
     * still shows the casting-ended text, the message is cleared. lastSeekTime returns to -1, so
     * the next disconnect is shown again.
     */
    public final void clearProjectionEnded() {
        this.mainHandler.removeCallbacks(this.projectionEndedTask);
        if (this.lastSeekTime > 0L && "投屏已结束".contentEquals(this.messageView.getText())) {
            this.clearMessage();
        }

        this.lastSeekTime = -1L;
    }

    /**
     * Hides every bar, the brand badge, the chip row and the center prompt, cancels both hide
     * timers, and resets menus and zoom through resetViews.
     */
    public final void hideAllControls() {
        ((PlaybackSpeedState) this.controlState.buffer).reset();

        this.actionBar.setVisibility(View.GONE);
        this.bottomPanel2.setVisibility(View.GONE);
        this.bottomBar.setVisibility(View.GONE);
        this.controlsPanel.setVisibility(View.GONE);

        this.hideVideoLayer();
        this.clearOverlayItems();
        this.centerActionLayout.setVisibility(View.GONE);

        Handler handler = this.mainHandler;
        handler.removeCallbacks(this.hideControlsTask);
        handler.removeCallbacks(this.hideOverlayTask);

        this.resetViews();
    }

    /**
     * Drops the overlay hide timer only when nothing needs it: the speed menu is inactive, the
     * viewport is not flipped, and focus is not in the controls panel.
     */
    public final void cancelAutoHideIfIdle() {
        PlaybackSpeedState state = (PlaybackSpeedState) controlState.buffer;
        if (state.active || hasMedia() || isMenuFocused()) {
            return;
        }
        mainHandler.removeCallbacks(hideOverlayTask);
    }

    /**
     * Restarts the 5 s controls hide unconditionally, unlike rescheduleAutoHide.
     */
    public final void scheduleAutoHide() {
        Handler handler = this.mainHandler;
        PlayerTask task = this.hideControlsTask;
        handler.removeCallbacks(task);
        handler.postDelayed(task, 5000L);
    }

    /**
     * Builds the diagnostics snapshot from the loading controller's state, the last delivered
     * surface and the session's generations. Without a session every generation reads 0 and the
     * source fields read empty.
     */
    public final PlaybackSnapshot2 createStatusSnapshot() {
        Surface surface = this.deliveredSurface;
        // The surface size is reported only for a valid delivered surface with a positive size;
        // otherwise both values are 0.
        boolean previewSurfaceReady = surface != null && surface.isValid() && this.deliveredWidth > 0 && this.deliveredHeight > 0;
        MediaSource2 source;
        if (player == null) {
            source = null;
        } else {
            source = player.getCurrentMedia();
        }
        LoadingOverlay loading = this.loadingController;
        boolean loadingVisible = loading.loadingVisible;
        String loadingReason = loading.lastReason;
        boolean framePresented = loading.presentedFrame;
        long shownAt = loading.loadingShowMs;
        long hiddenAt = loading.loadingHideMs;
        int width = previewSurfaceReady ? this.deliveredWidth : 0;
        int height = previewSurfaceReady ? this.deliveredHeight : 0;
        long sessionId = player == null ? 0L : player.mediaGeneration;
        long startedAt = player == null ? 0L : player.getRenderAttempt();
        long updatedAt = player == null ? 0L : player.getSurfaceGeneration();
        String sourceUrl = source == null ? "" : source.uri;
        String format;
        String formatName;
        if (source != null && (format = source.mimeType) != null) {
            formatName = String.valueOf(format);
        } else {
            formatName = "";
        }
        return new PlaybackSnapshot2(
                loadingVisible,
                loadingReason,
                framePresented,
                shownAt,
                hiddenAt,
                previewSurfaceReady,
                width,
                height,
                sessionId,
                startedAt,
                updatedAt,
                sourceUrl,
                formatName
        );
    }

    /** Hides the brand bar (the logo and name of the brand config). */
    public final void hideVideoLayer() {
        brandBar.setVisibility(GONE);
    }

    /**
     * True when a progress indicator should show: a session is bound, the media is not an image,
     * the decision allows prefetch, and at least one of the three bars is visible.
     * updateProgressIndicator passes the result to setProgressVisible.
     */
    public final boolean areControlsShowing() {
        return player != null &&
                !isImage() &&
                playbackDecision().allowsPrefetch &&
                (bottomBar.getVisibility() == VISIBLE ||
                        bottomPanel2.getVisibility() == VISIBLE ||
                        controlsPanel.getVisibility() == VISIBLE);
    }

    /**
     * Reads decision, position, duration (negative clamped to 0), speed (1.0 without a session)
     * and adapter kind together, so one menu action is resolved against consistent values.
     */
    public final ControlsSnapshot buildSnapshot() {
        final PlaybackSession session = this.player;
        return new ControlsSnapshot(
                session == null
                        ? PlaybackDecision.decide(0L, null)
                        : session.getPlaybackDecision(),
                session == null
                        ? 0L
                        : session.getPositionReport().positionMs,
                session != null
                        ? Math.max(0L, session.getDuration())
                        : 0L,
                session == null
                        ? 1.0F
                        : session.getPlaybackSpeed(),
                session == null ? 0 : session.getAdapterKind()
        );
    }

    /**
     * Same test as areControlsShowing, except the decision comes from the snapshot and images are
     * not excluded.
     */
    public final boolean shouldShowProgress(ControlsSnapshot state) {
        return this.player != null &&
                state.state.allowsPrefetch &&
                (bottomBar.getVisibility() == VISIBLE ||
                        bottomPanel2.getVisibility() == VISIBLE ||
                        controlsPanel.getVisibility() == VISIBLE);
    }

    public final void resetSurface() {
        this.pendingSurface = null;
        this.pendingSurfaceWidth = 0;
        this.pendingSurfaceHeight = 0;
    }

    /**
     * Shows the brand badge above everything. With autoHide the hide is re-armed for the overlay
     * duration; without it any pending hide is cancelled and the badge stays until hideHint.
     */
    public final void showOverlay(boolean autoHide) {
        Handler handler = this.mainHandler;
        PlayerTask task = this.captionTask;
        handler.removeCallbacks(task);
        if (autoHide) {
            this.overlayPinned = false;
        }
        View panel = brandBar;
        panel.setVisibility(VISIBLE);
        panel.bringToFront();
        brandTextView.bringToFront();

        if (autoHide) {
            // A configured duration of zero or less falls back to 3000 ms.
            long delay = this.overlayTiming.durationMs;
            if (delay <= 0L) {
                delay = 3000L;
            }
            handler.postDelayed(task, delay);
        }
    }

    public final void hideInfoLabels() {
        bitrateView.setText("");
        bitrateView.setVisibility(GONE);

        controlsRightText.setText("");
        controlsRightText.setVisibility(GONE);
    }

    /**
     * Shows the passive bar with fresh times, unless the decision forbids prefetch, in which case
     * both bars are hidden. The passive bar is left hidden while the speed menu is active.
     */
    public final void refreshControls() {
        if (!this.playbackDecision().allowsPrefetch) {
            bottomBar.setVisibility(View.GONE);
            controlsPanel.setVisibility(View.GONE);
            updateDebugInfo();
            return;
        }
        if (!((PlaybackSpeedState) this.controlState.buffer).active) {
            bottomBar.setVisibility(View.VISIBLE);
        }
        updateModeButtons();
        // A pending seek target replaces the playing position: with lastTapTime 70000 the bar
        // reads 70000 even while playback is at 60000.
        long osdPositionMs = this.lastTapTime >= 0L ? this.lastTapTime : this.getCurrentPosition();
        long durationMs = this.getDuration();
        updateProgress(osdPositionMs, durationMs);
        updateDebugInfo();

        scheduleAutoHide();
    }

    /**
     * Cancels queued metadata processing. isPrepared is reset under the lock, so the next
     * onMetadata on a callback thread posts the task afresh.
     */
    public final void clearPendingRequest() {
        this.mainHandler.removeCallbacks(this.pendingRequestTask);
        synchronized (this.surfaceLock) {
            this.pendingRequest = null;
            this.isPrepared = false;
        }
    }

    /**
     * Sends a plain message through handlePlaybackEvent, which also forwards it to the host. A
     * non-empty message sets controlsVisible2, so the next image key or touch can dismiss it.
     */
    public final void showMessage(String message) {
        this.handlePlaybackEvent(OverlayMessage.create("message", message), true);
        this.controlsVisible2 = message.length() > 0;
    }

    /**
     * 移除消息/错误覆盖层并重置控制器状态
     */
    public final void clearMessage() {
        // 停止所有待执行的消息/覆盖层队列任务
        this.mainHandler.removeCallbacks(hideMessageTask);

        // 重置状态标记
        controlsVisible2 = false;
        hasAudioTrack = false;

        // 隐藏信息标签
        hideInfoLabels();

        // Clearing the sticky-error flag lets later key and touch downs dismiss messages again.
        deferControls = false;

        // 清除消息并隐藏
        messageView.setText("");
        messageView.setVisibility(GONE);
    }

    /**
     * 处理远程设备的断开连接
     */
    public final void handleDisconnect() {
        // -1 without a session. A session's media generation that was already reported returns
        // early, so each session's disconnect is shown once.
        long sessionId = (player == null) ? -1L : player.getMediaGeneration();

        // 如果此会话的断开连接已处理，则忽略
        if (sessionId > 0L && lastSeekTime == sessionId) {
            return;
        }

        OverlayMessage message = OverlayMessage.create("live_disconnected", "投屏已结束");

        ControlListener listener = controlListener;
        if (listener != null) {
            ((PlaybackCallbacks) listener).showUserMessage(message);
        }

        // Clearing first resets lastSeekTime to -1, so the id has to be stored after this call.
        clearProjectionEnded();
        lastSeekTime = sessionId;

        showTemporaryMessage(5000L, (String) message.text);

        // The follow-up step is armed only for a real session id; with -1 the message still hides
        // through its own 5 s timer.
        if (lastSeekTime > 0L) {
            mainHandler.postDelayed(projectionEndedTask, 5000L);
        }
    }

    /**
     * Closes the image options menu. The renderer transform's mirrored flag and orientation are
     * reset and republished, then the action bar is hidden and the overlay timer released if
     * nothing needs it.
     */
    public final void resetQualityMenu() {
        if (this.player != null) {
            // The image options menu lives on the session's renderer transform (open, level), as
            // the options request sets it; closing it is published like that request.
            Delegate controller = this.player.mediaSessionHolder;
            LoaderParams config = ((SessionEndpoint) controller.host).snapshot();
            ImageRenderer quality = config.source;

            if (quality != null) {
                ImageScaler menu = quality.transform;
                menu.mirrored = false;
                menu.orientation = 0;
                controller.refresh(config);
            }
        }
        this.actionBar.setVisibility(GONE);
        this.cancelAutoHideIfIdle();
    }

    /**
     * Only remote streams get a notice (live streams do not support progress or speed control);
     * other refusals stay silent.
     */
    public final void showUnsupportedMenu() {
        if (this.playbackDecision().useRemoteSource) {
            OverlayMessage message = OverlayMessage.create("live_menu_unsupported", "直播流不支持进度和倍速控制");
            this.handlePlaybackEvent(message, true);
        }
    }

    /** The overlay list is the row content that clearOverlayItems hides. */
    public final boolean isOverlayListShown() {
        return controlsRowContent != null && controlsRowContent.getVisibility() == VISIBLE;
    }

    /**
     * Closes any option group: size goes back to 1, the chip row is emptied and hidden, and the
     * speed and player buttons are restyled as unselected.
     */
    public final void clearOverlayItems() {
        controlState.size = 1;

        LinearLayout container = controlsRowContent;
        if (container != null) {
            container.setVisibility(GONE);
            container.removeAllViews();
        }
        updateScaleButtons();
    }

    /**
     * Shows the loading overlay for a projection that has not produced a frame yet, or hides it
     * once a frame was presented or when the media is an image.
     */
    public final void showPendingProjection() {
        // Ensure UI updates happen on the main thread
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Off the main thread, PlayerTask selector 4 re-posts this call to the main thread.
            this.mainHandler.post(new PlayerTask(this, 4));
            return;
        }

        LoadingOverlay loading = this.loadingController;
        boolean framePresented = loading.presentedFrame;
        PlayerControlBridge host = loading.session;
        boolean isImageView = host.host.isImage();

        if (!framePresented && !isImageView) {
            loading.cancelSeekFeedback();
            loading.resetStartupSeek();
            // Taken before lastReason is overwritten, so the controls are refreshed only when the
            // overlay was not already showing for this reason.
            boolean wasShowing = loading.loadingVisible
                    && TextUtils.equals(loading.lastReason, "pending-projection");
            loading.lastReason = "pending-projection";
            loading.lastSuppressedState = 0;
            loading.resetStutterWatch();
            View overlay = loading.container;
            // Show times are stamped only when the overlay becomes visible, so repeated calls keep
            // the original start time.
            if (overlay.getVisibility() != View.VISIBLE) {
                loading.loadingShowMs = SystemClock.uptimeMillis();
                loading.loadingStartMs = loading.loadingShowMs;
                LegacyPlayerUtils.logPlayback("loading-show", "reason=pending-projection");
            }
            // The text reads loading.
            loading.messageView.setText("正在加载...");
            overlay.setVisibility(View.VISIBLE);
            loading.loadingVisible = true;
            loading.hintContainer.setVisibility(View.GONE);
            loading.handler.removeCallbacks(loading.feedbackPollTask);
            loading.handler.removeCallbacks(loading.maxDurationTask);
            // The hint poll runs after 500 ms and the timeout after 8000 ms. Both are removed
            // first, so each is queued once.
            loading.handler.postDelayed(loading.feedbackPollTask, 500L);
            loading.handler.postDelayed(loading.maxDurationTask, 8000L);
            updateDebugInfo();
            // Diagnostics are refreshed and published after the overlay state changes.
            host.notifySurface();
            if (!wasShowing) {
                host.refreshControls();
            }
        } else {
            // A frame already presented, or image media, ends the loading state instead.
            loading.hideLoading("pending-projection-presented-frame", true);
        }
    }

    /**
     * Commits the seek target built up by the keys. The target is consumed first, so a second call
     * does nothing, and it is then sent to the session as a local UI seek.
     */
    public final void commitPendingSeek() {
        this.mainHandler.removeCallbacks(this.commitSeekTask);
        if (this.lastTapTime < 0L) return;

        long positionMs = this.lastTapTime;
        this.lastTapTime = -1L;
        this.currentState = 0;

        // The seek needs both a host controller and a session, but the bars are updated to the
        // target either way.
        if (this.controlListener != null && this.player != null) {
            this.player.seek(positionMs, SeekSource.LOCAL_UI);
        }

        // The passive bar reappears unless the speed menu is active, and the 5 s hide is re-armed.
        PlaybackSpeedState state = (PlaybackSpeedState) controlState.buffer;
        if (!state.active) {
            this.bottomBar.setVisibility(View.VISIBLE);
        }
        this.updateProgress(positionMs, this.getDuration());
        this.updateDebugInfo();
        this.scheduleAutoHide();
    }

    /**
     * Shows a message for durationMs and clears any sticky error state. An empty message hides the
     * view and arms no timer; a negative duration is treated as 0.
     */
    public final void showTemporaryMessage(long durationMs, String message) {
        Handler handler = this.mainHandler;
        handler.removeCallbacks(this.hideMessageTask);

        this.controlsVisible2 = false;
        this.hasAudioTrack = false;
        this.hideInfoLabels();

        this.deferControls = false;
        this.messageView.setText(message);
        this.messageView.setVisibility(message.length() == 0 ? View.GONE : View.VISIBLE);
        this.messageView.bringToFront();

        if (message.length() > 0) {
            handler.postDelayed(this.hideMessageTask, Math.max(0L, durationMs));
        }
    }

    /**
     * Without a session the decision for position 0 and no source is used, so callers never see
     * null.
     */
    public final PlaybackDecision playbackDecision() {
        return player == null ? PlaybackDecision.decide(0L, null) : player.getPlaybackDecision();
    }

    /**
     * Switches from the passive bar to the interactive controls panel, refreshing its toggle,
     * chips and times, then arms the 5 s hide. A decision without prefetch hides both instead.
     */
    public final void updateProgressViews() {
        boolean progressAllowed = playbackDecision().allowsPrefetch;
        if (!progressAllowed) {
            controlsPanel.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            updateDebugInfo();
            return;
        }
        controlsPanel.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.GONE);
        PlayPauseIcon menu = this.controlsBackButton;
        if (menu != null) {
            menu.setShape(this.playbackState2);
            this.rebuildSpeedOptions();
        }

        // 使用播放会话中的权威值更新进度
        long realtimePositionMs = getCurrentPosition();
        long realtimeDurationMs = getDuration();
        updateProgress(realtimePositionMs, realtimeDurationMs);
        updateDebugInfo();
        scheduleAutoHide();
    }

    public final long getCurrentPosition() {
        return player == null ? 0L : this.player.pollPosition().positionMs;
    }

    /**
     * Routes a user message. Type 1 is dropped entirely. Other types are forwarded to the host
     * when forward is set and then shown: type 3 becomes a sticky error that hides all controls
     * and has no hide timer, and any other type shows for 3 s.
     */
    public final void handlePlaybackEvent(OverlayMessage event, boolean forward) {
        final int EVENT_TOAST = 1;
        final int EVENT_ERROR = 3;

        int type = event.type;

        if (type == EVENT_TOAST) {
            return;
        }

        if (forward) {
            ControlListener listener = controlListener;
            if (listener != null) {
                ((PlaybackCallbacks) listener).showUserMessage(event);
            }
        }

        String msg = (String) event.text;
        if (type == EVENT_ERROR) {
            mainHandler.removeCallbacks(hideMessageTask);
            controlsVisible2 = false;
            hasAudioTrack = false;
            if (msg.length() == 0) {
                // Empty error text is replaced by: playback failed, try another video.
                msg = "播放失败，请换一个视频再试";
            }
            hideInfoLabels();
            hideAllControls();
            deferControls = true;
            messageView.setText(msg);
            messageView.setVisibility(View.VISIBLE);
            messageView.bringToFront();
        } else {
            showTemporaryMessage(3000L, msg);
        }
    }

    // ---- from PlayerView.3: public final class PlayerView extends FrameLayout implements PlayerListener, MediaEventSink {
    public boolean hintShown;
    /**
     * hintSuspended records that the remote-stream hint was hidden because the center prompt
     * covered it; hintShown, the field above, records that the hint was already shown for this
     * media. refreshHint uses both, and onMediaChanged resets them.
     */
    public boolean hintSuspended;
    /**
     * True while bufferingTask is queued by setProgressVisible.
     */
    public boolean progressIndicatorPending;
    /**
     * Keeps applyVideoLayer from queuing enhancedRetryTask more than once.
     */
    public boolean enhancedRetryScheduled;
    public boolean layoutPending;
    /**
     * Number of seek-key presses since the current seek target was seeded; the third and later
     * presses step 30 s.
     */
    public int seekKeyRepeat;
    /**
     * Media that onMediaChanged last reset for; compared with the next media when deciding whether
     * to keep the video through a handoff.
     */
    public MediaSource2 currentMedia;
    public boolean controlsShown;
    public float touchDownX;
    public float touchDownY;
    public boolean scrubbing;
    /**
     * True while output goes to the enhanced surface.
     */
    public boolean enhancedRendering;
    /**
     * Set by fallbackToPlainVideo and cleared only by onMediaChanged; while set, applyVideoLayer
     * keeps enhanced output off.
     */
    public boolean enhancementFallback;
    /**
     * Size of enhancedSurface; applyVideoLayer delivers that surface only while both values are
     * positive.
     */
    public int enhancedSurfaceWidth;
    public int enhancedSurfaceHeight;
    /**
     * Bumped whenever enhancement eligibility or its reason changes, and appended to delivery
     * reasons as -g followed by the number.
     */
    public long surfaceGeneration;
    /**
     * Last eligibility and, together with enhancementReason, the last reason seen by
     * applyVideoLayer.
     */
    public boolean enhancementEligible;
    /**
     * Last surface, size and enhanced flag passed to the session's setSurface. surfaceDelivered
     * says the record is valid, and updateSurface skips a call that matches it.
     */
    public Surface deliveredSurface;
    public int deliveredWidth;
    public int deliveredHeight;
    public boolean deliveredEnhanced;
    public boolean surfaceDelivered;
    /**
     * Ordinary surface and the media generation it was delivered for; isVideoFrameReady checks
     * both.
     */
    public Surface ordinarySurface;
    /**
     * Input mode: 1 after a key and 2 after a touch; setControlMode reacts only to changes.
     */
    public int controlMode;
    public long lastInteractionTime;
    public String enhancementReason;
    public long ordinarySurfaceGeneration;
    /**
     * Media generation last seen by syncPlayerState; a change resets the loading overlay.
     */
    public long playbackGeneration;
    public TextView statusText;

    /** 向播放器下发输出 Surface，并记录本次投递的代次。 */
    public final void updateSurface(Surface surface, int width, int height, String reason, boolean enhanced) {
        PlaybackSession session = player;
        EncryptedPayload pending = null;
        // Without a session the delivery record is forgotten, so the same surface is delivered
        // again once a session is bound.
        if (session == null) {
            surfaceDelivered = false;
            deliveredSurface = null;
            deliveredWidth = 0;
            deliveredHeight = 0;
            deliveredEnhanced = false;
            return;
        }
        // Negative sizes are clamped to 0 before they are compared and delivered.
        int safeWidth = Math.max(0, width);
        int safeHeight = Math.max(0, height);
        // 目标未变化时不重复下发
        if (surfaceDelivered && surface == deliveredSurface && safeWidth == deliveredWidth
                && safeHeight == deliveredHeight && enhanced == deliveredEnhanced) {
            return;
        }
        // The record is written before setSurface, so it stands even if that call throws.
        surfaceDelivered = true;
        deliveredSurface = surface;
        deliveredWidth = safeWidth;
        deliveredHeight = safeHeight;
        deliveredEnhanced = enhanced;
        PlaybackSession owner = player;
        RenderTargetState tracker = animator;
        // Each delivery takes the next tracker generation (for example 7 becomes 8) and counts as
        // in flight while setSurface runs. The recorded generation ties the tracker entry to
        // this specific attempt.
        tracker.pendingCount++;
        long generation = tracker.requestId + 1L;
        tracker.requestId = generation;
        try {
            owner.setSurface(surface, safeWidth, safeHeight, reason, enhanced);
        } finally {
            // This runs even when setSurface throws, so every attempt is recorded. The
            // exception still propagates, and notifySurface is then skipped. The surface counts as
            // current only if this session is still the player and the session itself confirms it.
            long sessionGeneration = owner.getSurfaceGeneration();
            animator.updateRenderState(generation, owner, surface, enhanced, sessionGeneration,
                    owner == player && owner.isSurfaceCurrent(surface, enhanced, sessionGeneration));
            RenderTargetState current = animator;
            // 投递全部结束后，才处理期间被推迟的帧回调
            if (current.pendingCount == 0) {
                MediaSpan frame = current.eventSink;
                if (frame != null) {
                    pending = new EncryptedPayload(current.decoderInfo, frame, 13);
                    current.decoderInfo = null;
                    current.eventSink = null;
                }
            }
            if (pending != null) {
                onVideoFrameRendered((PlaybackSession) pending.first, (MediaSpan) pending.second);
            }
        }
        // Reached only when setSurface returned normally; the new surface state is published to
        // the host.
        notifySurface();
    }

    /**
     * Switches between key mode (1) and touch mode (2), once per change. Key mode hides the
     * controls panel and its chips, and leaves zoom when the viewport is flipped with maxZoom 2.
     * Touch mode resets the speed menu and hides the passive and menu bars.
     */
    public final void setControlMode(int mode) {
        if (controlMode == mode) {
            return;
        }
        controlMode = mode;
        if (mode == 1) {
            controlsPanel.setVisibility(GONE);
            clearOverlayItems();
            ViewportConfig config;
            if (player == null) {
                config = ViewportConfig.DEFAULT;
            } else {
                config = player.getViewportConfig();
            }
            if (config.flipped && config.maxZoom == 2) {
                exitZoomMode();
            }
        } else {
            ((PlaybackSpeedState) controlState.buffer).reset();
            bottomPanel2.setVisibility(GONE);
            bottomBar.setVisibility(GONE);
        }
        cancelAutoHideIfIdle();
    }

    /**
     * Posts a surface delivery (DispatchTask selector 16) only while video plays on the ordinary
     * surface: a session is bound, both surface views are visible, enhanced output is off, and the
     * media is video.
     */
    public final void scheduleSurfaceUpdate(String reason) {
        if (player != null && surfaceContainer.getVisibility() == VISIBLE
                && surfaceContainer.getSurfaceView().getVisibility() == VISIBLE
                && !enhancedRendering && isVideoContent()) {
            mainHandler.post(new DispatchTask(this, reason, 16));
        }
    }

    /**
     * Uses the brand badge as a hint over remote streams. The hint stays off while the center
     * prompt is visible, which hintSuspended remembers, is shown once after the first presented
     * frame, and is hidden for all other media.
     */
    public final void refreshHint() {
        if (brandBar != null && sourceOptions.isUsable()
                && LegacyPlayerUtils.isRemoteStream(player == null ? null : player.getCurrentMedia(), playbackDecision().useRemoteSource)) {
            if (centerActionLayout.getVisibility() == VISIBLE) {
                setHintVisible(false);
                hintSuspended = true;
                return;
            }
            // The first pass after the prompt goes away lifts the suspension and hides the badge;
            // it is shown again only if it has not been shown yet.
            if (hintSuspended) {
                hintSuspended = false;
                hideHint();
            }
            if (loadingController.presentedFrame && !hintShown) {
                hintShown = true;
                setHintVisible(true);
                return;
            }
            if (!hintShown) {
                hideHint();
            }
            return;
        }
        hideHint();
    }

    /**
     * Rounds to the nearest pixel: 25 dp at density 1.5 gives 37.5 + 0.5, truncated to 38.
     */
    public final int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5F);
    }

    /** 媒体变化时重置所有与旧媒体绑定的渲染状态。 */
    public final void onMediaChanged(MediaSource2 media) {
        // Identity key of the media: generation, type and uri joined by '|'. Generation 12 and
        // type VIDEO give '12|VIDEO|' followed by the uri; null media gives the empty key.
        long mediaGeneration = player == null ? 0L : player.mediaGeneration;
        String mediaKey;
        if (media == null) {
            mediaKey = "";
        } else {
            mediaKey = mediaGeneration + "|" + media.type + "|" + media.uri;
        }
        // Nothing to reset when the same session already reported the same key.
        if (animator.renderTag == player && animator.renderTagTag.equals(mediaKey)) {
            return;
        }
        // Decided before currentMedia is replaced, because it compares the old media with the new
        // one; only possible when the session is unchanged.
        boolean retainVideo = animator.renderTag == player
                && MediaSourceUtils.isQualityEnhancementEligible(currentMedia, playbackState2, loadingController.presentedFrame, media);
        enhancementFallback = false;
        enhancedRendering = false;
        DeferredSurfaceState deferred = gestureDetectorState;
        // The deferred enhanced-surface state and the ordinary surface belong to the old media and
        // are forgotten.
        deferred.surface = null;
        deferred.pending = false;
        deferred.pendingTime = -1L;
        deferred.paused = false;
        ordinarySurfaceGeneration = -1L;
        ordinarySurface = null;
        resetSurface();
        SuperResolutionView view = videoView;
        // Bumping pendingGeneration makes the value captured by any earlier GlFrameTask stale, and
        // the last frame is dropped.
        view.renderFlow.pendingGeneration += 1L;
        view.frameReady = false;
        view.lastFrame = null;
        view.resetFrame();
        resetPlaybackState();
        surfaceDelivered = false;
        deliveredSurface = null;
        deliveredWidth = 0;
        deliveredHeight = 0;
        deliveredEnhanced = false;
        animator.renderTag = player;
        animator.renderTagTag = mediaKey;
        currentMedia = media;
        LoadingOverlay overlay = loadingController;
        overlay.resetStartupSeek();
        SeekFeedbackTracker metrics = overlay.seekTracker;
        metrics.generation = 0L;
        metrics.latestRequestedId = 0L;
        metrics.latestConfirmedId = 0L;
        metrics.pendingSeekId = -1L;
        overlay.handoffRetained = retainVideo;
        overlay.reset();
        if (retainVideo) {
            overlay.hideLoading("video-handoff-new-media", true);
        }
        hintShown = false;
        hintSuspended = false;
        hideHint();
    }

    public final long getDuration() {
        return player != null ? Math.max(0L, player.getDuration()) : 0L;
    }

    public final void syncPlayerState() {
        PlaybackSession session = player;
        int qualityIndex = 0;
        long generation = 0L;
        if (session == null) {
            bindMedia(null);
            updateProgress(0L, 0L);
            positionText.setText("");
            controlsTitleView.setText("");
            playbackConfig = PlaybackConfig.DEFAULT;
            hintShown = false;
            hintSuspended = false;
            hideHint();
            hideHint();
            updateDebugInfo();
            return;
        }
        PlaybackControlHolder holder = controlState;
        int qualityMode = player.getAdapterKind();
        PlaybackSpeedState menuState = (PlaybackSpeedState) holder.buffer;
        if (qualityMode == 0 || qualityMode == 4) {
            qualityMode = 3;
        }
        menuState.qualityValue = qualityMode;
        int[] qualityModes = {3, 5};
        for (int i = 0; i < 2; i++) {
            if (qualityModes[i] == qualityMode) {
                qualityIndex = i;
                break;
            }
        }
        menuState.qualityIndex = qualityIndex;
        float speed = player.getPlaybackSpeed();
        PlaybackSpeedState speedState = (PlaybackSpeedState) controlState.buffer;
        speedState.speed = speed;
        speedState.speedIndex = PlaybackSpeedState.nearestSpeedIndex(speed);
        MediaSource2 media = player.getCurrentMedia();
        onMediaChanged(media);
        if (player != null) {
            generation = player.getMediaGeneration();
        }
        if (generation != playbackGeneration) {
            playbackGeneration = generation;
            loadingController.onPlaybackError();
        }
        bindMedia(media);
        if (!playbackDecision().usesCache) {
            ((PlaybackSpeedState) controlState.buffer).reset();
            bottomPanel2.setVisibility(GONE);
            bottomBar.setVisibility(GONE);
            clearOverlayItems();
            controlsPanel.setVisibility(GONE);
        }
        positionText.setText(media != null ? ReceiverSupport.displayNameOf(media) : "");
        controlsTitleView.setText(positionText.getText());
        updateProgress(getCurrentPosition(), getDuration());
        PlayPauseIcon button = controlsBackButton;
        if (button != null) {
            button.setShape(playbackState2);
            rebuildSpeedOptions();
        }
        updateModeButtons();
        PlaybackSession configSession = player;
        playbackConfig = configSession.buildDiagnostics(SessionConfig2.DEFAULT, CapabilityConfig.DEFAULT);
        updateDebugInfo();
        refreshHint();
        updateProgressIndicator();
    }

    public final boolean dispatchTouch(float x, float y) {
        if (player == null) {
            return false;
        }
        // Coordinates are made local to imageContainer. For example, x 300 with a left of 100 gives
        // 200. An empty target leaves the tap unconsumed.
        float localX = x - imageContainer.getLeft();
        float localY = y - imageContainer.getTop();
        String target = findTagAt(imageContainer, localX, localY);
        if (target.length() == 0) {
            return false;
        }
        player.mediaSessionHolder.dispatchTap(target);
        return true;
    }

    public final void rescheduleAutoHide() {
        mainHandler.removeCallbacks(hideControlsTask);
        if (((PlaybackSpeedState) controlState.buffer).active || hasMedia() || isFixedAspect()) {
            mainHandler.postDelayed(hideControlsTask, 5000L);
        }
    }

    /** 遥控器方向键：菜单打开时交给菜单，否则按键累积快进快退。 */
    public final void handleKeyEvent(KeyEvent event, int direction) {
        int action = event.getAction();
        PlaybackControlHolder holder = controlState;
        MediaSource2 media = null;
        ControlsSnapshot snapshot;
        if (action == KeyEvent.ACTION_UP && ((PlaybackSpeedState) holder.buffer).active) {
            snapshot = buildSnapshot();
        } else {
            snapshot = null;
        }
        if (!(snapshot == null ? playbackDecision() : snapshot.state).allowsPrefetch) {
            if (((PlaybackSpeedState) holder.buffer).active) {
                holder.resetState();
                bottomPanel2.setVisibility(GONE);
                cancelAutoHideIfIdle();
            }
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (playbackDecision().useRemoteSource) {
                    handlePlaybackEvent(OverlayMessage.of("live_seek_unsupported", "直播流不支持快进/快退"), true);
                } else {
                    if (player != null) {
                        media = player.getCurrentMedia();
                    }
                    if (media != null && media.type == MediaType.AUDIO) {
                        handlePlaybackEvent(OverlayMessage.of("audio_seek_unsupported", "当前音频不支持快进快退"), true);
                    }
                }
            }
            return;
        }
        PlaybackSpeedState menuState = (PlaybackSpeedState) holder.buffer;
        if (menuState.active && menuState.subState != 1) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                PlaybackParams menuAction = controlState.resolveAction(snapshot.positionMs, snapshot.durationMs, direction);
                updateControlsForState(menuAction, snapshot);
                int type = menuAction.type;
                if (type == 6 || type == 1 && ((PlaybackSpeedState) controlState.buffer).active) {
                    updateTrackViews(snapshot);
                }
                rescheduleAutoHide();
            }
            return;
        }
        // A negative lastTapTime means no seek is pending, so the first press seeds it
        // from the current position. The first two presses step 10 s and later presses step 30 s.
        // Direction 4 moves forward and any other direction moves back. For example, three forward
        // presses from 60000 give 70000, 80000 and 110000.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (lastTapTime < 0L) {
                lastTapTime = getCurrentPosition();
                seekKeyRepeat = 0;
            }
            long step;
            if (++seekKeyRepeat > 2) {
                step = 30000L;
            } else {
                step = 10000L;
            }
            lastTapTime += direction != 4 ? -step : step;
            long target = lastTapTime;
            long duration = getDuration();
            long clamped = Math.max(0L, target);
            if (duration > 0L) {
                clamped = Math.min(duration, clamped);
            }
            lastTapTime = clamped;
            updateProgress(clamped, getDuration());
            boolean preview = playbackDecision().allowsPrefetch;
            View panel = bottomBar;
            if (!preview) {
                panel.setVisibility(GONE);
                updateProgressIndicator();
            } else {
                if (!((PlaybackSpeedState) holder.buffer).active) {
                    panel.setVisibility(VISIBLE);
                }
                showSeekPreview();
                long position = lastTapTime;
                updateProgress(position < 0L ? getCurrentPosition() : position, getDuration());
                updateProgressIndicator();
                scheduleAutoHide();
            }
            // 松手后短暂等待，再提交累积的跳转
            mainHandler.removeCallbacks(commitSeekTask);
            mainHandler.postDelayed(commitSeekTask, 300L);
            return;
        }
        if (event.getAction() == KeyEvent.ACTION_UP && lastTapTime >= 0L) {
            commitPendingSeek();
        }
    }

    public final void updateProgressIndicator() {
        setProgressVisible(areControlsShowing());
    }

    public final boolean pausePlayback() {
        if (playbackState2 == 5 && !playbackDecision().requiresBuffering) {
            if (playbackDecision().useRemoteSource) {
                handlePlaybackEvent(OverlayMessage.of("live_pause_unsupported", "直播流不支持暂停"), true);
            }
            return false;
        }
        ControlListener listener = controlListener;
        if (listener != null) {
            ((PlaybackCallbacks) listener).togglePlayPause();
            return true;
        }
        return false;
    }

    public final void setProgressVisible(boolean show) {
        if (show) {
            if (!progressIndicatorPending) {
                progressIndicatorPending = true;
                mainHandler.removeCallbacks(bufferingTask);
                mainHandler.postDelayed(bufferingTask, 500L);
            }
            return;
        }
        progressIndicatorPending = false;
        mainHandler.removeCallbacks(bufferingTask);
    }

    public final boolean isVideoFrameReady() {
        PlaybackSession session = player;
        boolean ready = false;
        if (session != null && ordinarySurface != null && ordinarySurfaceGeneration == session.getMediaGeneration()) {
            long sessionGeneration = session.getSurfaceGeneration();
            if (animator.matchesRender(session, ordinarySurface, false, sessionGeneration)
                    && session.isSurfaceCurrent(ordinarySurface, false, sessionGeneration)) {
                ready = true;
            }
        }
        return ready;
    }

    /** Logs a layout change of the video container or its surface view with their sizes. */
    public final void logLayoutEvent(String event) {
        View surface = surfaceContainer.getSurfaceView();
        LegacyPlayerUtils.logPlayback(event, "container=" + surfaceContainer.getWidth() + "x" + surfaceContainer.getHeight()
                + " surface=" + surface.getWidth() + "x" + surface.getHeight()
                + " visible=" + (surfaceContainer.getVisibility() == VISIBLE));
    }

    public final void refreshVideoLayer() {
        PlaybackSession session = player;
        QualityEnhancementState state;
        if (session == null) {
            state = QualityEnhancementState.DISABLED;
        } else {
            synchronized (session) {
                state = session.capabilities;
            }
        }
        applyVideoLayer(state, "videoLayerVisible");
    }

    /** Shows the brand bar over a remote stream (auto-hidden like the overlay), or hides it as hideHint does. */
    public final void setHintVisible(boolean visible) {
        if (!visible) {
            hideHint();
            return;
        }
        // Shown like the brand overlay: brought to the front and hidden by captionTask after the
        // overlay timing.
        showOverlay(true);
    }

    /** The option row of the controls panel holds the remote's focus. */
    public final boolean isMenuFocused() {
        return controlsPanel.getVisibility() == VISIBLE && controlsPanel.hasFocus();
    }

    public final void hideHint() {
        mainHandler.removeCallbacks(captionTask);
        View view = brandBar;
        if (view != null) {
            view.setVisibility(GONE);
        }
    }

    public final void refreshVideoLayerFor(String reason) {
        PlaybackSession session = player;
        QualityEnhancementState state;
        if (session == null) {
            state = QualityEnhancementState.DISABLED;
        } else {
            synchronized (session) {
                state = session.capabilities;
            }
        }
        applyVideoLayer(state, reason);
    }

    public final void resetViews() {
        ((PlaybackSpeedState) controlState.buffer).reset();
        clearOverlayItems();
        exitZoomMode();
        bottomPanel2.setVisibility(GONE);
        bottomBar.setVisibility(GONE);
        controlsPanel.setVisibility(GONE);
        mainHandler.removeCallbacks(hideControlsTask);
        mainHandler.removeCallbacks(hideControlsTask);
    }

    /** 按媒体类型和画质增强状态决定视频层与输出 Surface。 */
    public final void applyVideoLayer(QualityEnhancementState state, String reason) {
        if (player == null) {
            return;
        }
        MediaSource2 media = player.getCurrentMedia();
        onMediaChanged(media);
        MediaType type;
        if (media == null) {
            type = null;
        } else {
            type = media.type;
        }
        if (type != MediaType.VIDEO && type != MediaType.HLS && type != MediaType.RTSP && type != MediaType.UNKNOWN) {
            enhancedRendering = false;
            resetSurface();
            videoView.setVisibility(GONE);
            surfaceContainer.setVisibility(GONE);
            surfaceContainer.getSurfaceView().setVisibility(GONE);
            updateSurface(null, 0, 0, reason.concat("-nonVideo"), false);
            return;
        }
        QualityEnhancementState effective;
        if (state == null) {
            effective = QualityEnhancementState.DISABLED;
        } else {
            effective = state;
        }
        boolean eligible = effective.eligible;
        String stateReason = effective.reason;
        boolean wantEnhanced = eligible && !enhancementFallback;
        if (enhancementEligible != eligible || !stateReason.equals(enhancementReason)) {
            enhancementEligible = eligible;
            enhancementReason = stateReason;
            surfaceGeneration += 1L;
            surfaceDelivered = false;
            deliveredSurface = null;
            deliveredWidth = 0;
            deliveredHeight = 0;
            deliveredEnhanced = false;
        }
        surfaceContainer.setVisibility(VISIBLE);
        videoView.setVideoSize(player.getVideoSize());
        if (!wantEnhanced) {
            enhancedRendering = false;
            surfaceContainer.getSurfaceView().setVisibility(VISIBLE);
            scheduleSurfaceUpdate(reason + "-enhancedOff-" + stateReason + "-g" + surfaceGeneration);
            if (isVideoFrameReady()) {
                videoView.setVisibility(GONE);
            }
            return;
        }
        boolean wasEnhanced = enhancedRendering;
        int state2 = player.getPlaybackState();
        boolean frameReady = isVideoFrameReady();
        // 普通画面出首帧前不切换到增强层
        if (!wasEnhanced && (state2 != 5 || !frameReady)) {
            surfaceContainer.getSurfaceView().setVisibility(VISIBLE);
            scheduleSurfaceUpdate(reason.concat("-awaitOrdinaryFirstFrame"));
            return;
        }
        videoView.setVisibility(VISIBLE);
        SuperResolutionView view = videoView;
        long pendingGeneration = view.renderFlow.pendingGeneration;
        GlFrameTask frameTask = new GlFrameTask(view, pendingGeneration, 0);
        GLSurfaceView glView = view.glView;
        if (glView != null) {
            try {
                glView.queueEvent(frameTask);
            } catch (RuntimeException ignored) {
            }
        }
        Surface surface = enhancedSurface;
        if (surface != null && surface.isValid() && enhancedSurfaceWidth > 0 && enhancedSurfaceHeight > 0) {
            enhancedRendering = true;
            DeferredSurfaceState deferred = gestureDetectorState;
            Surface target = enhancedSurface;
            boolean playing = playbackState2 == 5;
            long now = SystemClock.uptimeMillis();
            if (deferred.surface != target) {
                deferred.pending = false;
                deferred.pendingTime = -1L;
                deferred.paused = false;
                deferred.surface = target;
            }
            deferred.updatePendingState(now, playing);
            updateSurface(enhancedSurface, enhancedSurfaceWidth, enhancedSurfaceHeight,
                    TextUtil.builder(reason, "-enhancedActive-g").append(surfaceGeneration).toString(), true);
            if (!enhancedRetryScheduled) {
                enhancedRetryScheduled = true;
                mainHandler.postDelayed(enhancedRetryTask, 1000L);
            }
            return;
        }
        enhancedRendering = false;
        surfaceContainer.getSurfaceView().setVisibility(VISIBLE);
        scheduleSurfaceUpdate(reason + "-awaitEnhancedSurface-g" + surfaceGeneration);
    }

    @Override
    public final boolean shouldHandle(Command command) {
        return false;
    }

    @Override
    public final void onAttach(HostContext context) {
        DispatchDefaults.onAttach(this, context);
    }

    public final DisplayMode getDisplayMode(ZoomState transform) {
        ViewportConfig config;
        if (player == null) {
            config = ViewportConfig.DEFAULT;
        } else {
            config = player.getViewportConfig();
        }
        CanvasState descriptor;
        if (player == null) {
            descriptor = CanvasState.EMPTY;
        } else {
            descriptor = player.mediaSessionHolder.currentCanvas();
        }
        WindowState entry = descriptor.getFocusedWindow();
        boolean panEnabled = isPanEnabled();
        String entryLabel = entry == null ? "" : entry.windowId;
        int scaleMode = config.orientation;
        String modeName = scaleMode == 1 ? "FIT_INSIDE"
                : scaleMode == 2 ? "FIT_WIDTH"
                : scaleMode == 3 ? "FIT_HEIGHT"
                : scaleMode == 4 ? "ACTUAL_SIZE"
                : scaleMode == 5 ? "MANUAL" : "null";
        String key = new StringBuilder().append(descriptor.canvasId).append(':').append(descriptor.layout).append(':')
                .append(descriptor.currentPageStart).append(':').append(entryLabel).append(':').append(modeName)
                .append(':').append(config.scale).toString();
        if (transform != null && config.imageWidth > 0 && config.imageHeight > 0
                && config.viewportWidth > 0 && config.viewportHeight > 0) {
            float scale = (transform.baseFitMode != 5 ? baseScale(transform.baseFitMode, config) : 1.0F) * transform.zoomFactor;
            float scaledWidth = config.imageWidth * scale;
            float scaledHeight = config.imageHeight * scale;
            boolean pannableX = panEnabled && scaledWidth > config.viewportWidth + 0.5F;
            boolean pannableY = panEnabled && scaledHeight > config.viewportHeight + 0.5F;
            float offsetX = centerOffset(scaledWidth, transform.centerX, config.viewportWidth);
            float offsetY = centerOffset(scaledHeight, transform.centerY, config.viewportHeight);
            return new DisplayMode(key, transform.baseFitMode, transform.zoomFactor, pannableX, pannableY,
                    !pannableX || offsetX >= -0.5F, !pannableX || offsetX <= config.viewportWidth - scaledWidth + 0.5F,
                    !pannableY || offsetY >= -0.5F, !pannableY || offsetY <= config.viewportHeight - scaledHeight + 0.5F);
        }
        return new DisplayMode(key, config.orientation, config.scale, panEnabled && config.canPanX,
                panEnabled && config.canPanY, config.isWithinLeftBound(), config.isWithinRightBound(), config.isWithinTopBound(),
                config.isWithinBottomBound());
    }

    @Override
    public final void onCommand(HostContext context, Command command) {
        DispatchDefaults.onCommand(this, context, command);
    }

    @Override
    public final boolean dispatchCommand(HostContext context, Command command) {
        return DispatchDefaults.dispatchCommand(this, context, command);
    }

    // ---- from PlayerView.4: public final class PlayerView extends FrameLayout implements PlayerListener, PlaybackInfoListener {
    // Key and touch input, media info and error callbacks, and the zoom state calculation.
    // Members used here that are declared in other parts of this class:
    //   public static float computeScale(int mode, ViewportConfig viewport)
    //   public final void resetTouchState()
    //   public final void hideAllControls()
    //   public final PlaybackSnapshot buildSnapshot()
    //   public final void refreshControls()
    //   public final void clearMessage()
    //   public final void handleDisconnect()
    //   public final void resetQualityMenu()
    //   public final PlaybackDecision getPlaybackState()
    //   public final long getCurrentPosition()
    //   public final void handlePlaybackEvent(OverlayMessage message, boolean flag)
    //   public final void setControlMode(int mode)
    //   public final long getDuration()
    //   public final void rescheduleAutoHide()
    //   public final void handleKeyEvent(KeyEvent event, int keyAction)
    //   public final void hideVideoLayer()
    //   public final void resetViews()
    //   public final DisplayMode createDisplayState(ZoomState zoom)
    //   public final boolean isImage()
    //   public final void hideAllControls()
    //   public final void updateGroupSwitcher()
    //   public final void handlePlayerEvent(PlaybackParams params)
    //   public final void handleCommand(TransformEvent event)
    //   public final void updateControlsForState(PlaybackParams params, PlaybackSnapshot snapshot)
    //   public final void refreshControls3()
    //   public final void updateTrackViews(PlaybackSnapshot snapshot)
    //   public final void hideControls()

    private static final int ACTION_NONE = 0;
    private static final int ACTION_SELECT = 1;
    private static final int ACTION_PLAY_PAUSE = 2;
    private static final int ACTION_LEFT = 3;
    private static final int ACTION_RIGHT = 4;
    private static final int ACTION_UP = 5;
    private static final int ACTION_DOWN = 6;
    private static final int ACTION_BACK = 7;
    private static final int ACTION_MENU = 8;

    public ControlListener eventListener;
    public boolean hasPendingFrame;
    public boolean controlsLocked2;
    public boolean isDoubleTapPending;
    public boolean isLoading;
    public ZoomState currentZoom;
    public DummyPlayerComponents bufferPolicy;
    public int playbackState2;
    public String activeKey = "";
    public final DoubleTapDetector doubleTapDetector;
    public final DeferredSurfaceState gestureDetectorState;

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        if (event == null) {
            return super.dispatchKeyEvent(event);
        }

        if (event.getAction() == KeyEvent.ACTION_DOWN && isImage() && controlsVisible2 && !deferControls) {
            clearMessage();
        }

        boolean handled = true;
        int keyAction = ACTION_NONE;
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            keyAction = ACTION_SELECT;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_SPACE) {
            keyAction = ACTION_PLAY_PAUSE;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            keyAction = ACTION_LEFT;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            keyAction = ACTION_RIGHT;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            keyAction = ACTION_UP;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            keyAction = ACTION_DOWN;
        } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            keyAction = ACTION_BACK;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            keyAction = ACTION_MENU;
        }

        ControlListener callback = eventListener;
        if (callback != null) {
            PlaybackCallbacks callbacks = (PlaybackCallbacks) callback;
            OverlayRootView overlayRoot;
            synchronized (callbacks.playerHost) {
                overlayRoot = callbacks.playerHost.overlayView;
            }
            if (overlayRoot != null && overlayRoot.handleKey(event)) {
                return true;
            }
        }

        // Other unmapped keys are left to the framework, so they never reach the panels or the
        // player.
        if (keyAction == ACTION_NONE) {
            return super.dispatchKeyEvent(event);
        }

        if (aspectControl.isOpen()) {
            CenterActionController panel = aspectControl;
            if (!panel.isOpen()) {
                handled = false;
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                int type = (keyAction == ACTION_SELECT ? PlaybackParams.pause()
                        : keyAction == ACTION_BACK ? PlaybackParams.fastForward() : PlaybackParams.DEFAULT).type;
                if (type == 2 && panel.canDismiss()) {
                    PlayerView host = panel.host.host;
                    host.resetViews();
                    panel.container.setVisibility(View.GONE);
                    ControlListener listener = host.controlListener;
                    if (listener != null) {
                        ((PlaybackCallbacks) listener).togglePlayPause();
                    }
                } else if (type == 8) {
                    panel.host.host.hideControls();
                }
            }
            return handled;
        }

        setControlMode(1);
        if (isImage()) {
            if (!event.isCanceled()) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    handleCommand(new TransformEvent(1, keyAction, 0, -1, 0f, 0f, 0f, 0f));
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    handleCommand(new TransformEvent(2, keyAction, 0, -1, 0f, 0f, 0f, 0f));
                }
            }
            return true;
        }

        if (isAudioOnly()) {
            if (keyAction == ACTION_LEFT || keyAction == ACTION_RIGHT) {
                handleKeyEvent(event, keyAction);
                return true;
            }
            if (event.getAction() != KeyEvent.ACTION_UP) return handled;

            boolean canControl = playbackDecision().allowsPrefetch;
            long pos = getCurrentPosition();
            long dur = getDuration();

            PlaybackParams action = PlaybackParams.DEFAULT;
            if (keyAction == ACTION_SELECT || keyAction == ACTION_PLAY_PAUSE) {
                action = PlaybackParams.pause();
            } else if (keyAction == ACTION_LEFT) {
                if (canControl) {
                    action = PlaybackParams.seekBy(Math.max(0L, pos - 10000L));
                }
            } else if (keyAction == ACTION_RIGHT) {
                if (canControl) {
                    long target = pos + 10000L;
                    action = PlaybackParams.seekBy(dur > 0L ? Math.min(dur, target) : target);
                }
            } else if (keyAction == ACTION_BACK) {
                action = PlaybackParams.fastForward();
            } else if (keyAction == ACTION_MENU || keyAction == ACTION_DOWN || keyAction == ACTION_UP) {
                action = PlaybackParams.stop();
            }

            handlePlayerEvent(action);
            int type = action.type;
            if (type == 1 && (keyAction == ACTION_MENU || keyAction == ACTION_DOWN || keyAction == ACTION_UP)) {
                refreshControls();
            } else if (type == 1) {
                return false;
            }
            return true;
        }

        if (keyAction == ACTION_LEFT || keyAction == ACTION_RIGHT) {
            handleKeyEvent(event, keyAction);
            return true;
        }
        if (event.getAction() != KeyEvent.ACTION_UP) {
            return true;
        }

        int pState = playbackState2;
        boolean emptyOrImage = isImage();
        if (pState == 6 && !emptyOrImage && !((PlaybackSpeedState) controlState.buffer).active) {
            ControlsSnapshot snapshot;
            if (keyAction != ACTION_MENU && keyAction != ACTION_UP) {
                snapshot = null;
            } else {
                snapshot = buildSnapshot();
            }
            PlaybackParams action;
            if (keyAction == ACTION_SELECT || keyAction == ACTION_PLAY_PAUSE) {
                action = PlaybackParams.pause();
            } else if (keyAction == ACTION_UP || keyAction == ACTION_MENU) {
                action = PlaybackParams.rewind();
            } else if (keyAction == ACTION_BACK) {
                action = PlaybackParams.fastForward();
            } else {
                action = PlaybackParams.DEFAULT;
            }

            int type = action.type;
            if (type == 2) {
                hideAllControls();
            } else if (type == 6) {
                if (snapshot != null) {
                    if (snapshot.state.usesCache) {
                        PlaybackSpeedState p = (PlaybackSpeedState) controlState.buffer;
                        p.active = true;
                        p.mode = 1;
                        p.subState = 2;
                        p.speedIndex = PlaybackSpeedState.nearestSpeedIndex(p.speed);
                        // position of the current quality among the selectable ones, the first if absent
                        int q = p.qualityValue;
                        int[] qs = {3, 5};
                        int qi = 0;
                        for (int i = 0; i < qs.length; i++) {
                            if (qs[i] == q) {
                                qi = i;
                                break;
                            }
                        }
                        p.qualityIndex = qi;
                        updateControlsForState(action, snapshot);
                        updateTrackViews(snapshot);
                        rescheduleAutoHide();
                        return true;
                    }
                    resetQualityMenu();
                }
            } else if (type == 8) {
                hideControls();
            } else if (keyAction != ACTION_DOWN) {
                return false;
            }
            return true;
        }

        PlaybackControlHolder holder = controlState;
        if (!((PlaybackSpeedState) holder.buffer).active
                && keyAction != ACTION_MENU && keyAction != ACTION_DOWN && keyAction != ACTION_UP) {
            PlaybackParams action = holder.resolveAction(getCurrentPosition(), getDuration(), keyAction);
            handlePlayerEvent(action);
            refreshControls3();
            rescheduleAutoHide();
            return action.type != 1;
        }

        ControlsSnapshot bs = buildSnapshot();
        boolean cv = bottomBar.getVisibility() == View.VISIBLE;
        PlaybackControlHolder bsm = controlState;
        PlaybackSpeedState p = (PlaybackSpeedState) bsm.buffer;
        boolean active = p.active;
        int p2 = playbackState2;
        if (!active && cv && p2 != 10 && (keyAction == ACTION_UP || keyAction == ACTION_MENU)) {
            if (!bs.state.usesCache) {
                hideAllControls();
                return true;
            }
            p.active = true;
            p.mode = 1;
            p.subState = 2;
            p.speedIndex = PlaybackSpeedState.nearestSpeedIndex(p.speed);
            // position of the current quality among the selectable ones, the first if absent
            int q = p.qualityValue;
            int[] qs = {3, 5};
            int qi = 0;
            for (int i = 0; i < qs.length; i++) {
                if (qs[i] == q) {
                    qi = i;
                    break;
                }
            }
            p.qualityIndex = qi;
            updateControlsForState(PlaybackParams.rewind(), bs);
            updateTrackViews(bs);
            rescheduleAutoHide();
            return true;
        }

        if (bs.state.usesCache || keyAction != ACTION_DOWN && keyAction != ACTION_MENU && keyAction != ACTION_UP) {
            PlaybackParams action = bsm.resolveAction(bs.positionMs, bs.durationMs, keyAction);
            updateControlsForState(action, bs);
            int type = action.type;
            if (type == 6 || type == 1 && ((PlaybackSpeedState) controlState.buffer).active) {
                updateTrackViews(bs);
            }
            rescheduleAutoHide();
            return action.type != 1;
        }
        hideAllControls();
        return true;
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (isImage() && controlsVisible2 && !deferControls) {
                clearMessage();
            }
            setControlMode(2);
            rescheduleAutoHide();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public final void onAttempt(ViewportConfig state) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new DispatchTask(this, state, 14));
            return;
        }
        if (this.isDoubleTapPending) {
            DisplayMode cur = getDisplayMode(null);
            String key = cur.key;
            if (!currentUrl.equals(key)) {
                DragTracker ms = dragTracker;
                // The drag state is reset only when it belongs to other media: a drag tracking
                // another item, or a remembered swipe on another item.
                if ((ms.tracking && !key.equals(ms.itemKey)) || (ms.lastSwipeDirection != 0 && !key.equals(ms.lastSwipeKey))) {
                    ms.tracking = false;
                    ms.itemKey = "";
                    ms.axis = 1;
                    ms.direction = 0;
                    ms.continuingSwipe = false;
                    ms.totalDx = 0f;
                    ms.totalDy = 0f;
                    ms.clearLastSwipe();
                    ms.swipeFired = false;
                }
                resetTouchState();
                controlsLocked2 = false;
            }
        }

        updateGroupSwitcher();

        rescheduleAutoHide();
    }

    public final ZoomState currentZoom() {
        ViewportConfig viewport;
        if (player == null) {
            viewport = ViewportConfig.DEFAULT;
        } else {
            viewport = player.getViewportConfig();
        }
        WindowState item = (player == null ? CanvasState.EMPTY : player.mediaSessionHolder.currentCanvas()).getFocusedWindow();
        ZoomState current;
        if (item == null) {
            current = ZoomState.DEFAULT;
        } else {
            current = item.zoom;
        }
        if (viewport.imageWidth > 0 && viewport.imageHeight > 0
                && viewport.viewportWidth > 0 && viewport.viewportHeight > 0) {
            int mode = viewport.orientation;
            int fallbackMode = 4;
            if (mode == 5) {
                if (current == null) {
                    mode = viewport.quarterTurns;
                } else {
                    int currentMode = current.baseFitMode;
                    mode = currentMode != 5 ? currentMode : fallbackMode;
                }
            } else if (mode != 2 && mode != 3 && mode != 4) {
                mode = 1;
            }
            float baseScale = baseScale(mode, viewport);
            float scale = baseScale > 0.0F ? viewport.scale / baseScale : current.zoomFactor;
            Object defaultZoom = ZoomState.DEFAULT;
            // visible center as a fraction of the scaled content, 0.5 when there is no content
            float scaledWidth = viewport.scale * viewport.imageWidth;
            float pivotX = scaledWidth <= 0.0F ? 0.5F
                    : Math.max(0.0F, Math.min(1.0F, (viewport.viewportWidth * 0.5F - viewport.offsetX) / scaledWidth));
            float scaledHeight = viewport.scale * viewport.imageHeight;
            float pivotY = scaledHeight <= 0.0F ? 0.5F
                    : Math.max(0.0F, Math.min(1.0F, (viewport.viewportHeight * 0.5F - viewport.offsetY) / scaledHeight));
            // The scale limits are carried over from the stored zoom, not derived from the viewport.
            return new ZoomState(mode, scale, pivotX, pivotY, current.minScale, current.maxScale);
        }
        return current;
    }

    @Override
    public final void onSpan(MediaSpan cues) {
    }

    @Override
    public final void onAppInfoChanged(PlaybackError info) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new DispatchTask(this, info, 15));
            return;
        }

        PlaybackSession p = this.player;
        if (p != null && p.getPlaybackState() != 10) {
            return;
        }

        this.playbackState2 = 10;

        this.gestureDetectorState.updatePendingState(SystemClock.uptimeMillis(), false);
        this.centerActionLayout.setVisibility(View.GONE);

        this.loadingController.hideLoading("state", true);

        this.hideVideoLayer();

        if (this.playbackDecision().useDirectPlay) {
            String key = info.code;
            OverlayMessage errorMsg = "MEDIA_SOURCE_UNAVAILABLE".equals(key)
                    ? OverlayMessage.error("media_source_unavailable",
                            "投屏源已不可用，请在发送端重新投屏")
                    : ("IMAGE_LOAD_TIMEOUT".equals(key)
                            ? OverlayMessage.error("image_load_timeout", "图片加载超时，请重试")
                            : (info.category == ErrorCategory.NETWORK
                                    ? OverlayMessage.error("image_network_failed",
                                            "图片加载失败，请检查连接后重试")
                                    : OverlayMessage.error("image_load_failed", "图片加载失败，请重试")));
            this.handlePlaybackEvent(errorMsg, true);
        } else {
            if (this.isAudioOnly()) {
                String key = info.code;
                OverlayMessage errorMsg;
                if ("MEDIA_SOURCE_UNAVAILABLE".equals(key)) {
                    errorMsg = OverlayMessage.error("media_source_unavailable",
                            "投屏源已不可用，请在发送端重新投屏");
                } else if ("MEDIA_SOURCE_INTERRUPTED".equals(key)) {
                    errorMsg = OverlayMessage.error("media_source_interrupted",
                            "投屏源连接已中断，请在发送端重试");
                } else {
                    ErrorCategory category = info.category;
                    if (category == ErrorCategory.COMMAND_UNSUPPORTED) {
                        errorMsg = OverlayMessage.warning("operation_unsupported",
                                "当前视频暂不支持该操作");
                    } else if (category == ErrorCategory.FORMAT_UNSUPPORTED) {
                        errorMsg = OverlayMessage.error("audio_format_unsupported",
                                "当前音乐格式不支持");
                    } else if (category == ErrorCategory.NETWORK) {
                        errorMsg = OverlayMessage.error("audio_network_failed",
                                "音乐加载失败，请检查网络后重试");
                    } else {
                        errorMsg = OverlayMessage.error("audio_playback_failed",
                                "音乐播放失败，请换一个文件再试");
                    }
                }
                this.handlePlaybackEvent(errorMsg, true);
            } else if (this.playbackDecision().useRemoteSource) {
                this.handleDisconnect();
            } else {
                String key = info.code;
                OverlayMessage errorMsg;

                if ("LELINK_KEYFRAME_TIMEOUT".equals(key) ||
                    "LELINK_TIME_REBASE_TIMEOUT".equals(key) ||
                    "LELINK_VIDEO_OUTPUT_TIMEOUT".equals(key) ||
                    "LELINK_VIDEO_DRAIN_TIMEOUT".equals(key) ||
                    "LELINK_RETIREMENT_TIMEOUT".equals(key)) {
                    errorMsg = OverlayMessage.error("mirror_recovery_timeout",
                            "镜像恢复超时，请重新投屏");
                } else if ("LELINK_AUDIO_RECOVERY_TIMEOUT".equals(key) ||
                    "LELINK_AUDIO_DEVICE".equals(key) ||
                    "LELINK_AUDIO_OUTPUT_TIMEOUT".equals(key) ||
                    "LELINK_AUDIO_DRAIN_TIMEOUT".equals(key)) {
                    errorMsg = OverlayMessage.error("mirror_audio_recovery_failed",
                            "镜像声音恢复失败，请重新投屏");
                } else if (key != null && key.startsWith("WEB_PAGE_")) {
                    // Web page errors show info.message as the message text.
                    errorMsg = OverlayMessage.error("web_page_failed", info.message);
                } else if (key != null && key.contains("SPEED")) {
                    errorMsg = OverlayMessage.warning("speed_unsupported_normal_speed",
                            "不支持倍速，已恢复 1.0x");
                } else if ("MEDIA_SOURCE_UNAVAILABLE".equals(key)) {
                    errorMsg = OverlayMessage.error("media_source_unavailable",
                            "投屏源已不可用，请在发送端重新投屏");
                } else if ("MEDIA_SOURCE_INTERRUPTED".equals(key)) {
                    errorMsg = OverlayMessage.error("media_source_interrupted",
                            "投屏源连接已中断，请在发送端重试");
                } else {
                    ErrorCategory category = info.category;
                    if (category == ErrorCategory.COMMAND_UNSUPPORTED) {
                        errorMsg = OverlayMessage.warning("operation_unsupported",
                                "当前视频暂不支持该操作");
                    } else if (category == ErrorCategory.FORMAT_UNSUPPORTED) {
                        if (OverlayMessage.isH265Unsupported(info)) {
                            errorMsg = OverlayMessage.error("h265_unsupported",
                                    "当前设备不支持 H.265 视频，请换一个片源再试");
                        } else {
                            errorMsg = OverlayMessage.error("format_unsupported",
                                    "当前视频格式暂不支持");
                        }
                    } else if ((category == ErrorCategory.DECODE
                            || category == ErrorCategory.PLAYER_INTERNAL)
                            && OverlayMessage.isH265Unsupported(info)) {
                        errorMsg = OverlayMessage.error("h265_unsupported",
                                "当前设备不支持 H.265 视频，请换一个片源再试");
                    } else if (category == ErrorCategory.NETWORK) {
                        errorMsg = OverlayMessage.error("network_failed",
                                "连接失败，请检查网络后重试");
                    } else {
                        errorMsg = OverlayMessage.error("playback_failed",
                                "播放失败，请换一个视频再试");
                    }
                }
                this.handlePlaybackEvent(errorMsg, true);
            }
        }
    }

    public final boolean isAudioOnly() {
        PlaybackSession p = this.player;
        MediaSource2 m = (p == null) ? null : p.getCurrentMedia();
        return m != null && m.type == MediaType.AUDIO
                || audioContainer != null && audioContainer.getVisibility() == View.VISIBLE;
    }

    public FrameLayout getContentOverlayHost() {
        return this.bottomPanel;
    }

    public FrameLayout getImageContainer() {
        return this.imageContainer;
    }

    public ImageView getImageSurface() {
        return this.coverImage;
    }

    public SurfaceView getVideoSurface() {
        return this.surfaceContainer.getSurfaceView();
    }

    public PlaybackSnapshot2 getPlaybackUiDiagnostics() {
        return this.lastSnapshot;
    }


    // ---- from PlayerView.5: public final class PlayerView extends FrameLayout implements PlayerListener, NamedThreadFactory {



    public final RenderTargetState animator;





    public float aspectRatio;
    public long lastFrameTime2;
    public long bufferedPosition;



    public PlayerUiCallbacks hostListener;
    public SyncEngine cacheListener;


    @Override
    public final void onSeekResult(SeekResult result) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new DispatchTask(this, result, 13));
            return;
        }
        long generation = result.elapsedMs;
        long seekId = result.durationMs;
        SeekPhase phase = result.phase;
        LoadingOverlay controller = loadingController;
        if (phase == SeekPhase.SEEK_REQUESTED) {
            long fromMs = result.targetMs;
            long targetMs = result.positionMs;
            updateProgress(targetMs, fromMs);
            SeekFeedbackTracker tracker = controller.seekTracker;
            long normalizedGeneration = Math.max(0L, generation);
            // A new generation starts a fresh seek sequence.
            if (tracker.generation != normalizedGeneration) {
                tracker.generation = normalizedGeneration;
                tracker.latestRequestedId = 0L;
                tracker.latestConfirmedId = 0L;
                tracker.pendingSeekId = -1L;
            }
            long normalizedSeekId = Math.max(0L, seekId);
            if (normalizedSeekId > 0L) {
                if (normalizedSeekId <= tracker.latestConfirmedId) {
                    LegacyPlayerUtils.logPlayback("seek-feedback-ignored",
                            ReceiverConstants.startLogLine(generation, "reason=stale-request generation=", " seekId=")
                                    .append(seekId).append(" targetMs=").append(targetMs).toString());
                    return;
                }
                long latestRequested = tracker.latestRequestedId;
                if (normalizedSeekId < latestRequested) {
                    LegacyPlayerUtils.logPlayback("seek-feedback-ignored",
                            ReceiverConstants.startLogLine(generation, "reason=stale-request generation=", " seekId=")
                                    .append(seekId).append(" targetMs=").append(targetMs).toString());
                    return;
                }
                tracker.latestRequestedId = Math.max(latestRequested, normalizedSeekId);
            }
            tracker.pendingSeekId = normalizedSeekId;
            controller.seeking = true;
            controller.targetMs = targetMs;
            controller.fromMs = controller.session.currentPosition();
            controller.seekStartMs = -1L;
            controller.seekStallReported = false;
            boolean wasPresenting = controller.presentedFrame;
            boolean wasSeekPending = controller.seekPending;
            long presentedStartedMs = controller.presentedStartMs;
            long now = SystemClock.uptimeMillis();
            long currentPositionMs = controller.fromMs;
            // A large DLNA seek shortly after the first frame is treated as a resume and deferred.
            if (result.source == SeekSource.DLNA_SEEK
                    && wasPresenting && !wasSeekPending && presentedStartedMs >= 0L && now >= presentedStartedMs
                    && now - presentedStartedMs <= 2000L
                    && Math.abs(Math.max(0L, targetMs) - Math.max(0L, currentPositionMs)) >= 5000L) {
                controller.seekPending = true;
                controller.startupSeeking = true;
                controller.hideLoadingImmediately("startup-resume-seek");
                controller.handler.postDelayed(controller.startupSeekShowTask, 250L);
                controller.handler.postDelayed(controller.startupSeekTask, 3000L);
                StringBuilder builder = new StringBuilder("generation=");
                builder.append(generation);
                ReceiverConstants.appendSeekFields(builder, " seekId=", seekId, " targetMs=");
                LegacyPlayerUtils.logPlayback("startup-seek-deferred", builder.append(targetMs).append(" fromMs=").append(controller.fromMs).toString());
            } else {
                controller.showSeekOverlay("seek-requested");
            }
            return;
        }
        SeekPhase seekConfirmedPhase = SeekPhase.SEEK_CONFIRMED;
        if (phase == seekConfirmedPhase) {
            SeekFeedbackTracker tracker = controller.seekTracker;
            long normalizedGeneration = Math.max(0L, generation);
            if (tracker.generation != normalizedGeneration) {
                tracker.generation = normalizedGeneration;
                tracker.latestRequestedId = 0L;
                tracker.latestConfirmedId = 0L;
                tracker.pendingSeekId = -1L;
            }
            long normalizedSeekId = Math.max(0L, seekId);
            boolean matched;
            if (normalizedSeekId <= 0L) {
                matched = tracker.pendingSeekId == 0L;
            } else {
                tracker.latestConfirmedId = Math.max(tracker.latestConfirmedId, normalizedSeekId);
                long pendingSeekId = tracker.pendingSeekId;
                matched = pendingSeekId > 0L && normalizedSeekId >= pendingSeekId;
            }
            if (matched) {
                tracker.pendingSeekId = -1L;
                if (controller.seeking) {
                    controller.resetStartupSeek();
                    controller.hideLoading("seek-confirmed", true);
                    return;
                }
            }
            LegacyPlayerUtils.logPlayback("seek-feedback-ignored",
                    ReceiverConstants.startLogLine(generation, "reason=stale-confirmation generation=", " seekId=")
                            .append(seekId).toString());
        }
    }

    public final boolean hasMedia() {
        return player != null && player.getViewportConfig().flipped;
    }

    @Override
    public final void onMetadata(InfoSnapshot request) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Off the main thread only the newest request is kept. isPrepared lets just one
            // pendingRequestTask be posted until it is cleared, so bursts collapse into one
            // main-thread pass.
            synchronized (surfaceLock) {
                PlaybackSession session = player;
                if (session == null || request.session != session || !session.isSnapshotCurrent(request)) {
                    return;
                }
                pendingRequest = request;
                if (isPrepared) {
                    return;
                }
                isPrepared = true;
            }
            mainHandler.post(pendingRequestTask);
            return;
        }
        onVideoOutputChanged(request);
    }

    public final boolean isImage() {
        MediaSource2 source;
        if (player == null) {
            source = null;
        } else {
            source = player.getCurrentMedia();
        }
        return source != null && source.type == MediaType.IMAGE;
    }

    @Override
    public final void onManifest(ManifestIndex manifest) {
        // As in PlaybackEventForwarder: a ready manifest reports its playback state.
        CastHelpers.dispatchPlaybackState(this, manifest);
    }

    @Override
    public final void onManifestInfo(ManifestIndex manifest, PlaybackError info) {
        CastHelpers.dispatchIfActive(this, manifest, info);
    }

    @Override
    public final boolean acceptManifest(ManifestIndex manifest, PlaybackError info) {
        return CastHelpers.canHandleEvent(this, manifest, info);
    }

    @Override
    public final boolean accept(PlaybackError info) {
        // Errors are shown through onAppInfoChanged; this view never consumes one here.
        return false;
    }

    @Override
    public final void onManifestAttempt(ManifestIndex state, ViewportConfig selector, CanvasState group) {
        CastHelpers.dispatchIfEnabled(this, state, selector);
    }

    @Override
    public final void onChannel(SessionConfig2 tracks) {
    }

    public final boolean isFixedAspect() {
        return controlState.size != 1;
    }

    @Override
    public final void onSearchMode(MediaStats stats) {
    }

    public final boolean isVideoContent() {
        MediaSource2 source;
        if (player == null) {
            source = null;
        } else {
            source = player.getCurrentMedia();
        }
        if (source == null) {
            return false;
        }
        MediaType type = source.type;
        return type == MediaType.VIDEO || type == MediaType.HLS || type == MediaType.RTSP || type == MediaType.UNKNOWN;
    }

    @Override
    public final void onSource(MediaSource2 item) {
    }

    public final String nextTouchId() {
        return "receiver-touch-" + java.lang.Long.toHexString(++this.lastFrameTime2) + "-" + java.lang.Long.toHexString(System.nanoTime());
    }

    @Override
    public final void onTarget(VideoFormat state) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new DispatchTask(this, state, 12));
            return;
        }
        surfaceContainer.setVideoSize(state);
        videoView.setVideoSize(state);
        SurfaceSize layout = surfaceContainer.getCurrentSurfaceLayout();
        if (player != null && !enhancedRendering && layout != null) {
            PlaybackSession session = player;
            int width = layout.width;
            int height = layout.height;
            PlayerAdapter adapter;
            synchronized (session) {
                if (state == null || state != session.videoSize || width <= 0 || height <= 0
                        || session.adapterReleasePending) {
                    adapter = null;
                } else {
                    adapter = session.adapter;
                }
            }
            if (adapter != null) {
                adapter.setViewportSize(width, height);
            }
        }
        refreshVideoLayer();
    }

    public final void notifySurface() {
        PlaybackSnapshot2 createStatusSnapshot = createStatusSnapshot();
        lastSnapshot = createStatusSnapshot;
        if (hostListener != null) {
            PlaybackCallbacks hostAdapter = (PlaybackCallbacks) hostListener;
            DlnaSession session;
            synchronized (hostAdapter.playerHost) {
                session = hostAdapter.playerHost.activeMedia;
            }
            if (session != null) {
                session.reportUiDiagnostics(createStatusSnapshot);
            }
        }
    }

    public final void applyZoomPan(float x, float y) {
        if (player == null) {
            return;
        }
        ZoomState layout = currentZoom();
        ZoomState candidate = applyPanDelta(layout, player.getViewportConfig(), x, y);
        if (layout == null || candidate == null || layout.baseFitMode != candidate.baseFitMode
                || Float.compare(layout.zoomFactor, candidate.zoomFactor) != 0
                || Float.compare(layout.centerX, candidate.centerX) != 0
                || Float.compare(layout.centerY, candidate.centerY) != 0
                || Float.compare(layout.minScale, candidate.minScale) != 0
                || Float.compare(layout.maxScale, candidate.maxScale) != 0) {
            CanvasState group = player.mediaSessionHolder.currentCanvas();
            SyncEngine synchronizer = cacheListener;
            String frameId = nextTouchId();
            String intentId = nextTouchId();
            long sessionRevision = group.revision;
            if (synchronizer != null && layout != null && candidate != null) {
                // cacheListener must be a FenriBexEngine or this cast throws.
                FenriBexEngine engine = (FenriBexEngine) synchronizer;
                if (engine.beginReceiverGesture(frameId, sessionRevision, layout)) {
                    if (!engine.applyReceiverViewport(frameId, candidate)) {
                        engine.cancelReceiverGesture(frameId, "LOCAL_VIEWPORT_PREVIEW_REJECTED");
                    } else {
                        if (engine.commitOperation(frameId, intentId, candidate)) {
                            return;
                        }
                        engine.cancelReceiverGesture(frameId, "LOCAL_VIEWPORT_COMMIT_REJECTED");
                    }
                }
            }
            Delegate matrix = player.mediaSessionHolder;
            LoaderParams state = ((SessionEndpoint) matrix.host).snapshot();
            // The renderer is panned only when the endpoint state is primed. claim and refresh
            // bracket the access.
            if (state.primed) {
                matrix.claim(state);
                ImageRenderer renderer = state.source;
                // With a full-screen window the pan goes to that window's slot, posted through
                // runOnMain; otherwise it is applied inline to the renderer's own transform.
                if (renderer.viewModel.fullscreenWindowId.length() > 0) {
                    renderer.runOnMain(new ViewportScrollTask(renderer, x, y));
                } else {
                    renderer.transform.translateBy(x, y);
                    renderer.applyViewport(true);
                }
                matrix.refresh(state);
            }
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        logLayoutEvent("attachedToWindow");
    }

    @Override
    public final void onDetachedFromWindow() {
        clearProjectionEnded();
        clearPreDrawListener();
        mainHandler.removeCallbacks(tapTask);
        synchronized (controlsLock) {
        }
        clearPendingRequest();
        clearMessage();
        mainHandler.removeCallbacks(enhancedRetryTask);
        mainHandler.removeCallbacks(commitSeekTask);
        mainHandler.removeCallbacks(hideControlsTask);
        mainHandler.removeCallbacks(hideOverlayTask);
        mainHandler.removeCallbacks(bufferingTask);
        mainHandler.removeCallbacks(captionTask);
        mainHandler.removeCallbacks(hideOverlayTask);
        loadingController.handoffRetained = false;
        loadingController.resetStartupSeek();
        loadingController.cancelSeekFeedback();
        loadingController.resetStutterWatch();
        loadingController.stopRecoveryWatch();
        progressIndicatorPending = false;
        super.onDetachedFromWindow();
    }

    @Override
    public final void onPlaybackStateChanged(int state) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Re-posted so the rest runs on the main thread.
            final int postedState = state;
            mainHandler.post(() -> onPlaybackStateChanged(postedState));
        } else {
            if (player != null) {
                int PLAYBACK_MODE_ALL = player.getPlaybackState();
                if (PLAYBACK_MODE_ALL != 0) {
                    state = PLAYBACK_MODE_ALL;
                }
            }

            syncPlayerState();

            if (player != null) {
                int PLAYBACK_MODE_ALL = player.getPlaybackState();
                if (PLAYBACK_MODE_ALL != 0) {
                    state = PLAYBACK_MODE_ALL;
                }
            }

            playbackState2 = state;

            boolean isDesiredPlaying = state == 5;
            gestureDetectorState.updatePendingState(SystemClock.uptimeMillis(), isDesiredPlaying);

            if (isVideoContent()) {
                refreshVideoLayerFor("playbackState");
            }

            boolean fallbackClear = playbackDecision().useRemoteSource && (state == 10 || state == 9);

            if (!fallbackClear) {
                clearProjectionEnded();
            }

            if (state == 5 && !isVideoContent() && loadingController.onFramePresented("state-playing")) {
                notifySurface();
            }
            if (state == 10 || state == 8 || state == 9 || state == 11) {
                loadingController.resetStartupSeek();
            }
            loadingController.onPlayerStateChanged(state);

            refreshControls();

            if (controlsVisible2 && (state == 2 || state == 8 || state == 11)) {
                clearMessage();
            } else if (deferControls && (state == 2 || state == 3 || state == 4 || state == 5 || state == 6)) {
                clearMessage();
            } else if (!deferControls && state == 10) {
                clearMessage();
            } else {
                hideInfoLabels();
            }

            // State 0 is shown as state 1 by the center action.
            CenterActionController centerAction = aspectControl;
            int indicatorState = 1;
            if (state != 0) {
                indicatorState = state;
            }
            centerAction.state = indicatorState;
            if (!LegacyMediaUtils.isEnded(indicatorState)) {
                centerAction.replayShown = false;
            }
            centerAction.refresh();

            if (state == 6 && !isImage()) {
                scheduleAutoHide();
            } else if (state == 5 || state == 3 || state == 2 || state == 4) {
                centerActionLayout.setVisibility(GONE);
            }

            if (controlsBackButton != null) {
                controlsBackButton.setShape(playbackState2);
                rebuildSpeedOptions();
            }

            updateDebugInfo();

            if (fallbackClear && state == 9) {
                handleDisconnect();
            }
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        Context context = getContext();
        View view = audioContainer;
        View imageView = audioCover;
        if (view != null && imageView != null) {
            int dpToPx = LegacyMediaUtils.dpToPx(context, 96);
            int dpToPx2 = LegacyMediaUtils.dpToPx(context, 72);
            int dpToPx3 = LegacyMediaUtils.dpToPx(context, 240);
            int scaleExactOrProvidedWithUnit = w > 0 && h > 0
                    ? LegacyMediaUtils.scaleCount(0.42F, dpToPx3, Math.min(w, h))
                    : Math.max(0, dpToPx3);
            int dpToPx4 = LegacyMediaUtils.dpToPx(context, 28);
            int scaleExactOrProvidedWithUnit2 = LegacyMediaUtils.scaleCount(0.08F, dpToPx, w);
            int scaleExactOrProvidedWithUnit3 = LegacyMediaUtils.scaleCount(0.08F, dpToPx2, h);
            int scaleExactOrProvidedWithUnit4 = LegacyMediaUtils.scaleCount(0.04F, dpToPx4, h);
            view.setPadding(scaleExactOrProvidedWithUnit2, scaleExactOrProvidedWithUnit3, scaleExactOrProvidedWithUnit2, scaleExactOrProvidedWithUnit3);
            LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            layoutParams2.width = scaleExactOrProvidedWithUnit;
            layoutParams2.height = scaleExactOrProvidedWithUnit;
            layoutParams2.bottomMargin = scaleExactOrProvidedWithUnit4;
            imageView.setLayoutParams(layoutParams2);
        }
    }


    // ---- from PlayerView.6: public final class PlayerView extends FrameLayout implements PlayerListener, ViewStateCallback {
    /**
     * Player view that handles touch gestures, the on-screen controls, the action bar and the debug overlay.
     */

    private static final int MODE_STACKED = 2;
    private static final int TOUCH_CARD_STACKED_DP = 86;

    public boolean debugOverlayEnabled;
    public int overlayMode;
    public boolean movedDuringTouch;
    public boolean scaleInProgress;
    public boolean pinchHandled;
    public boolean transformInProgress;
    public boolean transformChanged;
    public ZoomState pendingZoom;
    public fenribex.SyncEngine fenriBex;
    public Surface overlaySurface;
    public int displayState;
    public String touchItemKey;
    public long lastEventTime;

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        if (ev == null) return super.onTouchEvent(ev);

        if (isImage()) {
            // Once a pinch is running or a second finger is down, the drag tracker is reset and
            // the event is left to the scale detector.
            if (isZoomEnabled()) {
                scaleDetector.onTouchEvent(ev);
                if (scaleInProgress || ev.getPointerCount() > 1) {
                    mainHandler.removeCallbacks(tapTask);
                    dragTracker.tracking = false;
                    dragTracker.itemKey = "";
                    dragTracker.axis = 1;
                    dragTracker.direction = 0;
                    dragTracker.continuingSwipe = false;
                    dragTracker.totalDx = 0.0F;
                    dragTracker.totalDy = 0.0F;
                    dragTracker.clearLastSwipe();
                    dragTracker.swipeFired = false;
                    cancelPendingAnimation();
                    int action = ev.getActionMasked();
                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        scaleInProgress = false;
                        pinchHandled = false;
                        movedDuringTouch = false;
                    }
                    return true;
                }
            }

            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    setControlMode(2);
                    mainHandler.removeCallbacks(tapTask);
                    cancelPendingAnimation();
                    lastTouchX = ev.getX();
                    lastTouchY = ev.getY();
                    movedDuringTouch = false;
                    pinchHandled = false;
                    DisplayMode d1 = getDisplayMode(null);
                    String itemKey = d1.key;
                    touchItemKey = itemKey;
                    if (!dragTracker.lastSwipeKey.equals(itemKey)) {
                        dragTracker.clearLastSwipe();
                    }
                    dragTracker.tracking = true;
                    dragTracker.itemKey = itemKey;
                    dragTracker.axis = 1;
                    dragTracker.direction = 0;
                    dragTracker.swipeFired = false;
                    dragTracker.totalDx = 0.0F;
                    dragTracker.totalDy = 0.0F;

                    // A new touch on the same item may continue the swipe remembered from the last one.
                    boolean sessionContinues = dragTracker.lastSwipeDirection != 0
                            && dragTracker.lastSwipeAxis != 1
                            && dragTracker.lastSwipeKey.equals(itemKey);
                    dragTracker.continuingSwipe = sessionContinues;

                    if (sessionContinues) {
                        int mode = dragTracker.lastSwipeAxis;
                        int edge = dragTracker.lastSwipeDirection;
                        boolean blocked = (mode == 3)
                                ? ((edge == 2) ? !d1.canSwipeXNegative : !d1.canSwipeXPositive)
                                : ((edge == 2) ? !d1.canSwipeYNegative : !d1.canSwipeYPositive);
                        if (blocked) {
                            dragTracker.clearLastSwipe();
                            dragTracker.continuingSwipe = false;
                        }
                    }
                    if (fenriBex != null && player != null) {
                        CanvasState acceptedCanvas = player.mediaSessionHolder.acceptedCanvas();
                        ZoomState startZoom = currentZoom();
                        String commitId = nextTouchId();
                        long seq = acceptedCanvas.revision;
                        if (((fenribex.FenriBexEngine) fenriBex).beginReceiverGesture(commitId, seq, startZoom)) {
                            activeKey = commitId;
                            pendingZoom = startZoom;
                            transformInProgress = true;
                            transformChanged = false;
                        }
                    }
                    mainHandler.removeCallbacks(hideControlsTask);
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    float dragDx = ev.getX() - lastTouchX;
                    float dragDy = ev.getY() - lastTouchY;
                    DisplayMode mode = getDisplayMode(null);
                    DragResult result;
                    track: {
                        if (!dragTracker.tracking) {
                            result = DragResult.NONE;
                        } else if (!dragTracker.itemKey.equals(mode.key)) {
                            dragTracker.tracking = false;
                            dragTracker.itemKey = "";
                            dragTracker.axis = 1;
                            dragTracker.direction = 0;
                            dragTracker.continuingSwipe = false;
                            dragTracker.totalDx = 0.0F;
                            dragTracker.totalDy = 0.0F;
                            dragTracker.clearLastSwipe();
                            dragTracker.swipeFired = false;
                            result = dragTracker.cancelResult();
                        } else {
                            float totalDx = dragTracker.totalDx + dragDx;
                            dragTracker.totalDx = totalDx;
                            float totalDy = dragTracker.totalDy + dragDy;
                            dragTracker.totalDy = totalDy;
                            if (dragTracker.axis == 1) {
                                float slop = dragTracker.touchSlop;
                                if (totalDy * totalDy + totalDx * totalDx <= slop * slop) {
                                    result = dragTracker.result(0.0F, 0.0F, 1);
                                    break track;
                                }
                                // Axis: 5 free pan, 3 horizontal swipe, 4 vertical swipe, 2 plain pan.
                                int newAxis;
                                if (mode.freePan) {
                                    newAxis = 5;
                                } else {
                                    int layoutAxis = mode.layoutAxis;
                                    if (layoutAxis == 2 && mode.verticalSwipe) {
                                        newAxis = 4;
                                    } else if (layoutAxis == 3 && mode.horizontalSwipe) {
                                        newAxis = 3;
                                    } else {
                                        newAxis = 1;
                                    }
                                }
                                if (newAxis != 5) {
                                    if (newAxis != 1) {
                                        float along = newAxis == 3 ? Math.abs(totalDx) : Math.abs(totalDy);
                                        if (Math.abs(newAxis == 3 ? dragTracker.totalDy : dragTracker.totalDx) >= along * 1.2F) {
                                            newAxis = 2;
                                        }
                                    } else {
                                        newAxis = 2;
                                    }
                                }
                                dragTracker.axis = newAxis;
                                if (newAxis == 1) {
                                    result = dragTracker.result(0.0F, 0.0F, 1);
                                    break track;
                                }
                            }
                            int axis = dragTracker.axis;
                            if (axis != 3 && axis != 4) {
                                if (axis == 5) {
                                    result = dragTracker.result(dragDx, dragDy, 2);
                                } else if (!dragTracker.swipeFired) {
                                    dragTracker.swipeFired = true;
                                    dragTracker.clearLastSwipe();
                                    boolean negative = Math.abs(dragTracker.totalDx) >= Math.abs(dragTracker.totalDy)
                                            ? dragTracker.totalDx < 0.0F : dragTracker.totalDy < 0.0F;
                                    result = dragTracker.result(0.0F, 0.0F, negative ? 4 : 3);
                                } else {
                                    result = dragTracker.result(0.0F, 0.0F, 1);
                                }
                            } else {
                                int direction = (axis == 3 ? dragTracker.totalDx : dragTracker.totalDy) < 0.0F ? 2 : 1;
                                dragTracker.direction = direction;
                                boolean fired = dragTracker.swipeFired;
                                if (fired) {
                                    result = dragTracker.result(0.0F, 0.0F, 1);
                                } else {
                                    if (dragTracker.continuingSwipe) {
                                        if (direction == dragTracker.lastSwipeDirection && !fired) {
                                            dragTracker.swipeFired = true;
                                            dragTracker.clearLastSwipe();
                                            result = dragTracker.result(0.0F, 0.0F, dragTracker.direction == 2 ? 4 : 3);
                                            break track;
                                        }
                                        dragTracker.clearLastSwipe();
                                        dragTracker.continuingSwipe = false;
                                    }
                                    if (dragTracker.axis == 3) {
                                        result = dragTracker.result(dragDx, 0.0F, 2);
                                    } else {
                                        result = dragTracker.result(0.0F, dragDy, 2);
                                    }
                                }
                            }
                        }
                    }
                    if (result.action != 1) {
                        movedDuringTouch = true;
                        mainHandler.removeCallbacks(tapTask);
                        dismissControls();
                    }
                    switch (result.action) {
                        case 2:
                            // Pan the current zoom by the drag delta.
                            if (player != null) {
                                if (!transformInProgress) {
                                    pendingZoom = currentZoom();
                                    player.beginTransform();
                                    transformInProgress = true;
                                }
                                ZoomState pan = applyPanDelta(pendingZoom, player.getViewportConfig(), result.dx, result.dy);
                                pendingZoom = pan;
                                transformChanged = true;
                                if (fenriBex != null) {
                                    String activeKey = this.activeKey;
                                    if (!((fenribex.FenriBexEngine) fenriBex).applyReceiverViewport(activeKey, pan)) {
                                        player.mediaSessionHolder.applyZoom(pan, 0L);
                                    }
                                } else {
                                    player.mediaSessionHolder.applyZoom(pan, 0L);
                                }
                            }
                            break;
                        case 3:
                        case 4:
                            // Swipe to another item.
                            cancelPendingAnimation();
                            handleCommand(new TransformEvent(5, 0, 2, -1, 0.0F, 0.0F, result.x, result.y));
                            if (fenriBex != null) {
                                String activeId = nextTouchId();
                                fenribex.FenriBexEngine gesture = (fenribex.FenriBexEngine) fenriBex;
                                if (fenribex.FenriBexEngine.isValidId(activeId)) {
                                    CanvasState acceptedCanvas = gesture.playbackSession
                                            .mediaSessionHolder.acceptedCanvas();
                                    synchronized (gesture.lock) {
                                        if (gesture.session != null) {
                                            if (!gesture.commitResults.containsKey(activeId)) {
                                                gesture.commitResults.put(activeId, new fenribex.CommitResult(true, "ACCEPTED", acceptedCanvas));
                                                String json = fenribex.FenriBexEngine
                                                        .acceptedCommitJson(gesture.session, activeId,
                                                                acceptedCanvas, gesture.nextLocalSeq());
                                                gesture.send(json);
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        case 5:
                            cancelPendingAnimation();
                            break;
                    }
                    lastTouchX = ev.getX();
                    lastTouchY = ev.getY();
                    break;
                }

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    if (pinchHandled) {
                        // Pinch ended. Reset local gesture flags.
                        movedDuringTouch = false;
                        scaleInProgress = false;
                        pinchHandled = false;
                        break;
                    }

                    if (ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                        dragTracker.tracking = false;
                        dragTracker.itemKey = "";
                        dragTracker.axis = 1;
                        dragTracker.direction = 0;
                        dragTracker.continuingSwipe = false;
                        dragTracker.totalDx = 0.0F;
                        dragTracker.totalDy = 0.0F;
                        dragTracker.clearLastSwipe();
                        dragTracker.swipeFired = false;
                        cancelPendingAnimation();
                    } else {
                        DisplayMode d2 = getDisplayMode(pendingZoom);
                        DragResult release = DragResult.NONE;
                        if (dragTracker.tracking) {
                            if (!dragTracker.itemKey.equals(d2.key)) {
                                dragTracker.tracking = false;
                                dragTracker.itemKey = "";
                                dragTracker.axis = 1;
                                dragTracker.direction = 0;
                                dragTracker.continuingSwipe = false;
                                dragTracker.totalDx = 0.0F;
                                dragTracker.totalDy = 0.0F;
                                dragTracker.clearLastSwipe();
                                dragTracker.swipeFired = false;
                                release = dragTracker.cancelResult();
                            } else {
                                if (!dragTracker.swipeFired) {
                                    int axis = dragTracker.axis;
                                    if (axis == 3 || axis == 4) {
                                        int direction = dragTracker.direction;
                                        if (direction != 0) {
                                            // Remember an allowed swipe so the next touch on this item can continue it.
                                            if (axis == 3
                                                    ? direction == 2 ? d2.canSwipeXNegative : d2.canSwipeXPositive
                                                    : direction == 2 ? d2.canSwipeYNegative : d2.canSwipeYPositive) {
                                                dragTracker.lastSwipeKey = dragTracker.itemKey;
                                                dragTracker.lastSwipeAxis = axis;
                                                dragTracker.lastSwipeDirection = direction;
                                            } else {
                                                dragTracker.clearLastSwipe();
                                            }
                                        }
                                    }
                                }
                                dragTracker.tracking = false;
                                dragTracker.itemKey = "";
                                dragTracker.axis = 1;
                                dragTracker.direction = 0;
                                dragTracker.continuingSwipe = false;
                                dragTracker.totalDx = 0.0F;
                                dragTracker.totalDy = 0.0F;
                            }
                        }
                        if (release.action == 5) {
                            cancelPendingAnimation();
                        } else {
                            if (player != null && transformInProgress && transformChanged && pendingZoom != null) {
                                if (fenriBex != null) {
                                    String activeKey = this.activeKey;
                                    String commitId = nextTouchId();
                                    ZoomState finalZoom = pendingZoom;
                                    if (!((fenribex.FenriBexEngine) fenriBex).commitOperation(activeKey, commitId, finalZoom)) {
                                        player.mediaSessionHolder.commitZoom(pendingZoom, -1L, "", "");
                                    }
                                } else {
                                    player.mediaSessionHolder.commitZoom(pendingZoom, -1L, "", "");
                                }
                            } else if (player != null && transformInProgress) {
                                if (fenriBex != null && activeKey.length() > 0) {
                                    String activeKey = this.activeKey;
                                    ((fenribex.FenriBexEngine) fenriBex).cancelReceiverGesture(activeKey, "LOCAL_TOUCH_NO_CHANGE");
                                }
                                player.endTransform();
                            }
                            transformInProgress = false;
                            transformChanged = false;
                            pendingZoom = null;
                            activeKey = "";
                        }
                    }

                    if (movedDuringTouch) {
                        movedDuringTouch = false;
                        scaleInProgress = false;
                    } else if (!movedDuringTouch && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        if (doubleTapDetector.isDoubleTap(ev, dpToPx(48))) {
                            mainHandler.removeCallbacks(tapTask);
                            doubleTapDetector.downTime = -1L;
                            doubleTapDetector.downX = 0.0F;
                            doubleTapDetector.downY = 0.0F;
                            dismissControls();
                            handleCommand(new TransformEvent(4, 0, 2, -1, ev.getX(), ev.getY(), 0.0F, 0.0F));
                        } else {
                            ViewportConfig cfg = player == null ? ViewportConfig.DEFAULT : player.getViewportConfig();
                            boolean zoomToggleFirst = cfg.flipped && cfg.maxZoom == 2;
                            if (zoomToggleFirst) {
                                dismissControls();
                            } else {
                                // Single tap: act after the double-tap timeout unless a second tap arrives.
                                doubleTapDetector.recordDown(ev);
                                gestureStartX = ev.getX();
                                gestureStartY = ev.getY();
                                mainHandler.removeCallbacks(tapTask);
                                mainHandler.postDelayed(tapTask, ViewConfiguration.getDoubleTapTimeout());
                            }
                        }
                    }
                    movedDuringTouch = false;
                    scaleInProgress = false;
                    break;
                }
            }
            return true;
        }

        if (isRemoteInputMode()) {
            if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                float dtDistance = dpToPx(48);
                if (gestureHandler.isDoubleTap(ev, dtDistance)) {
                    gestureHandler.downTime = -1L;
                    gestureHandler.downX = 0.0F;
                    gestureHandler.downY = 0.0F;
                    handlePlayerEvent(PlaybackParams.pause());
                } else {
                    gestureHandler.recordDown(ev);
                    handlePlayerEvent(PlaybackParams.stop());
                }
            }
            return true;
        }

        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            if (aspectControl.consumeTap()) return true;

            boolean gridModeTap = (displayState == 6) && !isImage();
            if (gridModeTap) {
                onGridModeTap();
                return true;
            }

            if (isActionMenuShowing()) {
                // While the action menu is showing, a tap closes it and shows the controls.
                hideActionMenu();
                hideOverlays();
                refreshControls();
                return true;
            }

            if (gestureHandler.isDoubleTap(ev, dpToPx(48))) {
                gestureHandler.downTime = -1L;
                gestureHandler.downX = 0.0F;
                gestureHandler.downY = 0.0F;
                handleDoubleTap();
                controlsPanel.setVisibility(GONE);
                mainHandler.removeCallbacks(hideControlsTask);
            } else if (playbackDecision().canPreload) {
                gestureHandler.recordDown(ev);
                refreshControls();
            } else {
                gestureHandler.recordDown(ev);
                controlsPanel.setVisibility(GONE);
                bottomBar.setVisibility(GONE);
                mainHandler.removeCallbacks(hideControlsTask);
            }
        }
        return true;
    }

    @Override
    public final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) logLayoutEvent("visibilityChanged");
    }

    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) logLayoutEvent("windowVisibilityChanged");
    }

    /** Hides the bars and panels and resets the controls. */
    public final void resetControls() {
        ((PlaybackSpeedState) controlState.buffer).reset();
        hideActionMenu();
        actionBar.setVisibility(GONE);
        bottomBar.setVisibility(GONE);
        controlsPanel.setVisibility(GONE);
        hideOverlays();
        resetProgress();
        refreshLayout();
    }

    /**
     * Shows SDK, route, playback state, surface health, video metadata and render flow in the debug label
     * while the debug overlay is enabled.
     */
    public final void updateDebugInfo() {
        if (debugLabel == null) {
            return;
        }
        if (!debugOverlayEnabled) {
            debugLabel.setVisibility(GONE);
            return;
        }
        PlaybackConfig snap = playbackConfig != null ? playbackConfig : PlaybackConfig.DEFAULT;
        VideoFormat format = snap.videoSize;
        String superResolution;
        if (enhancedRendering) {
            if (videoView != null && videoView.renderFlow.srActive) {
                superResolution = "active-sr";
            } else {
                String fallback = videoView == null ? null : videoView.getSuperResolutionFallbackReason();
                superResolution = fallback == null || fallback.length() == 0
                        ? "warming"
                        : com.pelvilia.receiver.player.exolegacy.StringUtil.concat("active-lightweight(", fallback, ")");
            }
        } else if (enhancedSurface != null && enhancedSurface.isValid()
                && enhancedSurfaceWidth > 0 && enhancedSurfaceHeight > 0) {
            superResolution = "ready";
        } else {
            superResolution = videoView == null || videoView.getVisibility() != VISIBLE ? "off" : "warming";
        }
        String info = "SDK " + Build.VERSION.SDK_INT
                + " | route=" + ReceiverSupport.displayNameForPlayer(snap.playerRoute)
                + " | state=" + CastHelpers.playbackStateLabel(snap.playbackState)
                + " | enhanced=" + superResolution
                + " decision=" + snap.qualityState.reason
                + "\nsurface gen=" + snap.surfaceGeneration
                + " valid=" + snap.surfaceValid
                + " size=" + snap.surfaceWidth + "x" + snap.surfaceHeight
                + " dispatch=" + snap.surfaceBindCount
                + "\nvideo=" + format.width + "x" + format.height
                + " par=" + format.pixelWidthHeightRatio
                + " rot=" + format.rotationDegrees
                + "\nflow=" + (videoView == null ? "-" : videoView.getRenderFlowStats())
                + "\nevent=" + snap.statusMessage;
        debugLabel.setText(info);
        debugLabel.setVisibility(VISIBLE);
    }

    /** Adds an icon-and-label action button to the action bar. */
    public final void addActionButton(String text, int action, int iconKey,
                                      boolean emphasised, boolean enabled, boolean accented) {
        boolean accentColor = accented && touchController.index == action;
        Context ctx = getContext();
        int cardDp = touchController.mode == MODE_STACKED ? TOUCH_CARD_STACKED_DP : 70;
        android.widget.LinearLayout b = new android.widget.LinearLayout(ctx);
        b.setOrientation(android.widget.LinearLayout.VERTICAL);
        b.setGravity(Gravity.CENTER);
        b.setEnabled(enabled);
        b.setMinimumWidth(LegacyPlayerUtils.dpToPx(ctx, cardDp));
        b.setMinimumHeight(LegacyPlayerUtils.dpToPx(ctx, 58));

        android.widget.LinearLayout card = new android.widget.LinearLayout(ctx);
        card.setOrientation(android.widget.LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setPadding(LegacyPlayerUtils.dpToPx(ctx, 4),
                LegacyPlayerUtils.dpToPx(ctx, 4),
                LegacyPlayerUtils.dpToPx(ctx, 4),
                LegacyPlayerUtils.dpToPx(ctx, 4));
        card.setEnabled(enabled);
        if (emphasised) {
            card.setBackground(LegacyPlayerUtils.createBadgeBackground(ctx, true, accentColor));
        } else {
            card.setBackground(LegacyPlayerUtils.createBadgeBackground(ctx, false, accentColor));
        }

        android.widget.ImageView icon = new android.widget.ImageView(ctx);
        String icName = iconKey == 0 ? "ic_image_fit_inside" :
                iconKey == 1 ? "ic_image_zoom" :
                        iconKey == 2 ? "ic_image_actual_size" :
                                iconKey == 3 ? "ic_image_pan" :
                                        iconKey == 4 ? "ic_image_previous_group" :
                                                iconKey == 6 ? "ic_image_return_grid" : "ic_image_next_group";
        int icId = ctx.getResources().getIdentifier(icName, "drawable", ctx.getPackageName());
        if (icId != 0) icon.setImageResource(icId);
        icon.setColorFilter(enabled ? ((accentColor || emphasised) ? 0xFFFFFFFF : 0xCCFFFFFF) : 0x66FFFFFF);
        icon.setAlpha(enabled ? 1f : 0.65f);

        android.widget.LinearLayout.LayoutParams iconLp = new android.widget.LinearLayout.LayoutParams(LegacyPlayerUtils.dpToPx(ctx, 26), LegacyPlayerUtils.dpToPx(ctx, 26));
        card.addView(icon, iconLp);

        android.widget.TextView t = new android.widget.TextView(ctx);
        t.setText(text);
        t.setTextSize(11f);
        t.setSingleLine(true);
        t.setGravity(Gravity.CENTER);
        t.setTextColor(enabled ? ((accentColor || emphasised) ? 0xFFFFFFFF : 0xCCFFFFFF) : 0x66FFFFFF);
        t.setTypeface(null, (accentColor || emphasised) ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, LegacyPlayerUtils.dpToPx(ctx, 2), 0, 0);
        card.addView(t, lp);

        android.widget.LinearLayout.LayoutParams cardLp = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int inset = LegacyPlayerUtils.dpToPx(ctx, 3);
        cardLp.setMargins(inset, inset, inset, inset);
        b.addView(card, cardLp);

        if (enabled) {
            b.setOnClickListener(new ActionClickListener(this, action, 0));
        }

        ViewGroup rp = episodeRow;
        Context rCtx = getContext();
        int rCardDp = touchController.mode == MODE_STACKED ? TOUCH_CARD_STACKED_DP : 70;
        LinearLayout.LayoutParams rLp = new LinearLayout.LayoutParams(LegacyPlayerUtils.dpToPx(rCtx, rCardDp), LegacyPlayerUtils.dpToPx(rCtx, 58));
        rLp.setMargins(LegacyPlayerUtils.dpToPx(rCtx, 4), 0, LegacyPlayerUtils.dpToPx(rCtx, 4), 0);
        rp.addView(b, rLp);
    }


    // ---- from PlayerView.7: public final class PlayerView extends FrameLayout implements PlayerListener, NamedThreadFactory {
    public boolean isLayoutPending;
    public float lastScaleFactor;
    public TextView brandLayout;

    public final void updateGroupSwitcher() {
        if (isImage() && player != null) {
            ViewportConfig config = player.getViewportConfig();
            if (!config.flipped) {
                actionBar.setVisibility(View.GONE);
                return;
            }
            actionBar.setVisibility(View.VISIBLE);
            bottomPanel2.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            controlsPanel.setVisibility(View.GONE);
            clearOverlayItems();
            boolean locked = config.maxZoom == 1;
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) actionBar.getLayoutParams();
            int itemCount = touchController.itemCount();
            layoutParams.width = dpToPx(((touchController.mode == 2 ? 86 : 70) + 8) * itemCount + 28);
            layoutParams.height = dpToPx(touchController.mode == 2 ? 76 : 74);
            layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            layoutParams.setMargins(0, 0, 0, dpToPx(4));
            actionBar.setLayoutParams(layoutParams);
            episodeRow.removeAllViews();
            if (touchController.mode == 2) {
                // 组模式只显示上一组/下一组按钮
                addActionButton("上一组", 0, 4, false, touchController.optionA, locked);
                addActionButton("下一组", 1, 5, false, touchController.optionB, locked);
                return;
            }
            addActionButton(
                    "完整",
                    0,
                    0,
                    !locked && config.orientation == 1 && !config.isFillMode(),
                    true,
                    locked);
            boolean zoomSelected = !locked
                    && (config.orientation == 2
                    || config.orientation == 3
                    || config.orientation == 5)
                    && !config.isFillMode();
            addActionButton("放大", 1, 1, zoomSelected, true, locked);
            boolean actualSizeSelected = !locked && config.orientation == 4 && !config.isFillMode();
            addActionButton("1:1", 2, 2, actualSizeSelected, true, locked);
            if (touchController.iconFor(3) == 5) {
                addActionButton("平移", 3, 3, config.isFillMode(), true, locked);
            }
            if (touchController.itemCount() > 4) {
                addActionButton("返回", 4, 6, false, true, locked);
            }
            return;
        }
        actionBar.setVisibility(View.GONE);
    }

    public final void handlePlayerEvent(PlaybackParams evt) {
        switch (evt.type) {
            case 1:
                break;
            case 2:
                pausePlayback();
                refreshControls();
                break;
            case 3:
                if (!playbackDecision().allowsPrefetch) {
                    if (playbackDecision().useRemoteSource) {
                        handlePlaybackEvent(OverlayMessage.of("live_seek_unsupported", "直播流不支持快进/快退"), true);
                    }
                } else {
                    ControlListener controller = this.controlListener;
                    if (controller != null) {
                        if (player != null) player.seek(evt.duration, SeekSource.LOCAL_UI);
                    }
                    updateProgress(evt.duration, getDuration());
                    refreshControls();
                }
                break;
            case 4:
            case 5:
                if (isAudioOnly() || !playbackDecision().usesCache) {
                    showUnsupportedMenu();
                } else {
                    ControlListener controller = this.controlListener;
                    if (controller != null) {
                        if (evt.type == 4) {
                            controller.setPlaybackSpeed(evt.speed);
                        } else {
                            controller.switchPlayer(evt.pitch);
                        }
                    }
                    bottomPanel2.setVisibility(View.GONE);
                    cancelAutoHideIfIdle();
                    refreshControls();
                }
                break;
            case 6:
                if (isAudioOnly()) {
                    ((PlaybackSpeedState) controlState.buffer).reset();
                    bottomPanel2.setVisibility(View.GONE);
                    clearOverlayItems();
                    refreshControls();
                } else if (!playbackDecision().usesCache) {
                    showUnsupportedMenu();
                } else {
                    mainHandler.removeCallbacks(hideControlsTask);
                    bottomPanel2.setVisibility(View.VISIBLE);
                    actionBar.setVisibility(View.GONE);
                    bottomBar.setVisibility(View.VISIBLE);
                    controlsPanel.setVisibility(View.GONE);
                    clearOverlayItems();
                    updateProgress(getCurrentPosition(), getDuration());
                    refreshSecondaryControls();
                    updateDebugInfo();
                    rescheduleAutoHide();
                }
                break;
            case 9:
                refreshControls();
                break;
            case 7:
                bottomPanel2.setVisibility(View.GONE);
                cancelAutoHideIfIdle();
                refreshControls();
                updateDebugInfo();
                break;
            case 8:
                hideControls();
                break;
        }
    }

    public final void bindMedia(MediaSource2 source) {
        if (source == null) {
            enhancedRendering = false;
            resetSurface();
            resetPlaybackState();
            updateSurface(null, 0, 0, "media-cleared", false);
            videoView.setVisibility(View.GONE);
            surfaceContainer.setVisibility(View.VISIBLE);
            surfaceContainer.getSurfaceView().setVisibility(View.VISIBLE);
            imageContainer.setVisibility(View.GONE);
            coverImage.setVisibility(View.GONE);
            audioContainer.setVisibility(View.GONE);
            hideVideoLayer();
            return;
        }
        boolean isImage = source.type == MediaType.IMAGE;
        boolean isAudio = source.type == MediaType.AUDIO;
        imageContainer.setVisibility(isImage ? View.VISIBLE : View.GONE);
        coverImage.setVisibility(isImage ? View.VISIBLE : View.GONE);
        audioContainer.setVisibility(isAudio ? View.VISIBLE : View.GONE);
        if (isImage) {
            enhancedRendering = false;
            resetSurface();
            resetPlaybackState();
            updateSurface(null, 0, 0, "image-mode", false);
            videoView.setVisibility(View.GONE);
            surfaceContainer.setVisibility(View.GONE);
            surfaceContainer.getSurfaceView().setVisibility(View.GONE);
            centerActionLayout.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            bottomPanel2.setVisibility(View.GONE);
            controlsPanel.setVisibility(View.GONE);
            clearOverlayItems();
            cancelAutoHideIfIdle();
            hideVideoLayer();
        } else if (isAudio) {
            enhancedRendering = false;
            resetSurface();
            resetPlaybackState();
            updateSurface(null, 0, 0, "audio-mode", false);
            videoView.setVisibility(View.GONE);
            surfaceContainer.setVisibility(View.GONE);
            surfaceContainer.getSurfaceView().setVisibility(View.GONE);
            centerActionLayout.setVisibility(View.GONE);
            ((PlaybackSpeedState) controlState.buffer).reset();
            bottomPanel2.setVisibility(View.GONE);
            actionBar.setVisibility(View.GONE);
            clearOverlayItems();
            cancelAutoHideIfIdle();
            Context ctx = getContext();
            String title = source.options.contentId.length() > 0 ? source.options.contentId :
                    ReceiverSupport.displayNameOf(source);
            String subtitle = source.options.contentType;
            if (subtitle.length() > 0 && source.options.contentUrl.length() > 0) {
                subtitle = subtitle + " · " + source.options.contentUrl;
            } else if (subtitle.length() <= 0) {
                subtitle = source.options.contentUrl;
            }
            audioTitle.setText(title);
            audioSubtitle.setText(subtitle.length() == 0 ? "正在播放音乐" : subtitle);
            // 没有封面时使用默认音乐封面，资源缺失则退回纯色背景
            if (source.options.title.length() == 0) {
                int coverRes = ctx.getResources().getIdentifier("music_default_cover", "drawable", ctx.getPackageName());
                if (coverRes != 0) audioCover.setImageResource(coverRes);
                else audioCover.setBackgroundColor(0xFF102A4C);
            }
            hideVideoLayer();
        } else {
            actionBar.setVisibility(View.GONE);
            PlaybackSession session = player;
            QualityEnhancementState currentEnhancementState;
            if (session == null) {
                currentEnhancementState = QualityEnhancementState.DISABLED;
            } else {
                synchronized (session) {
                    currentEnhancementState = session.capabilities;
                }
            }
            applyVideoLayer(currentEnhancementState, "videoLayerVisible");
        }
    }

    public void setCompletedReplayPresentationEnabled(boolean enabled) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> setCompletedReplayPresentationEnabled(enabled));
            return;
        }
        CenterActionController control = aspectControl;
        if (control.visible && !enabled && LegacyMediaUtils.isEnded(control.state)) {
            control.replayShown = true;
        } else if (enabled || !LegacyMediaUtils.isEnded(control.state)) {
            control.replayShown = false;
        }
        control.visible = enabled;
        control.refresh();
    }

    public void setContentOverlayInputDispatcher(ControlListener dispatcher) {
        eventListener = dispatcher;
    }

    public void setController(ControlListener listener) {
        controlListener = listener;
    }

    public void setImageInteractionRuntimeOwner(SyncEngine runtimeOwner) {
        resetTouchState();
        cacheListener = runtimeOwner;
    }

    public void setPlaybackBrandConfig(SourceOptions brand) {
        FrameProcessor holder = brandConfigHolder;
        synchronized (holder) {
            holder.lock = brand == null ? SourceOptions.DISABLED : brand;
            // 已有待执行的刷新任务时只更新配置
            if (holder.released) {
                return;
            }
            holder.released = true;
        }
        PlayerHolder target = (PlayerHolder) holder.executor;
        Runnable task = (Runnable) holder.pending;
        if (!target.player.mainHandler.post(task)) {
            // 投递失败时允许下次重新调度
            synchronized (holder) {
                holder.released = false;
            }
        }
    }

    public void setPlaybackDiagnosticsEnabled(boolean enabled) {
        debugOverlayEnabled = enabled;
        updateDebugInfo();
    }

    public void setPlaybackUiDiagnosticsListener(PlayerUiCallbacks listener) {
        hostListener = listener;
        notifySurface();
    }

    public void setUserVisibleMessageListener(ControlListener listener) {
        controlListener = listener;
    }

    public final void fallbackToPlainVideo(String reason) {
        boolean firstFallback = !enhancementFallback;
        enhancementFallback = true;
        enhancedRendering = false;
        resetSurface();
        if (firstFallback) {
            handlePlaybackEvent(OverlayMessage.of("video_quality_enhancement_fallback_normal", "画质增强不兼容，已用普通模式播放"), true);
        }
        if (!isVideoContent()) {
            videoView.setVisibility(View.GONE);
            surfaceContainer.setVisibility(View.GONE);
            surfaceContainer.getSurfaceView().setVisibility(View.GONE);
            updateSurface(null, 0, 0, reason + "-nonVideo", false);
            return;
        }
        surfaceContainer.setVisibility(View.VISIBLE);
        surfaceContainer.getSurfaceView().setVisibility(View.VISIBLE);
        scheduleSurfaceUpdate(reason);
        if (isVideoFrameReady()) {
            videoView.setVisibility(View.GONE);
        }
    }

    public final void updateProgress(long position, long duration) {
        if (timeBar != null) timeBar.setShape(playbackState2);
        if (controlsBackButton != null) controlsBackButton.setShape(playbackState2);
        currentTimeView.setText(ReceiverSupport.formatClockTime(position));
        durationText.setText(ReceiverSupport.formatClockTime(duration));
        // 进度以千分比表示
        int progress = duration <= 0 ? 0 : (int) Math.min(1000L, position * 1000L / duration);
        int mainProgress = Math.max(0, Math.min(1000, progress));
        if (mainMenuView.progress != mainProgress) {
            mainMenuView.progress = mainProgress;
            mainMenuView.invalidate();
        }
        // A pending seek target (lastTapTime 0 or more) draws the main bar active; a negative
        // lastTapTime draws it idle.
        boolean buffered = lastTapTime >= 0L;
        if (mainMenuView.focused != buffered) {
            mainMenuView.focused = buffered;
            mainMenuView.invalidate();
        }
        bitrateText.setText(currentTimeView.getText());
        controlsDurationText.setText(durationText.getText());
        if (!isLayoutPending) {
            int controlsProgress = Math.max(0, Math.min(1000, progress));
            if (controlsSeekBar.progress != controlsProgress) {
                controlsSeekBar.progress = controlsProgress;
                controlsSeekBar.invalidate();
            }
            if (controlsSeekBar.focused) {
                controlsSeekBar.focused = false;
                controlsSeekBar.invalidate();
            }
        }
    }


    // ---- from PlayerView.8: public final class PlayerView extends FrameLayout implements PlayerListener, MediaEventListener {
    public boolean fullscreen;
    public ZoomState displayRatio;

    /**
     * Turns an input event into a list of effects for the current viewport and canvas,
     * then applies them one by one. Kind codes are stored as ordinal + 1; 0 means none.
     */
    public final void handleCommand(TransformEvent event) {
        ViewportConfig config;
        if (player == null) {
            config = ViewportConfig.DEFAULT;
        } else {
            config = player.getViewportConfig();
        }
        CanvasState canvas;
        if (player == null) {
            canvas = CanvasState.EMPTY;
        } else {
            canvas = player.mediaSessionHolder.currentCanvas();
        }
        SelectionState selection = this.touchController;
        // getViewportConfig() and currentCanvas() may also return null, so the defaults are applied
        // a second time here.
        if (config == null) {
            config = ViewportConfig.DEFAULT;
        }
        if (canvas == null) {
            canvas = CanvasState.EMPTY;
        }
        int type = event.type;
        List<EffectConfig> effects;
        if (type == 0) {
            effects = EffectConfig.EMPTY;
        } else {
            int ordinal = AirPlayStatusCodes.ordinalOf(type);
            int key = event.keyCode;
            float y = event.y;
            float x = event.x;
            ArrayList<EffectConfig> list;
            switch (ordinal) {
                case 0:
                    if (!config.flipped && DummyPlayerComponents.isDirectionKey(key)) {
                        if (config.isFillMode()) {
                            if (!config.canPan()) {
                                effects = Collections.singletonList(EffectConfig.ofLabel("当前已适应窗口，无法平移"));
                                break;
                            }
                            effects = Collections.singletonList(EffectConfig.ofIndex(DummyPlayerComponents.directionOf(key)));
                            break;
                        }
                        if (DummyPlayerComponents.isSingleView(canvas) && config.orientation != 1) {
                            if (!config.canPan()) {
                                effects = Collections.singletonList(EffectConfig.ofLabel("当前已适应窗口，无法平移"));
                                break;
                            }
                            if (!ImageScaler.isFitMode(config.orientation)) {
                                effects = Collections.singletonList(EffectConfig.ofIndex(DummyPlayerComponents.directionOf(key)));
                                break;
                            }
                            EffectConfig fit = EffectConfig.ofType(9);
                            EffectConfig step = EffectConfig.ofIndex(DummyPlayerComponents.directionOf(key));
                            list = new ArrayList<>();
                            list.add(fit);
                            list.add(step);
                            effects = list;
                            break;
                        }
                        effects = EffectConfig.EMPTY;
                        break;
                    }
                    effects = EffectConfig.EMPTY;
                    break;
                case 1:
                    {
                        if (key == 0) {
                            effects = EffectConfig.EMPTY;
                            break;
                        }
                        if (config.flipped) {
                            if (key != 7 && key != 8) {
                                if (key != 3 && key != 5) {
                                    if (key != 4 && key != 6) {
                                        if (key == 1) {
                                            effects = DummyPlayerComponents.selectOption(config, selection, selection.index, 1);
                                            break;
                                        }
                                        effects = EffectConfig.EMPTY;
                                        break;
                                    }
                                    Object none = EffectConfig.EMPTY;
                                    effects = Collections.singletonList(new EffectConfig(4, 0, 0, 0, 0, 1, 0.0F, 0.0F, 0.0F, 0.0F, ""));
                                    break;
                                }
                                Object none = EffectConfig.EMPTY;
                                effects = Collections.singletonList(new EffectConfig(4, 0, 0, 0, 0, -1, 0.0F, 0.0F, 0.0F, 0.0F, ""));
                                break;
                            }
                            effects = Collections.singletonList(EffectConfig.ofType(3));
                            break;
                        }
                        if (config.isFillMode()) {
                            if (key != 1 && key != 7) {
                                if (key == 8) {
                                    effects = Collections.singletonList(EffectConfig.ofCode(1));
                                    break;
                                }
                                effects = EffectConfig.EMPTY;
                                break;
                            }
                            EffectConfig exit = EffectConfig.ofType(10);
                            EffectConfig message = EffectConfig.ofLabel("已退出平移模式，已回到正常模式");
                            list = new ArrayList<>();
                            list.add(exit);
                            list.add(message);
                            effects = list;
                            break;
                        }
                        if (canvas.isGridLayout()) {
                            if (key == 1) {
                                effects = Collections.singletonList(EffectConfig.ofType(18));
                                break;
                            }
                            if (key == 8) {
                                effects = Collections.singletonList(EffectConfig.ofCode(1));
                                break;
                            }
                            if (key == 7) {
                                effects = Collections.singletonList(EffectConfig.ofType(23));
                                break;
                            }
                            if (key != 3 && key != 4 && key != 5 && key != 6) {
                                effects = EffectConfig.EMPTY;
                                break;
                            }
                            // Up and down move by one row of the grid.
                            int size = canvas.windows.size();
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
                            Object none = EffectConfig.EMPTY;
                            effects = Collections.singletonList(new EffectConfig(17, 0, 0, 0, 0, offset, 0.0F, 0.0F, 0.0F, 0.0F, ""));
                            break;
                        }
                        if (canvas.fullscreenWindowId.length() > 0) {
                            if (key == 7) {
                                effects = Collections.singletonList(EffectConfig.ofType(19));
                                break;
                            }
                            if (DummyPlayerComponents.isDirectionKey(key)) {
                                effects = DummyPlayerComponents.pageByKey(config, key, EffectConfig.ofFlag(false), EffectConfig.ofFlag(true));
                                if (!effects.isEmpty()) {
                                    break;
                                }
                            }
                            if (key == 1) {
                                effects = Collections.singletonList(EffectConfig.ofType(8));
                                break;
                            }
                            if (key == 8) {
                                effects = Collections.singletonList(EffectConfig.ofCode(1));
                                break;
                            }
                            effects = EffectConfig.EMPTY;
                            break;
                        }
                        boolean split = canvas.isSplitLayout();
                        int mode = config.orientation;
                        if (split) {
                            if (key == 1 && mode == 5) {
                                effects = Collections.singletonList(EffectConfig.ofType(10));
                            } else if (!DummyPlayerComponents.isDirectionKey(key)) {
                                effects = EffectConfig.EMPTY;
                            } else {
                                Object none = EffectConfig.EMPTY;
                                effects = DummyPlayerComponents.pageByKey(config, key, new EffectConfig(13, 0, 0, 1, 0, 0, 0.0F, 0.0F, 0.0F, 0.0F, ""),
                                        new EffectConfig(14, 0, 0, 1, 0, 0, 0.0F, 0.0F, 0.0F, 0.0F, ""));
                            }
                            if (!effects.isEmpty()) {
                                break;
                            }
                        }
                        if (key == 1) {
                            if (mode == 5) {
                                effects = Collections.singletonList(EffectConfig.ofType(10));
                                break;
                            }
                            effects = Collections.singletonList(EffectConfig.ofType(8));
                            break;
                        }
                        if (key == 8) {
                            effects = Collections.singletonList(EffectConfig.ofCode(1));
                            break;
                        }
                        if (key == 7) {
                            effects = Collections.singletonList(EffectConfig.ofType(23));
                            break;
                        }
                        effects = EffectConfig.EMPTY;
                        break;
                    }
                case 2:
                    if (canvas.isGridLayout() && !canvas.windows.isEmpty()) {
                        Object none = EffectConfig.EMPTY;
                        effects = Collections.singletonList(new EffectConfig(22, 0, 0, 0, 0, 0, 0.0F, 0.0F, x, y, ""));
                        break;
                    }
                    if (config.flipped && config.maxZoom == 2) {
                        effects = Collections.singletonList(EffectConfig.ofType(3));
                        break;
                    }
                    effects = Collections.singletonList(EffectConfig.ofCode(2));
                    break;
                case 3:
                    if (canvas.isGridLayout() && !canvas.windows.isEmpty()) {
                        Object none = EffectConfig.EMPTY;
                        effects = Collections.singletonList(new EffectConfig(22, 0, 0, 0, 0, 0, 0.0F, 0.0F, x, y, ""));
                        break;
                    }
                    if (!config.isFillMode() && config.orientation != 5) {
                        effects = Collections.singletonList(EffectConfig.ofType(8));
                        break;
                    }
                    effects = Collections.singletonList(EffectConfig.ofType(10));
                    break;
                case 4:
                    {
                        if (config.isFillMode()) {
                            effects = EffectConfig.EMPTY;
                            break;
                        }
                        boolean grid = canvas.isGridLayout();
                        float dx = event.dx;
                        if (grid) {
                            effects = Collections.singletonList(dx < 0.0F ? EffectConfig.ofType(16) : EffectConfig.ofType(15));
                            break;
                        }
                        int length = canvas.fullscreenWindowId.length();
                        float dy = event.dy;
                        if (length > 0) {
                            effects = DummyPlayerComponents.pageBySwipe(config, dx, dy, EffectConfig.ofFlag(false), EffectConfig.ofFlag(true));
                            break;
                        }
                        if (!canvas.isSplitLayout()) {
                            effects = EffectConfig.EMPTY;
                            break;
                        }
                        Object none = EffectConfig.EMPTY;
                        effects = DummyPlayerComponents.pageBySwipe(config, dx, dy, new EffectConfig(13, 0, 0, 1, 0, 0, 0.0F, 0.0F, 0.0F, 0.0F, ""),
                                new EffectConfig(14, 0, 0, 1, 0, 0, 0.0F, 0.0F, 0.0F, 0.0F, ""));
                        break;
                    }
                case 5:
                    {
                        boolean panMode = config.isFillMode();
                        float dx = event.dx;
                        float dy = event.dy;
                        if (panMode) {
                            if (!config.canPan()) {
                                effects = Collections.singletonList(EffectConfig.ofLabel("当前已适应窗口，无法平移"));
                                break;
                            }
                            effects = Collections.singletonList(EffectConfig.ofScale(dx, dy));
                            break;
                        }
                        boolean stripForY = DummyPlayerComponents.isStripView(canvas);
                        boolean canPanY = config.canPanY;
                        int mode = config.orientation;
                        if (stripForY && mode == 2 && canPanY) {
                            effects = Collections.singletonList(EffectConfig.ofScale(0.0F, dy));
                            break;
                        }
                        boolean stripForX = DummyPlayerComponents.isStripView(canvas);
                        boolean canPanX = config.canPanX;
                        if (stripForX && mode == 3 && canPanX) {
                            effects = Collections.singletonList(EffectConfig.ofScale(dx, 0.0F));
                            break;
                        }
                        if (DummyPlayerComponents.isSingleView(canvas) && mode != 1) {
                            if (!config.canPan()) {
                                effects = Collections.singletonList(EffectConfig.ofLabel("当前已适应窗口，无法平移"));
                                break;
                            }
                            if (!ImageScaler.isFitMode(config.orientation)) {
                                effects = Collections.singletonList(EffectConfig.ofScale(!canPanX ? 0.0F : dx, !canPanY ? 0.0F : dy));
                                break;
                            }
                            EffectConfig fit = EffectConfig.ofType(9);
                            EffectConfig pan = EffectConfig.ofScale(dx, dy);
                            ArrayList<EffectConfig> panSteps = new ArrayList<>();
                            panSteps.add(fit);
                            panSteps.add(pan);
                            effects = panSteps;
                            break;
                        }
                        effects = EffectConfig.EMPTY;
                        break;
                    }
                case 6:
                    effects = DummyPlayerComponents.selectOption(config, selection, event.index, event.count);
                    break;
                default:
                    effects = EffectConfig.EMPTY;
                    break;
            }
        }
        if (effects != null && !effects.isEmpty()) {
            for (EffectConfig effect : effects) {
                if (effect != null) {
                    int kind = effect.kind;
                    if (kind == 0) {
                        continue;
                    }
                    switch (AirPlayStatusCodes.ordinalOf(kind)) {
                        case 1:
                            {
                                int level = effect.value;
                                if (level == 0) {
                                    level = 1;
                                }
                                if (player == null) {
                                    continue;
                                }
                                SelectionState options = this.touchController;
                                ViewportConfig state = player.getViewportConfig();
                                CanvasState current = player.mediaSessionHolder.currentCanvas();
                                if (current == null) {
                                    current = CanvasState.EMPTY;
                                }
                                if (state == null) {
                                    state = ViewportConfig.DEFAULT;
                                }
                                options.unused = state.isFillMode();
                                options.hasExtra = false;
                                options.compact = false;
                                if (current.isGridLayout()) {
                                    options.mode = 2;
                                    options.optionA = current.pageIndex > 0;
                                    options.index = (options.optionB = current.hasNextPage()) ? 1 : 0;
                                } else {
                                    options.mode = 1;
                                    options.optionA = false;
                                    options.optionB = false;
                                    String fullscreenId = current.fullscreenWindowId;
                                    int windowCount = current.windowCount;
                                    options.hasExtra = level == 2 && windowCount > 1 && fullscreenId.length() > 0;
                                    boolean single;
                                    if (!current.isGridLayout() && !current.isSplitLayout() && fullscreenId.length() == 0 && windowCount <= 1) {
                                        single = true;
                                    } else {
                                        single = false;
                                    }
                                    options.compact = single;
                                    if (level == 1) {
                                        int index;
                                        if (options.unused && !single) {
                                            index = 3;
                                        } else {
                                            int mode = state.orientation;
                                            index = mode == 4 ? 2 : mode != 2 && mode != 3 && mode != 5 ? 0 : 1;
                                        }
                                        options.index = index;
                                    } else {
                                        options.index = Math.max(0, Math.min(options.index, options.itemCount() - 1));
                                    }
                                }
                                Delegate holder = player.mediaSessionHolder;
                                LoaderParams session = ((SessionEndpoint) holder.host).snapshot();
                                if (session.primed) {
                                    ImageScaler transform = session.source.transform;
                                    transform.mirrored = true;
                                    transform.orientation = level;
                                    holder.refresh(session);
                                }
                                updateGroupSwitcher();
                                rescheduleAutoHide();
                                continue;
                            }
                        case 2:
                            resetQualityMenu();
                            continue;
                        case 3:
                            this.touchController.moveSelection(effect.flags);
                            continue;
                        case 4:
                            if (player != null) {
                                player.setImageTransform(effect.value);
                            }
                            continue;
                        case 5:
                            if (player != null) {
                                Delegate holder = player.mediaSessionHolder;
                                LoaderParams session = ((SessionEndpoint) holder.host).snapshot();
                                boolean primed = session.primed;
                                ImageRenderer source = session.source;
                                if (!primed) {
                                    if (source == null) {
                                        int unusedMode = ViewportConfig.DEFAULT.orientation;
                                        continue;
                                    }
                                    source.computeRenderTransform();
                                    continue;
                                }
                                holder.claim(session);
                                CanvasState state = source.viewModel;
                                WindowState focused = state.getFocusedWindow();
                                if (state.fullscreenWindowId.length() > 0 && focused != null) {
                                    int fitMode = computeFitMode(focused.imageWidth, focused.imageHeight, session.width, session.height);
                                    ZoomState zoom = focused.zoom;
                                    Object unusedZoom = ZoomState.DEFAULT;
                                    float centerX = zoom.centerX;
                                    float centerY = zoom.centerY;
                                    float zoomFactor = zoom.zoomFactor;
                                    float minScale = zoom.minScale;
                                    float maxScale = zoom.maxScale;
                                    holder.publish(session, state.withUpdatedWindow(new ZoomState(fitMode, zoomFactor, centerX, centerY, minScale, maxScale)), session.positionUs, null);
                                    continue;
                                }
                                source.transform.computeAndApplyScaleMode();
                                source.applyViewport(true);
                                holder.refresh(session);
                            }
                            continue;
                        case 6:
                            if (player != null) {
                                player.setImageTransform(4);
                                if (player.getViewportConfig().isFillMode()) {
                                    showMessage("已进入平移模式，方向键仅移动图片");
                                }
                            }
                            continue;
                        case 7:
                            if (player != null) {
                                Delegate holder = player.mediaSessionHolder;
                                LoaderParams session = ((SessionEndpoint) holder.host).snapshot();
                                boolean primed = session.primed;
                                ImageRenderer source = session.source;
                                if (!primed) {
                                    if (source == null) {
                                        int unusedMode = ViewportConfig.DEFAULT.orientation;
                                        continue;
                                    }
                                    source.computeRenderTransform();
                                    continue;
                                }
                                holder.claim(session);
                                CanvasState state = source.viewModel;
                                WindowState focused = state.getFocusedWindow();
                                if (state.fullscreenWindowId.length() > 0 && focused != null) {
                                    ZoomState zoom = focused.zoom;
                                    int fitMode = zoom.baseFitMode == 1 ? computeFitMode(focused.imageWidth, focused.imageHeight, session.width, session.height) : 1;
                                    Object unusedZoom = ZoomState.DEFAULT;
                                    float centerX = zoom.centerX;
                                    float centerY = zoom.centerY;
                                    float zoomFactor = zoom.zoomFactor;
                                    float minScale = zoom.minScale;
                                    float maxScale = zoom.maxScale;
                                    holder.publish(session, state.withUpdatedWindow(new ZoomState(fitMode, zoomFactor, centerX, centerY, minScale, maxScale)), session.positionUs, null);
                                    continue;
                                }
                                ImageScaler transform = source.transform;
                                if (transform.scaleMode == 1) {
                                    transform.computeAndApplyScaleMode();
                                } else {
                                    transform.setScaleMode(1);
                                }
                                source.applyViewport(true);
                                transform.toSnapshot();
                                holder.refresh(session);
                            }
                            continue;
                        case 8:
                            if (player != null) {
                                Delegate holder = player.mediaSessionHolder;
                                LoaderParams session = ((SessionEndpoint) holder.host).snapshot();
                                if (!session.primed) {
                                    continue;
                                }
                                holder.claim(session);
                                ImageRenderer source = session.source;
                                ImageSlot slot = source.findCurrentSlot();
                                if (slot == null) {
                                    ImageScaler transform = source.transform;
                                    if (ImageScaler.isFitMode(transform.scaleMode)) {
                                        transform.lastScaleMode = transform.scaleMode;
                                    }
                                    transform.transformMode = ViewportConfig.isOutOfBounds(transform.getScaledWidth(), transform.getScaledHeight(), transform.viewWidth, transform.viewHeight) ? 2 : 1;
                                    source.applyViewport(true);
                                } else {
                                    ImageScaler gesture = slot.gesture;
                                    if (ImageScaler.isFitMode(gesture.scaleMode)) {
                                        gesture.lastScaleMode = gesture.scaleMode;
                                    }
                                    gesture.transformMode = ViewportConfig.isOutOfBounds(gesture.getScaledWidth(), gesture.getScaledHeight(), gesture.viewWidth, gesture.viewHeight) ? 2 : 1;
                                    source.applySlotTransform(slot, true);
                                }
                                holder.refresh(session);
                            }
                            continue;
                        case 9:
                            if (player != null) {
                                Delegate holder = player.mediaSessionHolder;
                                LoaderParams session = ((SessionEndpoint) holder.host).snapshot();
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
                                holder.claim(session);
                                ImageSlot slot = source.findCurrentSlot();
                                if (slot == null) {
                                    source.transform.restoreScaleMode();
                                    source.applyViewport(true);
                                } else {
                                    slot.gesture.restoreScaleMode();
                                    source.applySlotTransform(slot, true);
                                }
                                holder.refresh(session);
                            }
                            continue;
                        case 10:
                            applyZoomPan(effect.scale, effect.offset);
                            continue;
                        case 11:
                            {
                                int direction = effect.index;
                                if (player != null && direction != 0) {
                                    ViewportConfig capabilities;
                                    if (player == null) {
                                        capabilities = ViewportConfig.DEFAULT;
                                    } else {
                                        capabilities = player.getViewportConfig();
                                    }
                                    if (!capabilities.canPanX && !capabilities.canPanY) {
                                        handlePlaybackEvent(OverlayMessage.of("message",
                                                "当前已适应窗口，无法平移"),
                                                true);
                                        continue;
                                    }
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
                                if (!(player == null ? CanvasState.EMPTY : player.mediaSessionHolder.currentCanvas()).hasNextPage()) {
                                    showMessage("已经到最后一组");
                                    continue;
                                }
                                ControlListener control = controlListener;
                                if (control != null) {
                                    PlaybackCallbacks callbacks = (PlaybackCallbacks) control;
                                    DlnaSession activeSession;
                                    synchronized (callbacks.playerHost) {
                                        activeSession = callbacks.playerHost.activeMedia;
                                    }
                                    if (activeSession != null) {
                                        PlayerHandle handle = activeSession.currentRuntime();
                                        // When the runtime turns the page forward, the step
                                        // ends without a message. Every other outcome shows the
                                        // not-available message.
                                        if (handle != null && handle.next(1)) {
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
                                int offset = effect.flags;
                                Delegate holder = session.mediaSessionHolder;
                                if (offset == 0) {
                                    continue;
                                }
                                SessionEndpoint slot = (SessionEndpoint) holder.host;
                                LoaderParams params = slot.current();
                                if (!params.primed) {
                                    continue;
                                }
                                CanvasState state = params.source.viewModel;
                                ArrayList<WindowState> playable = new ArrayList<>();
                                if (state != null) {
                                    for (Object windowItem : state.windows) {
                                        WindowState window = (WindowState) windowItem;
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
                                    if (index >= playable.size()) {
                                        index = 0;
                                        break;
                                    }
                                    if (playable.get(index).windowId.equals(state.focusedWindowId)) {
                                        break;
                                    }
                                    index++;
                                }
                                int target = Math.max(0, Math.min(playable.size() - 1, index + offset));
                                if (slot.isCurrent(params)) {
                                    holder.selectWindow(playable.get(target).windowId);
                                }
                            }
                            continue;
                        case 17:
                            if (player != null) {
                                player.setImageFullscreen(true);
                            }
                            continue;
                        case 18:
                            if (player != null) {
                                player.setImageFullscreen(false);
                            }
                            continue;
                        case 19:
                            {
                                int forward;
                                if (effect.index == 2) {
                                    forward = 1;
                                } else {
                                    forward = 0;
                                }
                                if (player == null) {
                                    continue;
                                }
                                int mode = player.getViewportConfig().orientation;
                                if (mode != 1 && mode != 2 && mode != 3) {
                                    mode = 0;
                                }
                                CanvasState state = player.mediaSessionHolder.currentCanvas();
                                String currentId = state.fullscreenWindowId.length() > 0 ? state.fullscreenWindowId : state.focusedWindowId;
                                WindowState target = null;
                                int currentIndex = -1;
                                int position = 0;
                                for (Object windowItem : state.windows) {
                                    WindowState window = (WindowState) windowItem;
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
                                if (currentIndex < 0) {
                                    continue;
                                }
                                if (forward == 0 && currentIndex > 0) {
                                    int previous = 0;
                                    for (Object windowItem : state.windows) {
                                        WindowState window = (WindowState) windowItem;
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
                                if (target == null) {
                                    handlePlaybackEvent(OverlayMessage.of("message",
                                            forward != 0 ? "已经到了最后一页"
                                            : "已经到了第一页"), true);
                                    continue;
                                }
                                PlaybackSession session = player;
                                String targetId = target.windowId;
                                session.mediaSessionHolder.selectWindow(targetId);
                                player.setImageFullscreen(true);
                                if (mode != 0) {
                                    player.setImageTransform(mode);
                                }
                                continue;
                            }
                        case 20:
                            {
                                dispatchTouch(effect.angle, effect.speed);
                                continue;
                            }
                        case 21:
                            if (dispatchTouch(effect.angle, effect.speed) && player != null) {
                                player.setImageFullscreen(true);
                            }
                            continue;
                        case 22:
                            hideControls();
                            continue;
                        case 23:
                            showMessage(effect.label);
                            continue;
                        default:
                            continue;
                    }
                }
            }
            updateGroupSwitcher();
            if (hasMedia()) {
                rescheduleAutoHide();
            } else {
                cancelAutoHideIfIdle();
            }
        }
    }

    // ---- from PlayerView.9: public final class PlayerView extends FrameLayout implements PlayerListener, NamedThreadFactory {
    /**
     * Video surfaces, loading overlay and playback controls for one bound {@link PlaybackSession}.
     */
    // Main-thread handler for delayed UI tasks.

    public PlaybackEventForwarder controller2;

    public String lastSource;
    public long lastFrameTime;

    public boolean surfaceAttached;


    /**
     * Audio-only media hides both buttons. Selection styling applies only while the speed state is
     * active with subState 2: mode 1 highlights audioTrackButton and mode 2 highlights
     * playerButton.
     */
    public final void updateModeButtons() {
        if (audioTrackButton == null || playerButton == null) {
            return;
        }

        if (isAudioOnly()) {
            audioTrackButton.setVisibility(GONE);
            playerButton.setVisibility(GONE);
            return;
        }

        audioTrackButton.setVisibility(VISIBLE);
        playerButton.setVisibility(VISIBLE);

        PlaybackControlHolder state = controlState;
        PlaybackSpeedState scaleState = (PlaybackSpeedState) state.buffer;
        boolean scalingDisplayVisible = scaleState.active && scaleState.subState == 2;
        Context context = getContext();
        boolean speedSelected = scaleState.mode == 1 && scalingDisplayVisible;
        audioTrackButton.setTextColor(Color.WHITE);
        audioTrackButton.setTypeface(null, speedSelected ? Typeface.BOLD : Typeface.NORMAL);
        LegacyPlayerUtils.applyBadgeStyle(
                context,
                audioTrackButton,
                speedSelected,
                speedSelected);
        context = getContext();
        boolean playerSelected = scaleState.mode == 2 && scalingDisplayVisible;
        playerButton.setTextColor(Color.WHITE);
        playerButton.setTypeface(null, playerSelected ? Typeface.BOLD : Typeface.NORMAL);
        LegacyPlayerUtils.applyBadgeStyle(
                context,
                playerButton,
                playerSelected,
                playerSelected);
    }

    public final void onVideoFrameRendered(PlaybackSession renderer, MediaSpan frame) {
        PlaybackSession activeSession = player;
        if (activeSession == null) {
            return;
        }

        long activeGeneration = activeSession.getMediaGeneration();
        long activeAdapterEpoch = activeSession.getAdapterGeneration();
        long activeRenderAttempt = activeSession.getRenderAttempt();
        long activeSurfaceGeneration = activeSession.getSurfaceGeneration();
        if (renderer == null
                || renderer != activeSession
                || frame == null
                || !frame.flagged
                || frame.startMs != activeGeneration
                || frame.endMs != activeAdapterEpoch
                || frame.durationMs != activeRenderAttempt
                || frame.bufferedMs != activeSurfaceGeneration) {
            return;
        }
        // A render request is still pending: keep this frame instead of presenting it now.
        if (animator.pendingCount != 0) {
            animator.decoderInfo = renderer;
            animator.eventSink = frame;
            return;
        }

        Surface baseSurface = surfaceContainer.getSurfaceView().getHolder().getSurface();
        Surface effectSurface = enhancedSurface;
        long frameSource = frame.bufferedMs;
        boolean hasActiveBaseFrame = animator.matchesRender(activeSession, baseSurface, /* enhancedTarget= */ false, frameSource)
                && activeSession.isSurfaceCurrent(baseSurface, /* enhancedTarget= */ false, frameSource);
        boolean hasActiveEffectFrame = animator.matchesRender(activeSession, effectSurface, /* enhancedTarget= */ true, frameSource)
                && activeSession.isSurfaceCurrent(effectSurface, /* enhancedTarget= */ true, frameSource);
        if (!hasActiveBaseFrame && !hasActiveEffectFrame) {
            return;
        }

        onMediaChanged(activeSession.getCurrentMedia());
        if (isVideoContent()) {
            long firstFrameTime = frame.durationMs;
            if (firstFrameTime != lastFrameTime) {
                lastFrameTime = firstFrameTime;
                loadingController.onPlaybackError();
            }
        }
        if (player != activeSession
                || frame.startMs != activeSession.getMediaGeneration()
                || frame.endMs != activeSession.getAdapterGeneration()
                || frame.durationMs != activeSession.getRenderAttempt()
                || frame.bufferedMs != activeSession.getSurfaceGeneration()) {
            return;
        }

        if (hasActiveBaseFrame && !activeSession.isSurfaceCurrent(baseSurface, /* enhancedTarget= */ false, frameSource)) {
            return;
        }
        // An enhanced frame is shown only while enhancementFallback is clear and enhancedSurface is
        // still the surface captured above. Otherwise the video layer is refreshed and the frame
        // is dropped, so the base surface is not hidden under a stale enhanced output.
        if (hasActiveEffectFrame
                && (enhancementFallback
                || enhancedSurface != effectSurface
                || !activeSession.isSurfaceCurrent(effectSurface, /* enhancedTarget= */ true, frameSource))) {
            if (isVideoContent()) {
                refreshVideoLayerFor("staleEnhancedFirstFrame");
            }
            return;
        }
        if (hasActiveEffectFrame) {
            surfaceContainer.getSurfaceView().setVisibility(GONE);
        }
        if (hasActiveBaseFrame) {
            overlaySurface = baseSurface;
            lastEventTime = frame.durationMs;
        }
        if (isVideoContent()) {
            refreshVideoLayerFor("firstPresentedFrame");
        }

        boolean hasVideoSurface = videoView.getVisibility() == VISIBLE;
        if ((!hasActiveBaseFrame || !hasVideoSurface)
                && player == activeSession
                && frame.startMs == activeSession.getMediaGeneration()
                && frame.endMs == activeSession.getAdapterGeneration()
                && frame.durationMs == activeSession.getRenderAttempt()
                && frame.bufferedMs == activeSession.getSurfaceGeneration()
                && activeSession.isSurfaceCurrent(hasActiveBaseFrame ? baseSurface : effectSurface, hasActiveEffectFrame, frameSource)) {
            String reason = "first-frame-" + frame.label;
            if (loadingController.onFramePresented(reason)) {
                if (!loadingController.seeking) {
                    loadingController.hideLoading(reason, false);
                }
                clearPreDrawListener();
                PlaybackSession drawSession = player;
                if (drawSession != null) {
                    preDrawListener = new FirstFrameGate(
                            this,
                            drawSession,
                            drawSession.getMediaGeneration(),
                            drawSession.getAdapterGeneration(),
                            drawSession.getRenderAttempt(),
                            drawSession.getSurfaceGeneration());
                    getViewTreeObserver().addOnPreDrawListener(preDrawListener);
                    invalidate();
                }
                notifySurface();
                refreshControls();
            }
        }
    }

    public final void updateScaleButtons() {
        if (controlsSpeedView == null || controlsPlayerView == null) {
            return;
        }
        if (isAudioOnly()) {
            controlsSpeedView.setVisibility(GONE);
            controlsPlayerView.setVisibility(GONE);
            return;
        }
        controlsSpeedView.setVisibility(VISIBLE);
        controlsPlayerView.setVisibility(VISIBLE);
        Context context = getContext();
        PlaybackControlHolder state = controlState;
        boolean speedSelected = state.size == 2;
        controlsSpeedView.setTextColor(Color.WHITE);
        controlsSpeedView.setTypeface(null, speedSelected ? Typeface.BOLD : Typeface.NORMAL);
        controlsSpeedView.setBackground(LegacyPlayerUtils.createRoundedBackground(context, speedSelected ? 0xFF2F80FF : 0x991A1D22));
        context = getContext();
        boolean qualitySelected = state.size == 3;
        controlsPlayerView.setTextColor(Color.WHITE);
        controlsPlayerView.setTypeface(null, qualitySelected ? Typeface.BOLD : Typeface.NORMAL);
        controlsPlayerView.setBackground(LegacyPlayerUtils.createRoundedBackground(context, qualitySelected ? 0xFF2F80FF : 0x991A1D22));
    }

    public final void onVideoOutputChanged(InfoSnapshot snapshot) {
        PlaybackSession activeSession = player;
        if (snapshot == null || activeSession == null || (PlaybackSession) snapshot.session != activeSession || !activeSession.isSnapshotCurrent(snapshot)) {
            return;
        }
        onMediaChanged(activeSession.getCurrentMedia());
        // The overlay is reset only when the render attempt changes, so repeated facts for the same
        // frame do not reset it again.
        if (snapshot.renderAttempt != lastFrameTime) {
            lastFrameTime = snapshot.renderAttempt;
            loadingController.onPlaybackError();
        }
        applyVideoLayer((QualityEnhancementState) snapshot.capabilities, "videoOutputFact");
    }

    public final void rebuildSpeedOptions() {
        if (controlsRowContent == null) {
            return;
        }
        updateScaleButtons();
        controlsRowContent.removeAllViews();
        if (isAudioOnly()
                || !playbackDecision().usesCache) {
            controlsRowContent.setVisibility(GONE);
            return;
        }
        if (!isVideoContent()) {
            controlsRowContent.setVisibility(GONE);
            return;
        }
        controlsRowContent.setVisibility(VISIBLE);

        int selectedGroup = controlState.size;
        if (selectedGroup == 2) {
            float[] speeds = PlaybackSpeedState.speedSteps;
            for (int i = 0; i < 5; i++) {
                float scale = speeds[i];
                View scaleView = LegacyPlayerUtils.createOptionChip(
                        getContext(),
                        ReceiverSupport.formatSpeed(scale),
                        Math.abs(scale - (player == null ? 1.0f : player.getPlaybackSpeed())) < 0.001f);
                scaleView.setOnClickListener(new SpeedClickListener(this, scale));
                controlsRowContent.addView(scaleView, LegacyPlayerUtils.createOptionLayoutParams(getContext()));
            }
            return;
        }
        if (selectedGroup == 3) {
            for (int quality : new int[]{3, 5}) {
                View qualityView = LegacyPlayerUtils.createOptionChip(
                        getContext(),
                        ReceiverSupport.formatQuality(quality),
                        quality == (player == null ? 0 : player.getAdapterKind()));
                qualityView.setOnClickListener(new ActionClickListener(this, quality, 1));
                controlsRowContent.addView(qualityView, LegacyPlayerUtils.createOptionLayoutParams(getContext()));
            }
        }
    }

    public final void updateControlsForState(PlaybackParams drmParams, ControlsSnapshot snapshot) {
        if (drmParams.type == 1) {
            return;
        }

        switch (drmParams.type) {
            case 9:
                if (!snapshot.state.allowsPrefetch) {
                    bottomBar.setVisibility(GONE);
                    controlsPanel.setVisibility(GONE);
                    setProgressVisible(false);
                } else {
                    if (!((PlaybackSpeedState) controlState.buffer).active) {
                        bottomBar.setVisibility(VISIBLE);
                    }
                    updateModeButtons();
                    updateProgress(snapshot.positionMs, snapshot.durationMs);
                    setProgressVisible(shouldShowProgress(snapshot));
                    scheduleAutoHide();
                }
                break;
            case 6:
                if (!snapshot.state.usesCache) {
                    dismissControls();
                } else {
                    mainHandler.removeCallbacks(hideControlsTask);
                    bottomPanel2.setVisibility(VISIBLE);
                    actionBar.setVisibility(GONE);
                    bottomBar.setVisibility(VISIBLE);
                    controlsPanel.setVisibility(GONE);
                    clearOverlayItems();
                    updateProgress(snapshot.positionMs, snapshot.durationMs);
                    setProgressVisible(shouldShowProgress(snapshot));
                    focusControls();
                }
                break;
            case 7:
                bottomPanel2.setVisibility(bottomPanel2.getWidth() > 0 && bottomPanel2.getHeight() > 0 ? INVISIBLE : GONE);
                scheduleAutoHide2();
                scheduleAutoHide();
                break;
            default:
                handlePlayerEvent(drmParams);
                break;
        }
    }

    public final void refreshControls3() {
        if (isImage() || isAudioOnly() || !playbackDecision().usesCache) {
            ((PlaybackSpeedState) controlState.buffer).reset();
            clearOverlayItems();
            bottomPanel2.setVisibility(GONE);
            updateModeButtons();
            updateDebugInfo();
            return;
        }
        updateTrackViews(buildSnapshot());
    }

    public final void resetPlaybackState() {
        bufferedPosition++;
        ended = false;
        lastSource = "";
    }

    public final void updateTrackViews(ControlsSnapshot snapshot) {
        if (!snapshot.state.usesCache) {
            ((PlaybackSpeedState) controlState.buffer).reset();
            clearOverlayItems();
            bottomPanel2.setVisibility(GONE);
            updateModeButtons();
            updateDebugInfo();
            return;
        }
        PlaybackControlHolder state = controlState;
        PlaybackSpeedState scalingState = (PlaybackSpeedState) state.buffer;
        if (!scalingState.active) {
            bottomPanel2.setVisibility(GONE);
            updateModeButtons();
            return;
        }
        updateModeButtons();
        OptionViewsBinder binder = bottomBarController;
        TextView[] options = binder.speedViews;
        float[] speedValues = PlaybackSpeedState.speedSteps;
        Context context;
        int i;
        boolean selected;
        if (options == null) {
            binder.speedViews = new TextView[5];
            binder.speedVisible = new boolean[5];
            binder.speedHighlighted = new boolean[5];
            binder.speedSelected = new boolean[5];
            context = binder.context;
            i = 0;
            ViewGroup container = binder.container;
            while (true) {
                options = binder.speedViews;
                if (i >= options.length) {
                    break;
                }
                selected = false;
                TextView optionView = LegacyPlayerUtils.createOptionText(
                        context,
                        ReceiverSupport.formatSpeed(speedValues[i]),
                        selected);
                optionView.setVisibility(View.GONE);
                options[i] = optionView;
                container.addView(optionView, LegacyPlayerUtils.createOptionLayoutParams(context));
                i++;
            }
        }
        options = binder.qualityViews;
        int[] qualityValues = OptionViewsBinder.QUALITY_LEVELS;
        if (options == null) {
            binder.qualityViews = new TextView[2];
            binder.qualityVisible = new boolean[2];
            binder.qualityHighlighted = new boolean[2];
            binder.qualitySelected = new boolean[2];
            context = binder.context;
            i = 0;
            ViewGroup container = binder.container;
            while (true) {
                options = binder.qualityViews;
                if (i >= options.length) {
                    break;
                }
                selected = false;
                TextView optionView = LegacyPlayerUtils.createOptionText(
                        context,
                        ReceiverSupport.formatQuality(qualityValues[i]),
                        selected);
                optionView.setVisibility(View.GONE);
                options[i] = optionView;
                container.addView(optionView, LegacyPlayerUtils.createOptionLayoutParams(context));
                i++;
            }
        }
        boolean speedMode = scalingState.mode == 1;
        for (i = 0; i < binder.speedViews.length; i++) {
            float speed = speedValues[i];
            boolean focused = scalingState.subState == 3 && i == scalingState.speedIndex;
            boolean current = Math.abs(speed - snapshot.speed) < 0.001f;
            binder.updateOptionView(binder.speedViews[i], binder.speedVisible, binder.speedHighlighted, binder.speedSelected, i, speedMode, focused, current);
        }
        for (i = 0; i < binder.qualityViews.length; i++) {
            boolean focused = scalingState.subState == 3 && i == scalingState.qualityIndex;
            boolean current = qualityValues[i] == snapshot.playerType;
            binder.updateOptionView(binder.qualityViews[i], binder.qualityVisible, binder.qualityHighlighted, binder.qualitySelected, i, !speedMode, focused, current);
        }
    }

    public final void bindPlayer(PlaybackSession player) {
        PlaybackSession prev = this.player;
        if (prev == player) {
            if (player != null) {
                syncPlayerState();
            }
            return;
        }

        resetTouchState();
        DragTracker selection = dragTracker;
        selection.tracking = false;
        selection.itemKey = "";
        selection.axis = 1;
        selection.direction = 0;
        selection.continuingSwipe = false;
        selection.totalDx = 0.0f;
        selection.totalDy = 0.0f;
        selection.clearLastSwipe();
        selection.swipeFired = false;
        clearProjectionEnded();
        clearPreDrawListener();
        clearPendingRequest();
        if (prev != null) {
            prev.removeListener(this);
            PlaybackEventForwarder controller2 = this.controller2;
            if (controller2 != null) {
                prev.removeListener(controller2);
            }
        }
        this.player = player;
        controller2 = null;
        RenderTargetState renderTarget = animator;
        // Bumping requestId and clearing the stored render info and deferred frame keeps
        // state recorded for the old session from matching the new one.
        renderTarget.requestId += 1L;
        renderTarget.owner = null;
        renderTarget.surface = null;
        renderTarget.timestamp = -1L;
        renderTarget.secureFlag = false;
        renderTarget.decoderInfo = null;
        renderTarget.eventSink = null;
        lastFrameTime = -1L;
        onMediaChanged(player != null ? player.getCurrentMedia() : null);
        if (prev != null) {
            prev.setSurface(null, 0, 0, "ui-session-unbound", false);
        }
        if (player != null) {
            player.addListener(controller2 = new PlaybackEventForwarder(this, player));
            player.addListener(this);
            int adapterKind = player.getAdapterKind();
            PlaybackSpeedState qualityState = (PlaybackSpeedState) controlState.buffer;
            if (adapterKind == 0 || adapterKind == 4) {
                adapterKind = 3;
            }
            qualityState.qualityValue = adapterKind;
            int[] qualities = {3, 5};
            int qualityIndex = 0;
            for (int i = 0; i < 2; i++) {
                if (qualities[i] == adapterKind) {
                    qualityIndex = i;
                    break;
                }
            }
            qualityState.qualityIndex = qualityIndex;

            float speed = player.getPlaybackSpeed();
            PlaybackSpeedState speedState = (PlaybackSpeedState) controlState.buffer;
            speedState.speed = speed;
            speedState.speedIndex = PlaybackSpeedState.nearestSpeedIndex(speed);

            playbackConfig = player.buildDiagnostics(SessionConfig2.DEFAULT, CapabilityConfig.DEFAULT);
            logLayoutEvent("bindSession");
        } else {
            playbackConfig = PlaybackConfig.DEFAULT;
        }

        syncPlayerState();
        int playerState = player == null ? 1 : player.getPlaybackState();
        playbackState2 = playerState;
        gestureDetectorState.updatePendingState(SystemClock.uptimeMillis(), playerState == 5);
        loadingController.onPlayerStateChanged(playbackState2);
        CenterActionController centerAction = aspectControl;
        int centerState = playbackState2;
        // State 0 is treated as 1.
        int effectiveState = centerState != 0 ? centerState : 1;
        centerAction.state = effectiveState;
        // The remembered replay prompt stays only while playback is still ended.
        if (!LegacyMediaUtils.isEnded(effectiveState)) {
            centerAction.replayShown = false;
        }
        centerAction.refresh();
        updateGroupSwitcher();
        updateDebugInfo();
        // A screen bound to a session already in ERROR shows the error it did not hear.
        if (playerState == 10 && player.lastError != null) {
            onAppInfoChanged(player.lastError);
        }
        lastSnapshot = createStatusSnapshot();
    }

    /**
     * Hides the bars at once (a drag started, or the state no longer shows them) and drops the
     * pending auto-hide; unlike hideControls the playback goes on.
     */
    public final void dismissControls() {
        mainHandler.removeCallbacks(hideControlsTask);
        bottomPanel2.setVisibility(GONE);
        bottomBar.setVisibility(GONE);
        controlsPanel.setVisibility(GONE);
        clearOverlayItems();
    }

    public final void hideControls() {
        bottomPanel2.setVisibility(GONE);
        actionBar.setVisibility(GONE);
        bottomBar.setVisibility(GONE);
        controlsPanel.setVisibility(GONE);
        clearOverlayItems();
        mainHandler.removeCallbacks(hideControlsTask);
        mainHandler.removeCallbacks(hideOverlayTask);
        if (controlListener != null) {
            controlListener.exitPlayback();
        }
    }

    /** Leaves zoom mode: the pinch state is cleared and the gesture zoom dropped. */
    public final void exitZoomMode() {
        zooming = false;
        gestureZoom = null;
        scaleInProgress = false;
        pinchHandled = false;
    }

    public final boolean isActionMenuShowing() {
        return bottomPanel2.getVisibility() == VISIBLE;
    }

    public final void hideActionMenu() {
        bottomPanel2.setVisibility(GONE);
    }

    /** Hides the seek, status and center overlays and drops their pending hide. */
    public final void hideOverlays() {
        clearOverlayItems();
        bottomBar.setVisibility(GONE);
        controlsPanel.setVisibility(GONE);
        centerActionLayout.setVisibility(GONE);
        mainHandler.removeCallbacks(hideOverlayTask);
    }

    /** Clears any pending seek target and draws both bars from the start. */
    public final void resetProgress() {
        lastTapTime = -1L;
        updateProgress(0L, 0L);
    }

    public final void refreshLayout() {
        requestLayout();
        invalidate();
    }

    public final void focusControls() {
        mainMenuView.requestFocus();
    }

    /** Shows the passive bar with the seek target while a seek is being dragged. */
    public final void showSeekPreview() {
        mainHandler.removeCallbacks(hideControlsTask);
        bottomBar.setVisibility(VISIBLE);
    }

    /** Arms the overlay hide task, as scheduleAutoHide arms the controls' one. */
    public final void scheduleAutoHide2() {
        mainHandler.removeCallbacks(hideOverlayTask);
        mainHandler.postDelayed(hideOverlayTask, 5000L);
    }

    /**
     * Pinching zooms the one image on screen (a single window, or a window shown fullscreen); a
     * canvas that shows several windows at once is not zoomed.
     */
    public final boolean isZoomEnabled() {
        CanvasState canvas = player == null ? CanvasState.EMPTY : player.mediaSessionHolder.currentCanvas();
        return player != null && !canvas.isMultiWindow();
    }

    public final boolean isPanEnabled() {
        ViewportConfig config = player == null ? ViewportConfig.DEFAULT : player.getViewportConfig();
        return config.canPanX || config.canPanY;
    }

    public final boolean isRemoteInputMode() {
        return LegacyPlayerUtils.isRemoteStream(player == null ? null : player.getCurrentMedia(), playbackDecision().useRemoteSource);
    }

    /** In grid mode a tap toggles the controls. */
    public final void onGridModeTap() {
        if (bottomBar.getVisibility() == VISIBLE) {
            hideAllControls();
        } else {
            refreshControls();
        }
    }

    public final void handleDoubleTap() {
        handlePlayerEvent(PlaybackParams.pause());
    }

    /** The secondary bar mirrors the main bar's times. */
    public final void refreshSecondaryControls() {
        bitrateText.setText(currentTimeView.getText());
        controlsDurationText.setText(durationText.getText());
        bottomPanel2.requestLayout();
    }

    public final void cancelPendingAnimation() {
        mainHandler.removeCallbacks(tapTask);
    }
}
