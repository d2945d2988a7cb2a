/*
 * Runs one of seven timed checks for a LoadingOverlay on the overlay's Handler, chosen by the id
 * the overlay gives each task it builds. Each check reads the overlay's shared flags, timestamps
 * and seek targets, plus the player's current state and position. It then either hides or re-shows
 * the overlay through its methods, or posts itself again after 500 ms. Cases 0, 3 and 4 are
 * polling loops that end on their own once their condition fails, while the other cases act once
 * per posting. The overlay cancels pending runs with removeCallbacks on the same instances, so
 * each id is held by one object.
 */
package app.player.ui;

import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import cast.extension.CastHelpers;
import com.pelvilia.receiver.player.exolegacy.LegacyMediaUtils;
import player.legacy.LegacyPlayerUtils;

/** One of the scheduled jobs of a {@link LoadingOverlay}, selected by {@code taskId}. */
public final class FeedbackTask implements Runnable {
    /**
     * Picks the branch of run(). Ids 0 to 5 have their own cases, and any other value, including
     * the 6 the overlay uses for startupSeekTask, falls to the default branch.
     */
    public final int taskId;
    /**
     * Every branch reads and writes this overlay's public fields directly and calls its show and
     * hide methods.
     */
    public final LoadingOverlay overlay;

    public FeedbackTask(LoadingOverlay overlay, int taskId) {
        this.taskId = taskId;
        this.overlay = overlay;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            // Seek watch, posted by showLoadingState and showSeekOverlay. While the overlay stays
            // shown, it checks every 500 ms whether the player has left the loading-type states.
            case 0: {
                LoadingOverlay overlay = this.overlay;
                // Once the overlay is hidden, the loop simply ends here without posting again.
                if (overlay.container.getVisibility() == View.VISIBLE && overlay.loadingVisible) {
                    if (overlay.seeking) {
                        PlayerControlBridge session = overlay.session;
                        int bufferState = session.playbackState();
                        // A state outside isLegacyFormatCode is treated as settled. The
                        // startup-seek state is cleared before hiding, and the state's label goes
                        // into the reason.
                        if (!LegacyMediaUtils.isLegacyFormatCode(bufferState)) {
                            overlay.resetStartupSeek();
                            overlay.hideLoading("seek-feedback-reconciled-" + CastHelpers.playbackStateLabel(bufferState), true);
                            return;
                        } else {
                            overlay.messageView.setText("\u7f51\u7edc\u8f83\u6162\uff0c\u6b63\u5728\u52a0\u8f7d...");
                            // A seekStartMs of -1 skips the check, and seekStallReported keeps the
                            // log to one entry while it stays true. Example: seekStartMs 10000 and
                            // uptime 15200 gives 5200 ms, which passes the 5000 ms mark.
                            if (!overlay.seekStallReported && overlay.seekStartMs >= 0L && SystemClock.uptimeMillis() - overlay.seekStartMs >= 5000L) {
                                overlay.seekStallReported = true;
                                LegacyPlayerUtils.logPlayback("seek-feedback-stalled",
                                        new StringBuilder().append("targetMs=").append(overlay.targetMs)
                                                .append(" fromMs=").append(overlay.fromMs)
                                                .append(" positionMs=").append(session.currentPosition()).toString());
                            }
                        }
                    } else if (!overlay.updateBufferingHint()) {
                        // Outside a seek, the hint from updateBufferingHint takes priority, and
                        // the fixed message is used only when no hint applies.
                        overlay.messageView.setText("\u7f51\u7edc\u8f83\u6162\uff0c\u6b63\u5728\u52a0\u8f7d...");
                    }
                    // Both the seek and non-seek paths keep polling at 500 ms for as long as the
                    // overlay remains shown.
                    overlay.handler.postDelayed(this, 500L);
                    return;
                }
                return;
            }
            // Max-duration check, posted 8000 ms after showLoadingState marks a fresh loading
            // start.
            case 1: {
                LoadingOverlay overlay = this.overlay;
                if (overlay.container.getVisibility() == View.VISIBLE) {
                    long loadingStart = overlay.loadingStartMs;
                    long uptime = SystemClock.uptimeMillis();
                    // A loadingStartMs of -1 (set by every hide) or 0 makes this a no-op, so a
                    // stale posting after a hide does nothing. Example: start 2000 and uptime
                    // 10100 gives 8100 ms, which trips the limit.
                    if (loadingStart > 0L && uptime - loadingStart >= 8000L) {
                        // After a first frame, the current state is kept in lastSuppressedState,
                        // so onPlayerStateChanged hides at once if that same state comes back.
                        // Before a first frame, the overlay switches to the generic showLoading
                        // instead.
                        if (overlay.presentedFrame) {
                            overlay.lastSuppressedState = overlay.session.playbackState();
                            overlay.hideLoading("max-duration", true);
                        } else {
                            overlay.showLoading("max-duration");
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            // Stutter check, posted by onPlayerStateChanged when a loading-type state arrives
            // after a frame has already been presented.
            case 2: {
                LoadingOverlay overlay = this.overlay;
                PlayerControlBridge session = overlay.session;
                int bufferState = session.playbackState();
                // Drops the watch and hides when no frame has been presented, the state has left
                // the loading set, or the content is an image.
                if (!overlay.presentedFrame || !LegacyMediaUtils.isLegacyFormatCode(bufferState) || session.host.isImage()) {
                    overlay.resetStutterWatch();
                    overlay.hideLoading("presented-frame-rebuffer-cleared", true);
                    return;
                } else {
                    // A position past the one saved at stutter start means playback moved on, so
                    // the overlay stays hidden. Otherwise the stall is real, and the full loading
                    // state is shown with the rebuffer reason.
                    if (LegacyMediaUtils.isTimeAdvanced(overlay.stutterPosition, session.host.getCurrentPosition())) {
                        overlay.resetStutterWatch();
                        overlay.hideLoading("presented-frame-position-advanced", true);
                        return;
                    }
                    overlay.showLoadingState(bufferState, "rebuffer-stalled");
                    return;
                }
            }
            // Buffering-hint poll started by scheduleFeedbackPoll. It refreshes the hint every 500
            // ms and stops as soon as shouldPollFeedback fails, for instance after the first frame
            // or once a seek begins.
            case 3: {
                LoadingOverlay overlay = this.overlay;
                if (overlay.shouldPollFeedback()) {
                    overlay.updateBufferingHint();
                    overlay.handler.postDelayed(this, 500L);
                    return;
                }
                return;
            }
            // Recovery watch armed by showLoadingState after a first frame. It ends the overlay
            // when the state leaves the loading set, or when a frame is presented and the position
            // has moved past recoveryBaselineMs.
            case 4: {
                LoadingOverlay overlay = this.overlay;
                if (overlay.container.getVisibility() == View.VISIBLE && overlay.loadingVisible) {
                    // While a seek or startup seek is active, the watch is stopped so that it
                    // never hides the seek feedback.
                    if (overlay.seeking || overlay.startupSeeking) {
                        overlay.stopRecoveryWatch();
                        return;
                    }
                    PlayerControlBridge session = overlay.session;
                    int bufferState = session.playbackState();
                    boolean moved = LegacyMediaUtils.isTimeAdvanced(overlay.recoveryBaselineMs, session.currentPosition());
                    boolean presented = overlay.presentedFrame;
                    if (!LegacyMediaUtils.isLegacyFormatCode(bufferState) || (presented && moved)) {
                        overlay.stopRecoveryWatch();
                        overlay.hideLoading(moved
                                ? "loading-recovered-state-" + CastHelpers.playbackStateLabel(bufferState) + "-position-advanced"
                                : "loading-recovered-state-" + CastHelpers.playbackStateLabel(bufferState), true);
                        return;
                    }
                    // Posts again through the overlay's field, which is this same instance when
                    // the overlay built it. Removing first keeps at most one run pending.
                    FeedbackTask recoveryTask = overlay.loadingRecoveryTask;
                    Handler handler = overlay.handler;
                    handler.removeCallbacks(recoveryTask);
                    handler.postDelayed(recoveryTask, 500L);
                    return;
                }
                // Reached when the overlay was hidden elsewhere. Stopping here also writes the
                // stop log and clears the watch fields.
                overlay.stopRecoveryWatch();
                return;
            }
            // Startup-seek feedback. It acts only if the startup seek is still running when the
            // task fires.
            case 5: {
                LoadingOverlay overlay = this.overlay;
                if (overlay.startupSeeking && overlay.seeking) {
                    // startupOverlayShown tells hideStartupSeekOverlay to undo these player
                    // changes. hasAudioTrack is the marker it checks before clearing the branding
                    // label.
                    overlay.startupOverlayShown = true;
                    PlayerView player = overlay.session.host;
                    // Cancels the player's pending buffering task and clears its info labels
                    // before the branding label is reused for the seek text.
                    player.mainHandler.removeCallbacks(player.bufferingTask);
                    player.hideInfoLabels();
                    player.deferControls = false;
                    player.hasAudioTrack = true;
                    TextView branding = player.brandLayout;
                    branding.setText("\u6b63\u5728\u8df3\u8f6c...");
                    branding.setVisibility(View.VISIBLE);
                    branding.bringToFront();
                    LegacyPlayerUtils.logPlayback("startup-seek-feedback-show",
                            "targetMs=" + overlay.targetMs);
                    return;
                }
                return;
            }
            // Startup-seek timeout for id 6. If the state has settled, the startup seek is cleared
            // and the overlay hidden. If it is still loading, the startup seek becomes an ordinary
            // seek: startupSeeking is cleared, the startup label is removed, and showSeekOverlay
            // starts its own seek watch.
            default: {
                LoadingOverlay overlay = this.overlay;
                if (overlay.startupSeeking && overlay.seeking) {
                    PlayerControlBridge session = overlay.session;
                    if (!LegacyMediaUtils.isLegacyFormatCode(session.playbackState())) {
                        overlay.resetStartupSeek();
                        overlay.hideLoading("startup-seek-state-reconciled-" + CastHelpers.playbackStateLabel(session.playbackState()), true);
                    } else {
                        overlay.startupSeeking = false;
                        overlay.hideStartupSeekOverlay();
                        overlay.showSeekOverlay("startup-seek-slow");
                    }
                }
                return;
            }
        }
    }
}
