/*
 * Builds and asynchronously prepares a fresh platform MediaPlayer for a SystemPlayer on behalf of
 * a load request. run gives up if the captured position is not ready, or if its SequenceToken is
 * no longer the tracker minimum. Otherwise it resets the old player, records the surface, then
 * creates the player and sets its data source, surface and listeners before calling prepareAsync.
 * The installed listeners hold this task as owner and reach the controller through it. Any failure
 * sets state 9 and reports a PlaybackError classified from the failure's cause chain.
 */
package app.task2;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;

import app.capability.ErrorCategory;
import app.capability.MediaSource2;
import app.capability.MediaType;
import app.capability.PlaybackOptions;
import app.capability.PlaybackPosition;
import errors.PlaybackError;

import java.util.Locale;

public final class PrepareTask implements Runnable {

    public final SystemPlayer controller;
    public final MediaSource2 mediaItem;
    public final PlaybackOptions prepareListener;
    public final Surface surface;
    public final PlaybackPosition source;
    /**
     * Requested start seek; 0 or less means none and is stored as seekTargetUs -1.
     */
    public final long seekPositionMs;
    public final long startMs;
    public final SequenceToken generation;

    /**
     * Parameter order differs from the field order, so the two long positions must be passed as
     * startPosition then requestedPosition around the item.
     */
    public PrepareTask(
            SystemPlayer outer,
            PlaybackPosition captured,
            SequenceToken gen,
            PlaybackOptions listener,
            Surface videoSurface,
            long startPosition,
            MediaSource2 item,
            long requestedPosition) {
        this.controller = outer;
        this.source = captured;
        this.generation = gen;
        this.prepareListener = listener;
        this.surface = videoSurface;
        this.startMs = startPosition;
        this.mediaItem = item;
        this.seekPositionMs = requestedPosition;
    }

