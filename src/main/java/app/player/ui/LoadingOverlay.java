/*
 * Drives a player's loading overlay. From state changes, seek progress and first-frame
 * presentation, it decides when to show the container with a status message and when to hide it.
 * After each change it asks the session to refresh its surface and, when something actually
 * changed, its controls. All timing runs on one Handler through seven FeedbackTask instances held
 * in final fields, so pending runs are cancelled with removeCallbacks on those same objects. The
 * public fields are state shared with the tasks, and many timestamps use -1 for not set. reset
 * clears per-media state, and onPlayerStateChanged chooses among the show and hide paths.
 */
package app.player.ui;

import android.content.res.Resources;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cast.extension.CastHelpers;
import com.pelvilia.receiver.airplay.AirPlayStatusCodes;
import com.pelvilia.receiver.player.exolegacy.LegacyMediaUtils;
import player.legacy.LegacyPlayerUtils;
import app.capability.PlaybackSession;
import app.capability.PlaybackWindow;
import com.jalrobex.labi.cast.receiver.R;

public final class LoadingOverlay {
    /**
     * Every FeedbackTask is posted to and cancelled on this handler.
     */
    public final Handler handler;
    public final FrameLayout container;
    public final TextView messageView;
    public final FrameLayout hintContainer;
    public final PlayerControlBridge session;
    /**
     * Only its timestampNs is touched here; resetStartupSeek sets it to -1.
     */
    public final FrameTimer frameTimer = new FrameTimer();
    /** Seek ids PlayerView.onSeekResult checks feedback against. */
    public final SeekFeedbackTracker seekTracker = new SeekFeedbackTracker();
    /**
     * Blocks hints and polling. Together with startupSeeking, it selects the seek branches in
     * onPlayerStateChanged and in the tasks.
     */
    public boolean seeking;
    /**
     * Set by onFramePresented and cleared by reset and onPlaybackError. Once it is true, later
     * loading states are handled as stutter or rebuffer rather than as a first-frame wait.
     */
    public boolean presentedFrame;
    public boolean startupSeeking;
    /**
     * Last state passed to showLoadingState: 4 after showSeekOverlay and 0 after any hide. It
     * decides there whether the 8000 ms timer restarts.
     */
    public int lastState;
    /**
     * Kept alongside the container's visibility. The tasks require both to be set, and the hide
     * methods log when either one is.
     */
    public boolean loadingVisible;
    public boolean startupOverlayShown;
    /**
     * When set, the next state from 2 to 6 for video content hides the overlay at once, and any
     * other state just clears the flag.
     */
    public boolean handoffRetained;
    public boolean seekPending;
    public final FeedbackTask seekWatchTask = new FeedbackTask(this, 0);
    public final FeedbackTask maxDurationTask = new FeedbackTask(this, 1);
    public final FeedbackTask presentedFrameTask = new FeedbackTask(this, 2);
    public final FeedbackTask feedbackPollTask = new FeedbackTask(this, 3);
    public final FeedbackTask loadingRecoveryTask = new FeedbackTask(this, 4);
    public final FeedbackTask startupSeekShowTask = new FeedbackTask(this, 5);
    public final FeedbackTask startupSeekTask = new FeedbackTask(this, 6);
    /**
     * Start of the current loading span for the 8000 ms limit; it is -1 after a hide or reset.
     */
    public long loadingStartMs = -1L;
    public long presentedStartMs = -1L;
    public String lastReason = "";
    public long loadingShowMs = -1L;
    public long loadingHideMs = -1L;
    /**
     * Start time and player position of the current stutter watch, both -1 when no watch is
     * running.
     */
    public long stutterStartMs = -1L;
    public long stutterPosition = -1L;
    /**
     * Position recorded when the recovery watch was last armed. The watch ends once the position
     * advances past it.
     */
    public long recoveryBaselineMs = -1L;
    public long recoveryWatchStartMs = -1L;
    public String recoveryWatchReason = "";
    public long targetMs = -1L;
    public long fromMs = -1L;
    public boolean seekStallReported;
    public long seekStartMs = -1L;
    /**
     * State that hit the max-duration limit after a first frame, so a repeat of it is hidden
     * instead of shown. Zero means none, and showLoading and showSeekOverlay clear it.
     */
    public int lastSuppressedState;

