/*
 * Runs one of several PlayerView jobs, chosen by the task id given at construction. Most branches
 * call straight into the player. The progress loop (6) and the enhanced-rendering check (default)
 * post themselves again on the player's main handler, and each clears a player flag when it stops,
 * so the player can tell whether that loop is still running. Case 2 takes a pending video-output
 * request under surfaceLock and passes it to onVideoOutputChanged after releasing the lock.
 */
package app.player.ui;

import android.os.SystemClock;
import android.view.View;

import snapshot.InfoSnapshot;
import app.capability.PlaybackConfig;

public final class PlayerTask implements Runnable {
    public final int taskId;
    public final PlayerView player;

    public PlayerTask(PlayerView player, int taskId) {
        this.taskId = taskId;
        this.player = player;
    }

    /**
     * Takes and clears the pending request and the prepared flag together under surfaceLock, then
     * calls the player outside the lock. A second run before a new request passes null.
     */
    private void dispatchPendingRequest() {
        InfoSnapshot event;
        synchronized (this.player.surfaceLock) {
            event = this.player.pendingRequest;
            this.player.pendingRequest = null;
            this.player.isPrepared = false;
        }
        this.player.onVideoOutputChanged(event);
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0:
                this.player.hideVideoLayer();
                break;
            case 1: {
                PlayerView player = this.player;
                synchronized (player.controlsLock) {
                    player.getClass();
                }
                this.player.getClass();
                PlayerView player2 = this.player;
                player2.playbackState = PlaybackConfig.DEFAULT;
                player2.updateDebugInfo();
                break;
            }
            case 2:
                dispatchPendingRequest();
                break;
            // Hides the bottom bar and controls panel only when playbackState2 is not 10, the
            // speed state is inactive, there is no media, and the aspect is not fixed.
            case 3: {
                PlayerView player = this.player;
                if (player.playbackState2 != 10
                        && !((PlaybackSpeedState) player.controlState.buffer).active
                        && !player.hasMedia()
                        && !player.isFixedAspect()) {
                    player.bottomBar.setVisibility(View.GONE);
                    player.controlsPanel.setVisibility(View.GONE);
                    break;
                }
                break;
            }
            case 4:
                this.player.showPendingProjection();
                break;
            // Resets the speed state, hides panels, labels and overlay items, and keeps the bar
            // and panel only while playbackState2 is 10. It then refreshes the debug info and
            // cancels the pending hideOverlayTask.
            case 5: {
                PlayerView player = this.player;
                ((PlaybackSpeedState) player.controlState.buffer).reset();
                player.bottomPanel2.setVisibility(View.GONE);
                player.hideInfoLabels();
                player.clearOverlayItems();
                if (player.playbackState2 != 10) {
                    player.bottomBar.setVisibility(View.GONE);
                    player.controlsPanel.setVisibility(View.GONE);
                }
                player.updateDebugInfo();
                player.mainHandler.removeCallbacks(player.hideOverlayTask);
                break;
            }
            case 6: {
                PlayerView player = this.player;
                // Progress loop. It re-posts itself every 500 ms while controls show, and
                // otherwise stops and clears progressIndicatorPending, so that the next
                // setProgressVisible(true) starts it again. A lastTapTime of 0 or more overrides
                // the live position.
                if (!player.areControlsShowing()) {
                    player.progressIndicatorPending = false;
                    break;
                } else {
                    long pos = player.lastTapTime < 0L
                            ? player.getCurrentPosition()
                            : player.lastTapTime;
                    player.updateProgress(pos, player.getDuration());
                    player.mainHandler.postDelayed(this, 500L);
                    break;
                }
            }
            case 7:
                this.player.clearMessage();
                break;
            // lastSeekTime is consumed and reset to -1 whether or not it matches, so each posting
            // acts at most once. Playback is exited only if the value equals the player's current
            // media generation, so a posting left over from earlier media does nothing.
            case 8: {
                PlayerView player = this.player;
                long tag = player.lastSeekTime;
                player.lastSeekTime = -1L;
                if (this.player.player != null
                        && this.player.controlListener != null
                        && tag > 0L
                        && this.player.player.getMediaGeneration() == tag) {
                    int s = this.player.player.getPlaybackState();
                    if (this.player.playbackDecision().useRemoteSource
                            && (s == 10 || s == 9)) {
                        this.player.clearMessage();
                        this.player.controlListener.exitPlayback();
                        break;
                    }
                }
                break;
            }
            case 9:
                this.player.commitPendingSeek();
                break;
            // Sends a transform command at the point where the gesture started, but only when a
            // player exists.
            case 10: {
                PlayerView player = this.player;
                float x = player.gestureStartX;
                float y = player.gestureStartY;
                if (player.player != null) {
                    player.handleCommand(new TransformEvent(3, 0, 2, -1, x, y, 0.0F, 0.0F));
                }
                break;
            }
            case 11:
                this.player.scheduleSurfaceUpdate("surfaceReadyRetry");
                break;
            // Enhanced-rendering starvation check, repeated every 1000 ms while enhanced rendering
            // is on and no fallback has happened. Example: pendingTime 10000, now 13500, a frame
            // count above 0 and a frame age of 3200 ms trigger the fallback.
            default:
                PlayerView player = this.player;
                if (player.enhancedRendering && !player.enhancementFallback) {
                    SuperResolutionView video = player.videoView;
                    if (video != null) {
                        long frameAge = video.getLastFrameAgeMs();
                        long now = SystemClock.uptimeMillis();
                        long frameCount = video.getFrameAvailableCount();
                        DeferredSurfaceState deferred = this.player.gestureDetectorState;
                        // Fall back once frames stop arriving for 3s after the pending time.
                        if (!deferred.paused && deferred.surface != null && deferred.pending
                                && deferred.pendingTime >= 0L
                                && now >= deferred.pendingTime
                                && frameCount > 0L
                                && frameAge >= 0L && frameAge >= 3000L
                                && now - deferred.pendingTime >= 3000L) {
                            // paused is set before falling back, so the condition cannot fire
                            // again for the same deferred state.
                            deferred.paused = true;
                            this.player.fallbackToPlainVideo(
                                    "enhancedFrameStarvation-ageMs" + frameAge);
                        }
                        // Reads the flags again after a possible fallback. Whenever the loop
                        // stops, including when no video view exists, enhancedRetryScheduled is
                        // cleared.
                        if (!this.player.enhancedRendering || this.player.enhancementFallback) {
                            this.player.enhancedRetryScheduled = false;
                            break;
                        } else {
                            this.player.mainHandler.postDelayed(this, 1000L);
                            break;
                        }
                    }
                }
                this.player.enhancedRetryScheduled = false;
                break;
        }
    }
}
