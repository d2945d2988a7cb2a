package app.player.ui;

import app.callbacks.SeekBarListenerImpl;
import app.capability.DisplayInfo;
import app.capability.MediaSource2;
import app.capability.NamedThreadFactory;
import app.capability.PlaybackConfig;
import app.capability.PlaybackSession;
import app.capability.PlaybackSnapshot2;
import app.capability.PlayerListener;
import app.capability.PlayerState;
import app.capability.SourceOptions;
import app.controls.ControlViews;
import app.layout.LayoutUtils;
import app.media.MediaItem;
import app.playback.DummyPlayerComponents;
import app.rendering.RenderTarget;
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

// Player view holding the video surfaces, overlays and control bars; the constructor assembles
// the layout tree.
public final class PlayerView extends FrameLayout implements PlayerListener, NamedThreadFactory
{
    public float lastTouchX;
    public float lastTouchY;
    public boolean surfaceReady;
    public boolean videoSurfaceAttached;
    public boolean enhancedRenderActive;
    public boolean isScaling;
    public boolean isDragging;
    public int resizeEventCount;
    public PlaybackMonitor playbackMonitor;
    public ProgressUpdater progressUpdater;
    public ControlsHider controlsHider;
    public RenderTarget renderTarget;
    public PlaybackConfig playbackConfig;
    public boolean controlsLocked;
    /**
     * Marked volatile so a player assigned on one thread is seen by reads on another without extra
     * locking.
     */
    public volatile PlaybackSession player;
    public boolean ended;
    public SeekController seekController;
    public RecoveryPlanner recoveryPlanner;
    public boolean controlsVisible;
    public boolean deferControls;
    public boolean captionReady;
    public int retryCount;
    public DisplayInfo displayInfo;
    public boolean gestureStarted;
    public float gestureStartX;
    public float gestureStartY;
    public boolean audioMode;
    public boolean imageMode;
    public boolean debug;
    public boolean buffering;
    public boolean userPaused;
    public PlayerState playerState;
    public MediaItem mediaItem;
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
    public final Handler mainHandler;
    public final SdkVersionState sdkState;
    public final DummyPlayerComponents touchController;
    public final PlayerStateTracker stateTracker;
    public final DummyPlayerComponents gestureHandler;
    public final EventCounter surfaceEventCounter;
    public final EventCounter videoEventCounter;
    public final PlayerTask hideControlsTask;
    public final PlayerTask hideOverlayTask;
    public final PlayerTask bufferingTask;
    public final PlayerTask progressTask;
    public final PlayerTask hideSeekPreviewTask;
    public final PlayerTask loadingTimeoutTask;
    public final PlayerTask hideMessageTask;
    public final PlayerTask hideBrandTask;
    public final PlayerTask debugInfoTask;
    public final PlayerTask captionTask;
    public int scaledTouchSlop;
    public int segmentDuration;
    public long lastTapTime;
    public long lastSeekTime;
    public String currentUrl;
    public String playbackState;
    public String audioType;
    public long lastSeekValue;
    public final FrameStats frameStats;
    public SourceOptions sourceOptions;
    public final CallbackPair playerCallbacks;
    public final PendingState pendingState;
    public MediaSource2 playbackInfo;
    public final Object controlsLock;
    public final PlayerTask surfaceTask;
    public final Object surfaceLock;
    public final PlayerTask snapshotTask;
    public long lastUserTime;
    /**
     * Volatile for the same reason as player. It starts as PlaybackSnapshot2.EMPTY, so readers
     * never see null before the first snapshot.
     */
    public volatile PlaybackSnapshot2 lastSnapshot;
    public final DragTracker dragTracker;
    public final ScaleGestureDetector scaleDetector;
    public final VideoSurfaceLayout surfaceContainer;
    public final SuperResolutionView videoView;
    public final FrameLayout imageContainer;
    public final ImageView coverImage;
    public final LinearLayout audioContainer;
    public final ImageView audioCover;
    public final TextView audioTitle;
    public final TextView audioSubtitle;
    public final FrameLayout bottomPanel;
    public final FrameLayout centerActionLayout;
    public final FrameLayout bottomOverlay;
    public final LoadingOverlay loadingController;
    public final CenterActionController aspectControl;
    public final LinearLayout bottomBar;
    public final TextView positionText;
    public final PlayPauseIcon timeBar;
    public final TextView currentTimeView;
    public final TextView durationText;
    public final TextView bitrateView;
    public final TextView audioTrackButton;
    public final TextView playerButton;
    public final SeekBarView mainMenuView;
    public final LinearLayout bottomPanel2;
    public final OptionViewsBinder bottomBarController;
    public final LinearLayout actionBar;
    public final LinearLayout episodeRow;
    public final TextView messageView;
    public final LinearLayout controlsPanel;
    public final TextView controlsTitleView;
    public final PlayPauseIcon controlsBackButton;
    public final TextView bitrateText;
    public final TextView controlsDurationText;
    public final TextView controlsRightText;
    public final TextView controlsSpeedView;
    public final TextView controlsPlayerView;
    public final SeekBarView controlsSeekBar;
    public final LinearLayout controlsRowContent;
    public final LinearLayout brandBar;
    public final ImageView backButton;
    public final TextView brandTextView;
    public final TextView debugLabel;