    public LoadingOverlay(Handler handler, FrameLayout container, TextView messageView, FrameLayout hintContainer, PlayerControlBridge session) {
        this.handler = handler;
        this.container = container;
        this.messageView = messageView;
        this.hintContainer = hintContainer;
        this.session = session;
    }

    /**
     * States 8 to 11 return true. updateBufferingHint, shouldPollFeedback and the seek branches of
     * onPlayerStateChanged use this test, while other paths use isLegacyFormatCode.
     */
    public static boolean isLoadingState(int state) {
        switch (state) {
            case 8:
            case 9:
            case 10:
            case 11:
                return true;
            default:
                return false;
        }
    }

    /**
     * Cancels the hint poll, seek watch and max-duration timer. It leaves the stutter, recovery
     * and startup-seek tasks posted, so callers stop those separately.
     */
    public final void cancelSeekFeedback() {
        Handler h = this.handler;
        h.removeCallbacks(this.feedbackPollTask);
        h.removeCallbacks(this.seekWatchTask);
        h.removeCallbacks(this.maxDurationTask);
    }

    public final void resetStutterWatch() {
        this.handler.removeCallbacks(this.presentedFrameTask);
        this.stutterStartMs = -1L;
        this.stutterPosition = -1L;
    }

    /**
     * Logs only if a watch was running (recoveryWatchStartMs 0 or more), then clears all three
     * watch fields, so repeated calls log only once.
     */
    public final void stopRecoveryWatch() {
        Handler h = this.handler;
        h.removeCallbacks(this.loadingRecoveryTask);
        if (this.recoveryWatchStartMs >= 0L) {
            LegacyPlayerUtils.logPlayback("loading-recovery-watch-stop",
                    "watchReason=" + this.recoveryWatchReason
                            + " reason=" + this.lastReason
                            + " elapsedMs=" + (SystemClock.uptimeMillis() - this.recoveryWatchStartMs));
        }
        this.recoveryWatchStartMs = -1L;
        this.recoveryBaselineMs = -1L;
        this.recoveryWatchReason = "";
    }

    /** Clears the per-media frame, feedback and recovery state before a new media loads. */
    public final void reset() {
        cancelSeekFeedback();
        resetStutterWatch();
        stopRecoveryWatch();
        // The seek and startup-seek flags are not touched here; resetStartupSeek clears those.
        this.presentedFrame = false;
        this.presentedStartMs = -1L;
        this.loadingStartMs = -1L;
        this.startupOverlayShown = false;
        this.seekPending = false;
    }

    /**
     * Cancels both startup-seek tasks and clears the seek flags, targets and startup label. It is
     * called once a seek is found settled.
     */
    public final void resetStartupSeek() {
        Handler h = this.handler;
        h.removeCallbacks(this.startupSeekShowTask);
        h.removeCallbacks(this.startupSeekTask);
        this.startupSeeking = false;
        hideStartupSeekOverlay();
        this.seeking = false;
        this.targetMs = -1L;
        this.fromMs = -1L;
        this.frameTimer.timestampNs = -1L;
    }