    @Override
    public final void run() {
        // A captured position that is not ready abandons the prepare before any controller state
        // is touched.
        if (source != null && !source.isReady()) {
            return;
        }
        boolean currentInput;
        // Only the request whose sequence equals the tracker's minimum may prepare; the comparison
        // is made under the tracker's lock.
        synchronized (controller.positionTracker) {
            currentInput = generation.sequence == controller.positionTracker.minimum;
        }
        if (!currentInput) {
            return;
        }
        controller.visibilityGate = source;
        if (prepareListener != null) {
            prepareListener.applyTo(controller);
        }
        boolean outputChanged = controller.surface != surface;
        // phase names the stage reached, so a failure inside reset is reported as
        // release-previous.
        String phase = "release-previous";
        try {
            SystemPlayer.reset(controller);
            // A changed surface bumps bufferedUs, which is logged as the output generation.
            if (outputChanged) {
                controller.bufferedUs += 1L;
            }
            controller.surface = surface;
            controller.progressTime = Math.max(0L, startMs);
            MediaSource2 item = mediaItem;
            // Only a non-null, non-audio item needs a visible frame before the gate opens.
            controller.requiresVisibleFrame = item != null && item.type != MediaType.AUDIO;
            SystemPlayer.armFirstFrameGate(controller);
            // Audio or null items, and a null or still-valid surface, go on; a video item on a
            // released surface throws below and is classified as surface unavailable.
            if ((item == null || item.type == MediaType.AUDIO)
                    || (surface == null || surface.isValid())) {
                phase = "create-player";
                controller.mediaPlayer = new MediaPlayer();
                // Bumped once per created player and logged as playerGeneration.
                controller.startOffsetUs += 1L;
                // A volume failure throws and is reported at stage create-player.
                if (!controller.applyVolume()) {
                    throw new IllegalStateException("System MediaPlayer could not apply volume.");
                }
                controller.playbackState = 1;
                long requestedPosition = seekPositionMs;
                // E.g. 0 gives -1, 5,000 stays 5,000, and anything above int range becomes
                // 2,147,483,647.
                controller.seekTargetUs = requestedPosition <= 0L
                        ? -1L
                        : Math.min(2147483647L, requestedPosition);
                controller.prepared = false;
                controller.seeking = false;
                controller.seekOffsetUs = 0L;
                controller.pendingSeekUs = -1L;
                controller.buffering = false;
                controller.speedPending = false;
                controller.speed = 1.0F;
                controller.sourceType = 5;
                // Stops the position poller left by any previous player before the fresh state is
                // used.
                controller.handler.removeCallbacks(controller.positionPoller);
                controller.ended = false;
                controller.firstFrameReported = false;
                controller.lastPositionUs = -1L;
                phase = "set-data-source";
                controller.mediaPlayer.setDataSource(
                        controller.appContext,
                        Uri.parse(mediaItem.uri));
                if (surface != null) {
                    phase = "set-surface";
                    controller.mediaPlayer.setSurface(surface);
                }
                // Records which output generation this player was bound to.
                controller.durationOffsetUs = controller.bufferedUs;
                controller.reportInfo("system setSurface reason=prepare valid="
                        + SystemPlayer.isValidSurface(surface)
                        + " positionMs=" + Math.max(0L, seekPositionMs));
                phase = "set-listeners";
                // Each listener receives this task, so callbacks check the controller's current
                // player before acting.
                controller.mediaPlayer.setOnPreparedListener(new PreparedListener(this));
                controller.mediaPlayer.setOnVideoSizeChangedListener(new VideoSizeListener(this));
                controller.mediaPlayer.setOnSeekCompleteListener(new SeekCompleteListener(this));
                controller.mediaPlayer.setOnCompletionListener(new CompletionListener(this));
                controller.mediaPlayer.setOnInfoListener(new MediaInfoListener(this));
                controller.mediaPlayer.setOnErrorListener(new MediaErrorListener(this));
                // State 2 is set before prepareAsync so that DeferredAction defers seeks until
                // prepare ends.
                controller.playbackState = 2;
                phase = "prepare-async";
                controller.mediaPlayer.prepareAsync();
                controller.handler.removeCallbacks(controller.progressPoller);
                controller.updatePlaybackInfo();
                controller.reportState(2);
                return;
            }
            throw new IllegalStateException(
                    "Video surface has been released before System MediaPlayer prepare.");
        } catch (Throwable failure) {
            // Every failure path ends in state 9 with a log naming the stage, cause class and both
            // generations.
            controller.playbackState = 9;
            controller.reportInfo("system prepare failed stage=" + phase
                    + " cause=" + failure.getClass().getSimpleName()
                    + " message=" + SystemPlayer.errorMessage(controller, failure)
                    + " surfaceValid=" + SystemPlayer.isValidSurface(surface)
                    + " outputGeneration=" + controller.bufferedUs
                    + " playerGeneration=" + controller.startOffsetUs);
            PlaybackError error;
            if (phase.isEmpty()) {
                phase = "unknown";
            }
            // Classify the failure from the class names and messages of the whole cause chain.
            StringBuilder diagnostic = new StringBuilder();
            Throwable current = failure;
            while (current != null) {
                diagnostic.append(current.getClass().getName()).append(' ');
                if (current.getMessage() != null) {
                    diagnostic.append(current.getMessage()).append(' ');
                }
                current = current.getCause();
            }
            String lower = diagnostic.toString().toLowerCase(Locale.ROOT);
            // Missing-resource markers win over truncation ones; class names are lowercased too,
            // so a FileNotFoundException anywhere in the chain gives MEDIA_SOURCE_UNAVAILABLE.
            String[] httpMarkers = {"response code: 404", "response code: 410", "http status 404",
                    "http status 410", "filenotfoundexception", "no such file", "enoent"};
            boolean httpGone = false;
            for (String marker : httpMarkers) { if (lower.contains(marker)) { httpGone = true; break; } }
            // Any truncation marker maps to one label; only whether it is non-null matters below.
            String truncatedMarker = null;
            if (!httpGone) {
                String[] bodyMarkers = {"unexpected end of stream", "unexpected end of input",
                        "eofexception", "premature eof", "content-length mismatch", "content length mismatch"};
                for (String marker : bodyMarkers) {
                    if (lower.contains(marker)) {
                        truncatedMarker = "content-length mismatch";
                        break;
                    }
                }
            }
            if (httpGone) {
                error = new PlaybackError(
                        ErrorCategory.SOURCE,
                        "MEDIA_SOURCE_UNAVAILABLE",
                        "System MediaPlayer source failed at " + phase + ".",
                        failure,
                        1);
            } else if (truncatedMarker != null) {
                error = new PlaybackError(
                        ErrorCategory.SOURCE,
                        "MEDIA_SOURCE_INTERRUPTED",
                        "System MediaPlayer source failed at " + phase + ".",
                        failure,
                        1);
            } else {
                // Each cause's message is checked, and the first surface match reports
                // ROUTE_UNAVAILABLE with a last argument of 3 and returns.
                Throwable surfaceCause = failure;
                while (surfaceCause != null) {
                    String message = surfaceCause.getMessage();
                    String marker = message == null ? "" : message.toLowerCase(
                            Locale.ROOT);
                    if (marker.contains("surface has been released")
                            || marker.contains("surface has already been released")
                            || marker.contains("surface was abandoned")
                            || marker.contains("invalid surface")) {
                        error = new PlaybackError(
                                ErrorCategory.ROUTE_UNAVAILABLE,
                                "SYSTEM_PREPARE_FAILED",
                                "System MediaPlayer prepare failed at " + phase
                                        + ": video surface unavailable.",
                                failure,
                                3);
                        controller.reportError(error);
                        return;
                    }
                    surfaceCause = surfaceCause.getCause();
                }
                // Failures matching no marker are reported as an internal prepare failure at the
                // recorded stage.
                error = new PlaybackError(
                        ErrorCategory.PLAYER_INTERNAL,
                        "SYSTEM_PREPARE_FAILED",
                        "System MediaPlayer prepare failed at " + phase + ".",
                        failure,
                        1);
            }
            controller.reportError(error);
        }
    }
}