    public PlayerView(Context context)
    {
        super(context, null);
        // The handler is bound to the main looper. Work posted through it always runs on the UI
        // thread, whichever thread posts it.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.sdkState = new SdkVersionState(Build.VERSION.SDK_INT, 0);
        this.touchController = new DummyPlayerComponents(23);
        this.stateTracker = new PlayerStateTracker();
        this.gestureHandler = new DummyPlayerComponents(24);
        this.surfaceEventCounter = new EventCounter(0);
        this.videoEventCounter = new EventCounter(0);
        this.hideControlsTask = new PlayerTask(this, 3);
        this.hideOverlayTask = new PlayerTask(this, 5);
        this.bufferingTask = new PlayerTask(this, 6);
        this.progressTask = new PlayerTask(this, 7);
        this.hideSeekPreviewTask = new PlayerTask(this, 8);
        this.loadingTimeoutTask = new PlayerTask(this, 9);
        this.hideMessageTask = new PlayerTask(this, 10);
        this.hideBrandTask = new PlayerTask(this, 11);
        this.debugInfoTask = new PlayerTask(this, 12);
        this.captionTask = new PlayerTask(this, 0);
        this.scaledTouchSlop = 1;
        this.segmentDuration = 1;
        // The time and seek markers start at -1, a value that no elapsed-time reading takes. This
        // lets a first event be told apart from a recorded one.
        this.lastTapTime = -1L;
        this.lastSeekTime = -1L;
        // These text fields start as empty strings rather than null.
        this.currentUrl = "";
        this.playbackState = "";
        this.audioType = "";
        this.lastSeekValue = -1L;
        this.frameStats = new FrameStats();
        // The source options, source info and snapshot start from shared default objects instead
        // of null.
        this.sourceOptions = SourceOptions.DEFAULT;
        this.playerCallbacks = new CallbackPair(new PlayerCallback(this), new PlayerCallback(this));
        this.pendingState = new PendingState();
        this.playbackInfo = MediaSource2.EMPTY;
        // The controls and the surface each get their own monitor, so holding one never blocks
        // work guarded by the other.
        this.controlsLock = new Object();
        this.surfaceTask = new PlayerTask(this, 1);
        this.surfaceLock = new Object();
        this.snapshotTask = new PlayerTask(this, 2);
        this.lastUserTime = -1L;
        this.lastSnapshot = PlaybackSnapshot2.EMPTY;
        // Being focusable in touch mode lets the view keep focus, and so receive key events, even
        // after touch input.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);
        setBackgroundColor(Color.BLACK);
        // The drag tracker uses the system touch slop for this display, so movements below it are
        // not taken as drags.
        dragTracker = new DragTracker(ViewConfiguration.get(context).getScaledTouchSlop());
        scaleDetector = new ScaleGestureDetector(context, new PlayerScaleListener(this));
        surfaceContainer = new VideoSurfaceLayout(context);
        surfaceContainer.addOnLayoutChangeListener(new PlayerLayoutChangeListener(this, 0));
        surfaceContainer.getSurfaceView().addOnLayoutChangeListener(new PlayerLayoutChangeListener(this, 1));
        // The holder callback reports when the surface is created, changed or destroyed. The
        // layout listeners above report size changes of the container and of the surface view.
        surfaceContainer.getSurfaceView().getHolder().addCallback(new PlayerSurfaceCallback(this, 1));
        videoView = new SuperResolutionView(context);
        // The second video view starts hidden, so the surface container is the one shown at first.
        videoView.setVisibility(GONE);
        videoView.setCallback(new PlayerControlBridge(this));
        videoView.addOnLayoutChangeListener(new PlayerLayoutChangeListener(this, 2));

        imageContainer = new FrameLayout(context);
        imageContainer.setBackgroundColor(Color.BLACK);
        imageContainer.setVisibility(GONE);
        coverImage = new ImageView(context);
        coverImage.setBackgroundColor(Color.BLACK);
        coverImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Children of this FrameLayout draw in the order they are added, so the order of the
        // addView calls below is the z-order. The video surfaces come first, then the image and
        // audio screens, then the overlays and control bars, and the debug label is added last so
        // it draws above everything. Moving an addView changes which layer covers which.
        addView(surfaceContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageContainer.addView(coverImage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(imageContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Audio screen paddings and cover size scale with the display
        int widthPixels = context.getResources().getDisplayMetrics().widthPixels;
        int heightPixels = context.getResources().getDisplayMetrics().heightPixels;
        final int horizontalPadding = LegacyMediaUtils.scaleWithin(0.08F,
                LegacyMediaUtils.dipToPixels(context, 96), widthPixels);
        final int verticalPadding = LegacyMediaUtils.scaleWithin(0.08F,
                LegacyMediaUtils.dipToPixels(context, 72), heightPixels);
        final int defaultCoverSize = LegacyMediaUtils.dipToPixels(context, 240);
        final int coverSize;
        // Display metrics can report zero for a size. In that case the cover falls back to the
        // fixed 240dp size, and Math.max keeps it from going negative.
        if (widthPixels > 0 && heightPixels > 0) {
            // Using the smaller side keeps the square cover within the screen in both portrait and
            // landscape.
            coverSize = LegacyMediaUtils.scaleWithin(0.42F, defaultCoverSize, Math.min(widthPixels, heightPixels));
        } else {
            coverSize = Math.max(0, defaultCoverSize);
        }
        final int sideMargin = LegacyMediaUtils.scaleWithin(0.04F,
                LegacyMediaUtils.dipToPixels(context, 28), heightPixels);
        LinearLayout audioContainer = new LinearLayout(context);
        audioContainer.setOrientation(LinearLayout.VERTICAL);
        audioContainer.setGravity(Gravity.CENTER);
        audioContainer.setBackgroundColor(Color.BLACK);
        audioContainer.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        ImageView audioCover = new ImageView(context);
        // getIdentifier returns 0 when no drawable with that name is packaged. The else branch
        // then shows a solid colour, so the cover never shows an unset image.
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
        subtitleParams.setMargins(0, LegacyMediaUtils.dipToPixels(context, 8), 0, 0);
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
        bottomPanel = new FrameLayout(context);
        // This full-size layer neither takes clicks nor joins focus navigation, so it does not
        // intercept input meant for the layers below it.
        bottomPanel.setClickable(false);
        bottomPanel.setFocusable(false);
        this.addView(bottomPanel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        FrameLayout centerActionLayout = new FrameLayout(context);
        centerActionLayout.setBackgroundColor(0x22000000);
        LinearLayout centerActionContent = new LinearLayout(context);
        centerActionContent.setOrientation(LinearLayout.HORIZONTAL);
        centerActionContent.setGravity(Gravity.CENTER);
        centerActionContent.setTag("center_action_content");
        // The action content is clickable, so a tap on it is consumed there rather than reaching
        // the player view underneath.
        centerActionContent.setClickable(true);
        centerActionContent.setPadding(
                LegacyMediaUtils.dipToPixels(context, 22),
                LegacyMediaUtils.dipToPixels(context, 12),
                LegacyMediaUtils.dipToPixels(context, 22),
                LegacyMediaUtils.dipToPixels(context, 12)
        );
        android.graphics.drawable.StateListDrawable actionBackground =
                new android.graphics.drawable.StateListDrawable();
        android.graphics.drawable.GradientDrawable pressedBackground =
                new android.graphics.drawable.GradientDrawable();
        pressedBackground.setColor(0xB31A1D22);
        pressedBackground.setCornerRadius(LegacyMediaUtils.dipToPixels(context, 18));
        actionBackground.addState(
                new int[]{android.R.attr.state_pressed},
                pressedBackground
        );
        android.graphics.drawable.GradientDrawable normalBackground =
                new android.graphics.drawable.GradientDrawable();
        normalBackground.setColor(0x991A1D22);
        normalBackground.setCornerRadius(LegacyMediaUtils.dipToPixels(context, 18));
        // A StateListDrawable uses the first state set that matches. The empty set matches every
        // state, so this default has to be added after the pressed entry, or the pressed
        // background would never show.
        actionBackground.addState(new int[]{}, normalBackground);
        centerActionContent.setBackground(actionBackground);
        PlayPauseIcon centerActionIcon = new PlayPauseIcon(context);
        centerActionIcon.setShape(6);
        centerActionIcon.setTag("center_action_icon");
        TextView centerActionHint = new TextView(context);
        // The hint names the OK key, which is why the action relies on key events reaching this
        // view.
        centerActionHint.setText("按 OK 键继续播放");
        centerActionHint.setTag("center_action_hint");
        centerActionHint.setTextColor(Color.WHITE);
        centerActionHint.setTextSize(22);
        centerActionHint.setGravity(Gravity.CENTER);
        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT, so the hint and the centred content take only
        // the size they need.
        LinearLayout.LayoutParams hintParams =
                new LinearLayout.LayoutParams(-2, -2);
        hintParams.setMargins(LegacyMediaUtils.dipToPixels(context, 16), 0, 0, 0);
        centerActionContent.addView(
                centerActionIcon,
                new LinearLayout.LayoutParams(LegacyMediaUtils.dipToPixels(context, 32),
                        LegacyMediaUtils.dipToPixels(context, 32))
        );
        centerActionContent.addView(centerActionHint, hintParams);
        FrameLayout.LayoutParams centerActionParams =
                new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER);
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
        bottomOverlay = LegacyMediaUtils.buildLoadingOverlay(context);
        // This relies on buildLoadingOverlay giving its text view the tag "loading-text".
        // findViewWithTag returns null when no view carries the tag.
        TextView loadingText = bottomOverlay.findViewWithTag("loading-text");
        bottomOverlay.setVisibility(GONE);
        addView(bottomOverlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Each controller gets its own PlayerControlBridge. All of them wrap this same view.
        loadingController = new LoadingOverlay(this.mainHandler, bottomOverlay, loadingText, this.centerActionLayout, new PlayerControlBridge(this));
        aspectControl = new CenterActionController(this.centerActionLayout, new PlayerControlBridge(this));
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
        // A marquee only scrolls on a single-line TextView that is selected. The repeat limit of
        // -1 makes it scroll indefinitely.
        positionText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        positionText.setMarqueeRepeatLimit(-1);
        positionText.setHorizontallyScrolling(true);
        positionText.setSelected(true);
        // A width of 0 with weight 1 lets the title take all space left over. This pushes the two
        // buttons to the right end of the row.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        titleParams.setMargins(0, 0, LayoutUtils.dp(context, 16), 0);
        titleRow.addView(positionText, titleParams);
        TextView audioTrackButton = ControlViews.createTitleView(context);
        audioTrackButton.setText("倍速");
        TextView playerButton = ControlViews.createTitleView(context);
        playerButton.setText("播放器");
        titleRow.addView(audioTrackButton, ControlViews.createRowParams(context));
        titleRow.addView(playerButton, ControlViews.createRowParams(context));
        LinearLayout controlRow = LayoutUtils.createCenteredRow(context);
        controlRow.setPadding(LayoutUtils.dp(context, 8), 0, LayoutUtils.dp(context, 8), 0);
        controlRow.setBackground(ControlViews.createRoundedBackground(context, 0x991A1D22));
        PlayPauseIcon toggleButton = new PlayPauseIcon(context);
        TextView currentTimeView = ControlViews.createCaptionView(context);
        TextView durationText = ControlViews.createCaptionView(context);
        SeekBarView mainMenuView = new SeekBarView(context);
        // The seek bar in the passive bar only displays progress
        if (mainMenuView.isEnabled) {
            mainMenuView.isEnabled = false;
            mainMenuView.setClickable(false);
            mainMenuView.setFocusable(false);
            mainMenuView.requestLayout();
            mainMenuView.invalidate();
        }
        controlRow.addView(toggleButton, new LinearLayout.LayoutParams(LayoutUtils.dp(context, 40), LayoutUtils.dp(context, 40)));
        controlRow.addView(currentTimeView);
        controlRow.addView(mainMenuView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        controlRow.addView(durationText);
        TextView bitrateText2 = ControlViews.createCaptionView(context);
        // The bitrate caption is added to the bar but starts hidden, so it takes no space until it
        // is shown.
        bitrateText2.setVisibility(GONE);
        bottomBar.addView(titleRow, ControlViews.createFullWidthParams());
        bottomBar.addView(controlRow);
        bottomBar.addView(bitrateText2);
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
        // setElevation exists only from API 21, so older devices get the panel without a shadow.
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
        // Same weighting as the passive title: the title fills the row and the speed and player
        // buttons stay at the right.
        LinearLayout.LayoutParams controlsTitleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        controlsTitleParams.setMargins(0, 0, LayoutUtils.dp(context, 16), 0);
        controlsTitleRow.addView(controlsTitleView, controlsTitleParams);
        LinearLayout controlsRowContent = LayoutUtils.createCenteredRow(context);
        controlsRowContent.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        controlsRowContent.setPadding(0, 0, 0, LayoutUtils.dp(context, 6));
        // This row sits first in the panel, above the title, but starts GONE so it takes no space
        // until it is shown.
        controlsRowContent.setVisibility(GONE);
        TextView controlsSpeedView = ControlViews.createButtonView(context, "倍速");
        controlsSpeedView.setOnClickListener(new PlayerControlClickListener(controlsFactory, 0));
        TextView controlsPlayerView = ControlViews.createButtonView(context, "播放器");
        controlsPlayerView.setOnClickListener(new PlayerControlClickListener(controlsFactory, 1));
        controlsTitleRow.addView(controlsSpeedView, ControlViews.createRowParams(context));
        controlsTitleRow.addView(controlsPlayerView, ControlViews.createRowParams(context));
        LinearLayout controlsControlRow = LayoutUtils.createCenteredRow(context);
        controlsControlRow.setPadding(LayoutUtils.dp(context, 8), 0, LayoutUtils.dp(context, 8), 0);
        controlsControlRow.setBackground(ControlViews.createRoundedBackground(context, 0x991A1D22));
        PlayPauseIcon controlsToggleButton = new PlayPauseIcon(context);
        controlsToggleButton.setClickable(true);
        controlsToggleButton.setFocusable(true);
        controlsToggleButton.setOnClickListener(new PlayerControlClickListener(controlsFactory, 2));
        TextView controlsPositionText = ControlViews.createCaptionView(context);
        TextView controlsDurationText = ControlViews.createCaptionView(context);
        SeekBarView controlsSeekBar = new SeekBarView(context);
        // The seek bar in the full controls accepts user input
        if (!controlsSeekBar.isEnabled) {
            controlsSeekBar.isEnabled = true;
            controlsSeekBar.setClickable(true);
            controlsSeekBar.setFocusable(true);
            controlsSeekBar.requestLayout();
            controlsSeekBar.invalidate();
        }
        controlsSeekBar.listener = new SeekBarListenerImpl(18, controlsFactory);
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
        this.bottomBar = bottomBar;
        this.positionText = positionText;
        // timeBar receives the passive row's PlayPauseIcon.
        this.timeBar = toggleButton;
        this.currentTimeView = currentTimeView;
        this.durationText = durationText;
        this.bitrateView = bitrateText2;
        this.audioTrackButton = audioTrackButton;
        this.playerButton = playerButton;
        this.mainMenuView = mainMenuView;
        // The passive bar has a fixed height of 90dp with a 20dp bottom margin. The secondary
        // bar's position below depends on both values.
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
        // The binder is given actionRow, the row inside the secondary bar. The bar itself is
        // stored as bottomPanel2.
        this.bottomBarController = new OptionViewsBinder(
                getContext(),
                actionRow
        );
        // The secondary bar's bottom margin of 110dp equals the main bar's 20dp margin plus its
        // 90dp height. That places it directly above the main bar. Changing either the height or
        // the margin of the main bar needs the same change here.
        LayoutParams bottomParams2 = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                dpToPx(42),
                Gravity.BOTTOM
        );
        bottomParams2.setMargins(dpToPx(24), 0, dpToPx(24), dpToPx(110));
        this.bottomPanel2.setVisibility(GONE);
        addView(this.bottomPanel2, bottomParams2);
        this.actionBar = episodePanel;
        this.episodeRow = episodeRow;
        // The episode panel wraps its width and is centred horizontally, 74dp tall and 4dp above
        // the bottom edge.
        LayoutParams episodeParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                dpToPx(74),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL
        );
        episodeParams.setMargins(0, 0, 0, dpToPx(4));
        this.actionBar.setVisibility(GONE);
        addView(this.actionBar, episodeParams);
        this.messageView = LegacyMediaUtils.buildMessageView(context);
        this.messageView.setVisibility(GONE);
        // Messages are centred and wrap their content. They are added after the bars, so a message
        // draws above them.
        addView(this.messageView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
        ));
        this.controlsPanel = controlsPanel;
        this.controlsTitleView = controlsTitleView;
        // controlsBackButton receives the full controls' play/pause icon, and bitrateText receives
        // their position caption.
        this.controlsBackButton = controlsToggleButton;
        this.bitrateText = controlsPositionText;
        this.controlsDurationText = controlsDurationText;
        this.controlsRightText = controlsBitrateText;
        this.controlsSpeedView = controlsSpeedView;
        this.controlsPlayerView = controlsPlayerView;
        this.controlsSeekBar = controlsSeekBar;
        this.controlsRowContent = controlsRowContent;
        // This panel uses the same 24dp side and 20dp bottom margins as the passive bar, so both
        // occupy the same spot at the bottom. Its height wraps content, while the passive bar has
        // a fixed 90dp height.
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
        this.brandBar = LegacyMediaUtils.buildBrandBar(context);
        // Both views are looked up by tag in the built brand bar. A missing tag leaves the field
        // null.
        this.backButton = this.brandBar.findViewWithTag("brand-logo");
        this.brandTextView = this.brandBar.findViewWithTag("brand-text");
        this.brandBar.setVisibility(GONE);
        LayoutParams brandBarParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.LEFT
        );
        // The brand bar sits 24dp in from the top-left corner, away from the debug label at the
        // top right.
        brandBarParams.setMargins(
                LegacyMediaUtils.dipToPixels(context, 24),
                LegacyMediaUtils.dipToPixels(context, 24),
                0,
                0
        );
        addView(this.brandBar, brandBarParams);
        // The debug label is added last, so it draws over every other layer in the top-right
        // corner.
        debugLabel = new TextView(context);
        debugLabel.setTextColor(Color.WHITE);
        debugLabel.setTextSize(12);
        debugLabel.setGravity(Gravity.LEFT);
        debugLabel.setLineSpacing(0, 1.05f);
        debugLabel.setPadding(dpToPx(10), dpToPx(8), dpToPx(10), dpToPx(8));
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

}