    public final void hideStartupSeekOverlay() {
        // Acts only after the startup-seek show task has run. The hasAudioTrack check leaves the
        // branding label alone unless that task changed it.
        if (!this.startupOverlayShown) {
            return;
        }
        this.startupOverlayShown = false;
        PlayerView player = this.session.host;
        if (player.hasAudioTrack) {
            player.hasAudioTrack = false;
            TextView branding = player.brandLayout;
            branding.setText("");
            branding.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the overlay and resets the loading timing. The log entry and hide time are recorded
     * only when the overlay was actually shown, and restart decides whether a visible overlay
     * triggers refreshControls. Unlike hideLoadingImmediately, it does not stop the recovery
     * watch.
     */
    public final void hideLoading(String reason, boolean restart) {
        cancelSeekFeedback();
        resetStutterWatch();
        boolean wasVisible = this.container.getVisibility() == View.VISIBLE
                || this.loadingVisible;
        if (wasVisible) {
            LegacyPlayerUtils.logPlayback("loading-hide", "reason=" + reason);
        }
        this.container.setVisibility(View.GONE);
        this.loadingVisible = false;
        this.lastReason = reason;
        if (wasVisible) {
            this.loadingHideMs = SystemClock.uptimeMillis();
        }
        // The container is now gone, so the next showLoadingState restarts the 8000 ms timer
        // whatever lastState holds.
        this.lastState = 0;
        this.loadingStartMs = -1L;
        PlayerControlBridge session = this.session;
        session.notifySurface();
        if (wasVisible && restart) {
            session.refreshControls();
        }
    }

    /**
     * Generic loading display, used while waiting for the first frame and as the max-duration
     * fallback. startAnim is true when the overlay was hidden or the reason changed, and only then
     * are the controls refreshed. Example: showing the same first-frame reason while already
     * visible skips the refresh.
     */
    public final void showLoading(String reason) {
        boolean startAnim = !this.loadingVisible || !TextUtils.equals(this.lastReason, reason);
        this.lastReason = reason;
        this.lastSuppressedState = 0;
        if (!updateBufferingHint()) {
            this.messageView.setText("\u7f51\u7edc\u8f83\u6162\uff0c\u6b63\u5728\u52a0\u8f7d...");
        }
        FrameLayout container = this.container;
        if (container.getVisibility() != View.VISIBLE) {
            this.loadingShowMs = SystemClock.uptimeMillis();
            LegacyPlayerUtils.logPlayback("loading-show", "reason=" + reason);
        }
        container.setVisibility(View.VISIBLE);
        this.loadingVisible = true;
        // Cancelling before scheduling drops any seek watch or max-duration timer, so only the
        // hint poll is left running.
        cancelSeekFeedback();
        scheduleFeedbackPoll();
        stopRecoveryWatch();
        PlayerControlBridge session = this.session;
        session.notifySurface();
        if (startAnim) {
            session.refreshControls();
        }
    }

    /**
     * Works like hideLoading with restart set to true, but it also stops the recovery watch and
     * records the hide time inside the same visibility check.
     */
    public final void hideLoadingImmediately(String reason) {
        cancelSeekFeedback();
        resetStutterWatch();
        stopRecoveryWatch();
        boolean wasVisible = this.container.getVisibility() == View.VISIBLE
                || this.loadingVisible;
        if (wasVisible) {
            LegacyPlayerUtils.logPlayback("loading-hide", "reason=" + reason);
            this.loadingHideMs = SystemClock.uptimeMillis();
        }
        this.container.setVisibility(View.GONE);
        this.loadingVisible = false;
        this.lastReason = reason;
        this.lastState = 0;
        this.loadingStartMs = -1L;
        PlayerControlBridge session = this.session;
        session.notifySurface();
        if (wasVisible) {
            session.refreshControls();
        }
    }

    /**
     * Returns true only for the first frame of the current media. Later calls still clear the
     * status text, the handoff flag and the stutter watch, so a frame arriving during a stutter
     * cancels the pending stutter check.
     */
    public final boolean onFramePresented(String reason) {
        boolean firstFrame = !this.presentedFrame;
        if (firstFrame) {
            LegacyPlayerUtils.logPlayback("presented-frame", "reason=" + reason);
            this.presentedStartMs = SystemClock.uptimeMillis();
        }
        this.presentedFrame = true;
        // The hint poll only applies before the first frame, so it is cancelled here.
        this.handler.removeCallbacks(this.feedbackPollTask);
        PlayerControlBridge session = this.session;
        session.showStatusText(null);
        this.handoffRetained = false;
        resetStutterWatch();
        if (firstFrame) {
            PlayerView player = session.host;
            if (player.deferControls) {
                player.clearMessage();
            }
            player.refreshControls();
        }
        return firstFrame;
    }

    /**
     * Returns false without touching the text when no hint applies: video is not shown, a frame
     * has already been presented, a seek is running, or the state is a loading-type state.
     * Otherwise it picks a string from the bandwidth estimate, puts it in both the overlay and the
     * session status, and returns true so that callers skip their fallback text.
     */
    public final boolean updateBufferingHint() {
        PlayerControlBridge session = this.session;
        if (!session.isShowingVideo() || !session.host.isVideoContent()
                || this.presentedFrame || this.seeking || this.startupSeeking
                || isLoadingState(session.playbackState())) {
            return false;
        }
        PlaybackSession ps = session.host.player;
        // Without a player, the DEFAULT window is used, and the check below treats it like having
        // no estimate.
        PlaybackWindow tb = ps == null ? PlaybackWindow.DEFAULT : ps.getBandwidthEstimate();
        long now = SystemClock.elapsedRealtime();
        int resId = R.string.playback_hint_stable;
        // Only switch to a specific hint once the estimate has held for 2.5s.
        if (tb != null && tb != PlaybackWindow.DEFAULT && tb.state != 1
                && now - tb.startedAtMs >= 2500L) {
            // Example: an estimate whose startedAtMs is 1000 reaches 2500 ms at elapsedRealtime
            // 3500. Its category then picks the matching hint, and unlisted categories use the
            // default hint.
            switch (AirPlayStatusCodes.categoryOf(tb.state)) {
                case 2: resId = R.string.playback_hint_stall_count; break;
                case 3: resId = R.string.playback_hint_speed_lt_1x; break;
                case 4: resId = R.string.playback_hint_speed_gt_1_5x; break;
                case 5: resId = R.string.playback_hint_speed_gt_3x; break;
                case 6: resId = R.string.playback_hint_speed_gt_5x; break;
                default: resId = R.string.playback_hint_default; break;
            }
        }
        if (resId == 0) {
            return false;
        }
        Resources res = this.messageView.getResources();
        CharSequence text = res.getText(resId);
        // Comparing first avoids setting identical text again on every 500 ms poll.
        if (!TextUtils.equals(this.messageView.getText(), text)) {
            this.messageView.setText(text);
        }
        session.showStatusText(text);
        return true;
    }

    /**
     * The checks run in priority order, and each returning branch ends the call: retained handoff,
     * startup seek, ordinary seek, first-frame wait, and loading-type states after or before a
     * frame. Any other state hides the overlay.
     */
    public final void onPlayerStateChanged(int state) {
        if (this.handoffRetained && this.session.host.isVideoContent()
                && (state == 2 || state == 3 || state == 4 || state == 5 || state == 6)) {
            hideLoading("video-handoff-retained-frame", true);
            return;
        }
        if (this.handoffRetained) {
            this.handoffRetained = false;
        }
        // A startup seek ends on its first non-loading state through hideLoadingImmediately, which
        // also stops the recovery watch.
        if (this.startupSeeking && this.seeking && !isLoadingState(state)) {
            resetStartupSeek();
            hideLoadingImmediately("startup-seek-state-"
                    + CastHelpers.playbackStateLabel(state));
            return;
        }
        if (this.seeking && !isLoadingState(state)) {
            // During an ordinary seek, a state outside isLegacyFormatCode means the seek has
            // settled. Otherwise the overlay only switches to the seek text and refreshes the
            // controls when the reason is new.
            if (!LegacyMediaUtils.isLegacyFormatCode(state)) {
                resetStartupSeek();
                hideLoading("seek-state-reconciled-" + CastHelpers.playbackStateLabel(state), true);
                return;
            }
            String reason = "seek-state-" + CastHelpers.playbackStateLabel(state);
            boolean startAnim = !this.loadingVisible || !TextUtils.equals(this.lastReason, reason);
            this.lastReason = reason;
            this.messageView.setText("\u6b63\u5728\u8df3\u8f6c...");
            if (startAnim) {
                this.session.refreshControls();
                return;
            }
            return;
        }
        boolean isImage = this.session.host.isImage();
        boolean isVideo = this.session.host.isVideoContent();
        boolean presented = this.presentedFrame;
        // Before the first video frame, states 2 to 5 show the generic loading overlay rather than
        // the state-specific one.
        if (!isImage && isVideo && !presented
                && (state == 2 || state == 3 || state == 4 || state == 5)) {
            resetStutterWatch();
            showLoading("first-frame-" + CastHelpers.playbackStateLabel(state));
            return;
        }
        if (LegacyMediaUtils.isLegacyFormatCode(state) && !this.session.host.isImage()) {
            // A repeat of the state that already hit the max-duration limit is hidden at once, so
            // a stuck state does not bring the overlay back.
            if (this.lastSuppressedState == state) {
                resetStutterWatch();
                hideLoading("suppressed-" + CastHelpers.playbackStateLabel(state), true);
                return;
            }
            boolean persisted = this.presentedFrame;
            long stutterStart = this.stutterStartMs;
            // True when a stutter watch began at least 1500 ms ago and the position has not
            // advanced since. Example: a start of 3000, now 4600 and an unchanged position give
            // true.
            boolean stutterMoved = stutterStart >= 0L
                    && SystemClock.uptimeMillis() - this.stutterStartMs >= 1500L
                    && !LegacyMediaUtils.isTimeAdvanced(this.stutterPosition,
                            this.session.host.getCurrentPosition());
            // Inside this branch the state always passes isLegacyFormatCode, so this hides exactly
            // when a frame has been presented and the stutter has not yet been shown to be stuck.
            if (!LegacyMediaUtils.isLegacyFormatCode(state) || (persisted && !stutterMoved)) {
                hideLoading("presented-frame-" + CastHelpers.playbackStateLabel(state), true);
                // hideLoading has just cleared the stutter fields, so the watch restarts here from
                // the current time and position. The computed delay therefore comes out to the
                // full 1500 ms.
                if (this.presentedFrame && LegacyMediaUtils.isLegacyFormatCode(state)) {
                    long now = SystemClock.uptimeMillis();
                    if (this.stutterStartMs < 0L) {
                        this.stutterStartMs = now;
                        this.stutterPosition = this.session.host.getCurrentPosition();
                    }
                    Handler h = this.handler;
                    h.removeCallbacks(this.presentedFrameTask);
                    long tenureStart = this.stutterStartMs;
                    long delay;
                    if (tenureStart >= 0L) {
                        long elapsed = now - tenureStart;
                        delay = Math.max(0L, 1500L - Math.max(0L, elapsed));
                    } else {
                        delay = 1500L;
                    }
                    h.postDelayed(this.presentedFrameTask, delay);
                    return;
                }
                resetStutterWatch();
                return;
            }
            // Reached when the stutter has proved stuck or no frame has been presented yet. It
            // shows the full loading state, labelled as a rebuffer once a frame exists.
            resetStutterWatch();
            showLoadingState(state, this.presentedFrame ? "rebuffer-stalled" : "state-" + CastHelpers.playbackStateLabel(state));
            return;
        }
        // Any other state clears the suppression and hides the overlay.
        this.lastSuppressedState = 0;
        resetStutterWatch();
        hideLoading("state-" + CastHelpers.playbackStateLabel(state), true);
    }

    /**
     * Clears first-frame, suppression and startup-seek state, the stutter and recovery watches,
     * and the hint poll. It leaves the seek watch, the max-duration timer, the container and the
     * seeking flag as they are.
     */
    public final void onPlaybackError() {
        Handler h = this.handler;
        h.removeCallbacks(this.feedbackPollTask);
        this.session.showStatusText(null);
        this.presentedFrame = false;
        this.presentedStartMs = -1L;
        this.lastSuppressedState = 0;
        this.seekPending = false;
        this.startupSeeking = false;
        hideStartupSeekOverlay();
        h.removeCallbacks(this.startupSeekShowTask);
        h.removeCallbacks(this.startupSeekTask);
        resetStutterWatch();
        stopRecoveryWatch();
    }

    /**
     * Removing any pending poll first keeps at most one running. It then refreshes the hint at
     * once and keeps polling every 500 ms while shouldPollFeedback holds.
     */
    public final void scheduleFeedbackPoll() {
        Handler h = this.handler;
        h.removeCallbacks(this.feedbackPollTask);
        if (shouldPollFeedback()) {
            updateBufferingHint();
            h.postDelayed(this.feedbackPollTask, 500L);
        }
    }

    /**
     * Applies the same guards as updateBufferingHint plus a visible overlay. The poll task checks
     * it on each round to decide whether to continue.
     */
    public final boolean shouldPollFeedback() {
        return this.container.getVisibility() == View.VISIBLE
                && this.loadingVisible
                && !this.presentedFrame
                && !this.seeking
                && !this.startupSeeking
                && this.session.isShowingVideo()
                && this.session.host.isVideoContent()
                && !isLoadingState(this.session.playbackState());
    }

    /**
     * State-specific loading display. On a fresh loading span it restarts the max-duration timer,
     * and once 8000 ms have passed it takes the max-duration outcome. Otherwise it shows the state
     * message, starts the hint poll and seek watch, and arms the recovery watch if a frame has
     * been presented.
     */
    public final void showLoadingState(int state, String reason) {
        boolean startAnim = !this.loadingVisible || !TextUtils.equals(this.lastReason, reason);
        this.lastReason = reason;
        FrameLayout container = this.container;
        // Restart the max-duration timer when loading starts anew.
        if (container.getVisibility() != View.VISIBLE
                || !LegacyMediaUtils.isLegacyFormatCode(this.lastState)) {
            this.loadingStartMs = SystemClock.uptimeMillis();
            Handler h = this.handler;
            h.removeCallbacks(this.maxDurationTask);
            h.postDelayed(this.maxDurationTask, 8000L);
        }
        this.lastState = state;
        long start = this.loadingStartMs;
        long now = SystemClock.uptimeMillis();
        // Example: loadingStartMs 1000 and now 9500 gives 8500 ms. With a frame presented, the
        // state is suppressed and hidden; otherwise showLoading takes over with the max-duration
        // reason.
        if (start > 0L && now - start >= 8000L) {
            if (this.presentedFrame) {
                this.lastSuppressedState = state;
                hideLoading("max-duration-" + CastHelpers.playbackStateLabel(state), true);
            } else {
                showLoading("max-duration-" + CastHelpers.playbackStateLabel(state));
            }
            return;
        }
        // State 4 gets one message and every other state the second. updateBufferingHint may then
        // replace either with a hint.
        String msg = state == 4 ? "\u6b63\u5728\u52a0\u8f7d..." : "\u6b63\u5728\u51c6\u5907\u64ad\u653e...";
        this.messageView.setText(msg);
        updateBufferingHint();
        if (container.getVisibility() != View.VISIBLE) {
            this.loadingShowMs = SystemClock.uptimeMillis();
            LegacyPlayerUtils.logPlayback("loading-show", "reason=" + reason);
        }
        container.setVisibility(View.VISIBLE);
        this.loadingVisible = true;
        this.hintContainer.setVisibility(View.GONE);
        scheduleFeedbackPoll();
        Handler h = this.handler;
        h.removeCallbacks(this.seekWatchTask);
        h.postDelayed(this.seekWatchTask, 500L);
        // The baseline and start time are refreshed on every call, but the start log is written
        // only when no watch was already running.
        if (this.presentedFrame) {
            long pos = this.session.currentPosition();
            if (this.recoveryWatchStartMs < 0L) {
                this.recoveryWatchReason = this.lastReason;
                LegacyPlayerUtils.logPlayback("loading-recovery-watch-start",
                        "reason=" + this.recoveryWatchReason + " baselineMs=" + pos);
            }
            this.recoveryWatchStartMs = SystemClock.uptimeMillis();
            this.recoveryBaselineMs = pos;
            h.removeCallbacks(this.loadingRecoveryTask);
            h.postDelayed(this.loadingRecoveryTask, 500L);
        } else {
            stopRecoveryWatch();
        }
        PlayerControlBridge session = this.session;
        session.notifySurface();
        if (startAnim) {
            session.refreshControls();
        }
    }

    /**
     * Shows seek feedback with no max-duration limit, since that timer is removed and only the
     * seek watch is posted. The stutter and recovery watches are stopped as well.
     */
    public final void showSeekOverlay(String reason) {
        boolean startAnim = !this.loadingVisible || !TextUtils.equals(this.lastReason, reason);
        this.lastReason = reason;
        this.lastState = 4;
        this.lastSuppressedState = 0;
        resetStutterWatch();
        stopRecoveryWatch();
        Handler h = this.handler;
        h.removeCallbacks(this.maxDurationTask);
        FrameLayout container = this.container;
        if (container.getVisibility() != View.VISIBLE) {
            this.loadingShowMs = SystemClock.uptimeMillis();
            // loadingStartMs is set only when the overlay becomes visible here, so an overlay that
            // is already shown keeps its earlier start.
            this.loadingStartMs = this.loadingShowMs;
            LegacyPlayerUtils.logPlayback("loading-show",
                    "reason=" + reason + " targetMs=" + this.targetMs);
        }
        // Set only when unset, so repeated calls keep the first seek start that the 5000 ms stall
        // log measures from.
        if (this.seekStartMs < 0L) {
            this.seekStartMs = SystemClock.uptimeMillis();
        }
        this.messageView.setText("\u6b63\u5728\u8df3\u8f6c...");
        container.setVisibility(View.VISIBLE);
        this.loadingVisible = true;
        this.hintContainer.setVisibility(View.GONE);
        h.removeCallbacks(this.seekWatchTask);
        h.removeCallbacks(this.maxDurationTask);
        h.postDelayed(this.seekWatchTask, 500L);
        PlayerControlBridge session = this.session;
        session.notifySurface();
        if (startAnim) {
            session.refreshControls();
        }
    }
}
