/*
 * Applies a single playback-parameter change to the legacy player as a Runnable. Kind 0 sets the
 * playback speed and any other kind sets the volume. Each branch stores the new value on the
 * player, pushes it into the ExoPlayer, and mirrors it onto the split audio player when one
 * exists. Failures are reported through reportError instead of being thrown.
 */
package com.pelvilia.receiver.player.exolegacy;

import android.os.SystemClock;

import app.capability.ErrorCategory;
import errors.PlaybackError;
import player.legacy.LegacyPlayerUtils;

public final class PlayerParamCommand implements Runnable {

    public final float value;
    public final LegacyExoPlayer player;
    /**
     * Selects the parameter: 0 means playback speed, and every other value means volume.
     */
    public final int kind;

    public PlayerParamCommand(LegacyExoPlayer player, float value, int kind) {
        this.kind = kind;
        this.player = player;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {

            case 0:
                try {
                    this.player.playbackSpeed = this.value;
                    // Stats bookkeeping has its own try block, so a failure here never stops the
                    // speed change itself.
                    try {
                        LoadSlot slot = this.player.slotSequencer.currentReady();
                        // The speed change is counted only when the current ready slot is tracked.
                        if (this.player.isTracking(slot)) {
                            AudioStatsCollector stats = this.player.statsFor(slot);
                            long speedChangeTimeMs = SystemClock.elapsedRealtime();
                            stats.speedChanges = 1 + stats.speedChanges;
                            stats.lastSpeedChangeMs = speedChangeTimeMs;
                        }
                    } catch (Throwable th) {
                    }
                    LegacyPlayerUtils.invokeMethodWithArg(this.player.exoPlayer, "setPlaybackSpeed", Float.TYPE, this.value);
                    this.player.publishState();
                    // appliedPlaybackSpeed is set only after the ExoPlayer call and publishState
                    // have returned. If either one throws, playbackSpeed already holds the new
                    // value but appliedPlaybackSpeed keeps the old one.
                    this.player.appliedPlaybackSpeed = this.value;
                    Object splitPlayer = this.player.splitAudioPlayer.player;
                    if (splitPlayer != null) {
                        SplitAudioPlayer.invokeMethod(splitPlayer, "setPlaybackSpeed", new Class[]{Float.TYPE}, new Object[]{Float.valueOf(this.value)});
                    }
                } catch (Throwable speedFailure) {
                    // Speed failures are reported as COMMAND_UNSUPPORTED, while volume failures
                    // are reported as PLAYER_INTERNAL.
                    this.player.reportError(new PlaybackError(ErrorCategory.COMMAND_UNSUPPORTED, "LEGACY_EXO_SPEED_UNSUPPORTED", "ExoPlayer playback speed failed.", speedFailure, 1));
                }
                return;

            default:

                try {
                    // The volume is clamped to the range 0 to 1; for example, 1.5 becomes 1 and
                    // -0.2 becomes 0.
                    this.player.volume = Math.max(0f, Math.min(1, this.value));
                    // The split audio player is updated only when applyVolume reports success, and
                    // it receives effectiveVolume() rather than the clamped value.
                    if (this.player.applyVolume()) {
                        SplitAudioPlayer splitAudio = this.player.splitAudioPlayer;
                        float volume = this.player.effectiveVolume();
                        Object player = splitAudio.player;
                        if (player != null) {
                            SplitAudioPlayer.invokeMethod(player, "setVolume", new Class[]{Float.TYPE}, new Object[]{Float.valueOf(volume)});
                        }
                    }
                } catch (Throwable volumeFailure) {

                    this.player.reportError(new PlaybackError(ErrorCategory.PLAYER_INTERNAL, "LEGACY_EXO_VOLUME_FAILED", "ExoPlayer volume failed.", volumeFailure, 1));
                }
                return;
        }
    }
}
