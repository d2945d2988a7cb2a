/*
 * Wraps one target object and one long whose meaning depends on the constructor and the method
 * called: a start offset added to or subtracted from extractor times, a surface generation, a
 * session generation, an error deadline or a session id snapshot. Extractor input and output calls
 * are forwarded to the target, with H, b and c shifted by the offset. Session, RTSP and RTCP
 * callbacks first compare the stored value with the session's current generation or id under the
 * session's lock, and drop the call when they differ. Every method casts target to the type it
 * expects, so an instance must only receive the calls that match how it was built.
 */
package app.playback;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.Surface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.cache.net.ReceiverState;
import app.cache.net.RtspEventHandler;
import app.cache.net.RuntimeSessionBridge;
import app.cast.ListenerCallbacks;
import app.cast.ReceiverEndpoint;
import app.capability.ConfirmationButtons;
import app.capability.MediaSource2;
import app.capability.SessionFlags;
import app.castplayer.Assertions;
import app.castplayer.Util;
import app.output.PacketSink;
import app.extraction.SampleTable;
import app.extraction.SeekMap;
import app.access.CastSessionOwner;
import app.task.ListenerAdapter;
import playback.events.PlayerBundleFactory;
import app.seeking.ExtractorOutputAdapter;
import app.segment.SegmentRange;
import app.system.CancelHandler;
import app.system.ClickHandler;
import app.system.DismissHandler;
import app.system.DispatchConfirmation;
import app.system.KeyHandler;
import app.system.ModuleHolder;
import app.system.ShowHandler;
import app.system.ViewClickHandler;
import app.system.WebPageSession;
import app.update.ReceiverUiUtils;
import cast.extension.ReceiverAdapter;
import cast.sort.DashSegmentIndex;
import com.jalrobex.labi.cast.receiver.R;
import com.pelvilia.receiver.player.exolegacy.ClockSync;
import com.pelvilia.receiver.player.exolegacy.EventSink;
import com.pelvilia.receiver.player.exolegacy.LegacyExoPlayer;
import com.pelvilia.receiver.player.iosusb.EncryptedPayload;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import app.task.ExtractorOutputHost;
import player.legacy.LegacyPlayerUtils;
import receiver.support.ReceiverSupport;

import java.io.IOException;
import java.util.HashSet;

/**
 * Holds a target object and a long value. Depending on the constructor it forwards extractor input or
 * output calls with a start offset, serves a sample table as a segment index, or routes session, RTSP
 * and dialog calls to its target.
 */
public final class TimedSink implements DashSegmentIndex, ListenerCallbacks, EventSink, ExtractorInput, ExtractorOutputHost {
    /**
     * Replaced after construction only by updateSurface and recordError; recordError also sets it
     * back to null just before it throws.
     */
    public Object target;
    /**
     * Read as an offset, generation or session id; updateSurface increments it and recordError
     * stores its throw deadline here.
     */
    public long timeOffset;

    public TimedSink(long timeOffset, Object target) {
        this.target = target;
        this.timeOffset = timeOffset;
    }

    /** Creates a holder whose target is an empty set. */
    public TimedSink() {
        target = new HashSet<>();
    }

    /**
     * Stores the surface and advances the generation when it changes.
     *
     * @return the current generation
     */
    public synchronized long updateSurface(Surface surface) {
        // Reference comparison: passing the same Surface again returns the current generation
        // unchanged, while any other one, null included, bumps it, e.g. from 3 to 4.
        if ((Surface) target != surface) {
            target = surface;
            timeOffset++;
        }
        return timeOffset;
    }

    public synchronized long getTimeOffset() {
        return timeOffset;
    }

    @Override
    public long segmentIndexAt(long timeUs, long periodDurationUs) {
        // Moves the caller's time into the table's time base before the floor search;
        // segmentTimeUs subtracts the same offset, so with offset 1000 a query at 0 searches for
        // 1000 and a stored time of 1000 is reported as 0.
        timeUs += timeOffset;
        return Util.floorIndex(((SampleTable) target).timesUs, timeUs, true);
    }

    @Override
    public long segmentDurationUs(long index, long periodDurationUs) {
        return ((SampleTable) target).positions[(int) index];
    }

    @Override
    public long segmentTimeUs(long index) {
        return ((SampleTable) target).timesUs[(int) index] - timeOffset;
    }

    @Override
    public long nextAvailableTimeUs(long periodDurationUs, long nowUs) {
        // Time unset.
        return C.TIME_UNSET;
    }

    @Override
    public long availableSegmentCount(long periodDurationUs, long nowUs) {
        return ((SampleTable) target).totalDurationUs;
    }

    @Override
    public long segmentCount(long periodDurationUs) {
        return ((SampleTable) target).totalDurationUs;
    }

    @Override
    public boolean isFixed() {
        // Reported as fixed, and the first-index methods below ignore their time arguments and
        // return 0.
        return true;
    }

    @Override
    public long firstAvailableSegmentIndex(long periodDurationUs, long nowUs) {
        return 0;
    }

    @Override
    public long firstSegmentIndex() {
        return 0L;
    }

    /**
     * Records an error and, once 100 ms have passed since the first one, throws the first error with
     * later ones added as suppressed.
     */
    public void recordError(Exception e) {
        // elapsedRealtime is monotonic, so wall-clock changes cannot move the 100 ms window.
        long nowMs = SystemClock.elapsedRealtime();
        // A null target means no error is pending: this error becomes the one to throw and its
        // deadline is now plus 100 ms, e.g. a first error at 5000 ms gives a deadline of 5100.
        if (target == null) {
            target = e;
            timeOffset = nowMs + 100;
        }

        // Errors arriving before the deadline are not kept; only the one that reaches it is added
        // as suppressed. With errors at 5050 and 5120 ms, nothing happens at 5050, and at 5120
        // that error is attached to the 5000 ms error, which is then thrown.
        if (nowMs >= timeOffset) {
            Exception exception = (Exception) target;
            // Skipped when the stored error itself is passed again, since Throwable.addSuppressed
            // rejects self-suppression.
            if (exception != e) {
                exception.addSuppressed(e);
            }
            // Clear so the same error is not thrown again.
            target = null;
            // sneakyThrow rethrows checked exceptions unchanged; the throw keyword only tells the
            // compiler that the method ends here.
            throw sneakyThrow(exception);
        }
    }

    @Override
    public long H() {
        // The target's value is shifted by the start offset so callers see it relative to that
        // offset.
        return ((ExtractorInput) target).H() - timeOffset;
    }

    @Override
    public long b() {
        return ((ExtractorInput) target).b() - timeOffset;
    }

    @Override
    public long c() {
        // The ExtractorInput constructor requires the target's c() to be at least the offset, so
        // this result starts at zero or more.
        return ((ExtractorInput) target).c() - timeOffset;
    }

    @Override
    public void e() {
        ((ExtractorInput) target).e();
    }

    @Override
    public void onStopped() {
        ((LegacyExoPlayer) target).anchorSink.getClass();
    }

    @Override
    public void logEvent(String message) {
        ((LegacyExoPlayer) target).logEvent(message);
    }

    @Override
    public int M(byte[] buffer, int offset, int length) throws IOException {
        // These calls pass through unchanged; only H, b and c subtract the offset.
        return ((ExtractorInput) target).M(buffer, offset, length);
    }

    @Override
    public boolean C(byte[] buffer, int offset, int length, boolean allowEof) throws IOException {
        return ((ExtractorInput) target).C(buffer, offset, length, allowEof);
    }

    @Override
    public void g(int count) throws IOException {
        ((ExtractorInput) target).g(count);
    }

    @Override
    public int l(int count) throws IOException {
        return ((ExtractorInput) target).l(count);
    }

    @Override
    public void R(byte[] buffer, int offset, int length) throws IOException {
        ((ExtractorInput) target).R(buffer, offset, length);
    }

    @Override
    public void O(SeekMap seekMap) {
        // Wraps the seek map together with this instance, so the target receives an
        // ExtractorOutputAdapter rather than the seek map itself.
        ExtractorOutputAdapter outputAdapter = new ExtractorOutputAdapter(this, seekMap);
        ((ExtractorOutput) target).O(outputAdapter);
    }

    @Override
    public boolean t(byte[] buffer, int offset, int length, boolean allowEof) throws IOException {
        return ((ExtractorInput) target).t(buffer, offset, length, allowEof);
    }

    @Override
    public PacketSink s(int trackId, int type) {
        return ((ExtractorOutput) target).s(trackId, type);
    }

    @Override
    public void p() {
        ((ExtractorOutput) target).p();
    }

    @Override
    public void T(int length) throws IOException {
        ((ExtractorInput) target).T(length);
    }

    @Override
    public int U(byte[] buffer, int offset, int length) throws IOException {
        return ((ExtractorInput) target).U(buffer, offset, length);
    }

    @Override
    public void S(byte[] buffer, int offset, int length) throws IOException {
        ((ExtractorInput) target).S(buffer, offset, length);
    }

    @Override
    public boolean z(int count, boolean allowEof) throws IOException {
        return ((ExtractorInput) target).z(count, allowEof);
    }

    @Override
    public SegmentRange segmentRange(long segmentIndex) {
        // offsets and sizes are read at the same slot, so the narrowed index must be within both
        // arrays.
        int index = (int) segmentIndex;
        SampleTable table = (SampleTable) target;
        return new SegmentRange(table.offsets[index], table.sizes[index], null);
    }

    public TimedSink(ExtractorInput input, long offset) {
        target = input;
        // Requires the target's c() to be at least offset, so the shifted c() starts at zero or
        // more.
        Assertions.checkArgument(input.c() >= offset);
        this.timeOffset = offset;
    }

    public TimedSink(boolean unused) {
    }

    public TimedSink(long timeOffset, ExtractorOutput output) {
        this.timeOffset = timeOffset;
        target = output;
    }

    @Override
    public boolean tryRun(MediaSource2 expectedSender, ReceiverAdapter currentSender, Runnable action) {
        // Delegates to the bridge with the stored generation and both senders, and returns the
        // bridge's result as is.
        return ((RuntimeSessionBridge) target).tryStopSender(timeOffset, expectedSender, currentSender);
    }

    /**
     * Records a failure when the flags are ready and the session and sender are still current.
     */
    @Override
    public boolean tryDispatch(MediaSource2 sender, SessionFlags flags, String label, Runnable action) {
        // Locking the session object makes the readiness, generation and sender checks plus
        // recordFailure one step relative to other code that locks the same session.
        synchronized (((RuntimeSessionBridge) target).session) {
            // Any mismatch returns false without recording anything: flags not ready, a generation
            // other than the stored one, or a different media sender compared by reference.
            if (!flags.isReady()
                    || ((RuntimeSessionBridge) target).session.receiverStateStore.getState().generation != timeOffset
                    || ((RuntimeSessionBridge) target).session.receiverStateStore.getState().media != sender) {
                return false;
            }
            ((RuntimeSessionBridge) target).recordFailure(label, sender);
        }
        return true;
    }

    /**
     * Installs an RTSP event handler when the endpoint, session and sender are still current.
     */
    @Override
    public void onEvent(ReceiverEndpoint endpoint, MediaSource2 sender) {
        // Takes the same session lock as tryDispatch, so the handler is installed only against the
        // state just checked.
        synchronized (((RuntimeSessionBridge) target).session) {
            ReceiverState state = ((RuntimeSessionBridge) target).session.receiverStateStore.getState();
            // A null endpoint, another generation, another media sender or a projection request
            // that is no longer this endpoint each leave mediaEvent unchanged.
            if (endpoint == null
                    || ((RuntimeSessionBridge) target).session.receiverStateStore.getState().generation != timeOffset
                    || state.media != sender
                    || ((RuntimeSessionBridge) target).session.projectionController.getCurrentRequest() != endpoint) {
                return;
            }
            ((RuntimeSessionBridge) target).session.mediaEvent = new RtspEventHandler(
                    timeOffset,
                    sender,
                    endpoint
            );
        }
    }

    /**
     * Handles RTP track and packet events for the current position and forwards other calls to the clock sync.
     */
    @Override
    public void sendCall(String method, Object[] args) {
        // timeOffset holds the session id captured when this sink was made; each branch compares
        // it with currentSessionId and drops callbacks from any other session.
        ClockSync clockSync = ((LegacyExoPlayer) target).clockSync;
        long startPositionUs = timeOffset;
        if ("onRtpTimestampAnchor".equals(method)) {
            if (LegacyPlayerUtils.isPositionMatch(startPositionUs, clockSync.session.currentSessionId)) {
                clockSync.session.anchorSink.getClass();
            }
            return;
        }
        if ("onRtspRtpTrackActivity".equals(method)) {
            Object track = ReceiverSupport.getOrNull(0, args);
            boolean changed = false;
            synchronized (clockSync.session.stateLock) {
                if (!LegacyPlayerUtils.isPositionMatch(startPositionUs, clockSync.session.currentSessionId)) {
                    return;
                }
                // Fields are read by name while the lock is held, so the checks and updates below
                // see one consistent session state.
                String sampleMimeType = ReceiverSupport.readStringField(track, "sampleMimeType");
                long lastPacketArrivalMs = ReceiverSupport.readLongField(0L, track, "lastPacketArrivalElapsedRealtimeMs");
                long receivedPacketCount = ReceiverSupport.readLongField(0L, track, "receivedPacketCount");
                int trackId = ReceiverSupport.readIntField(0, track, "trackId");
                // Only a video track with a non-negative id that has received packets counts; an
                // audio track, or a video track with receivedPacketCount 0, changes nothing.
                if (trackId >= 0 && sampleMimeType.startsWith("video/") && lastPacketArrivalMs > 0 && receivedPacketCount > 0) {
                    changed = true;
                    clockSync.session.rtpActive = true;
                    clockSync.session.transportName = LegacyPlayerUtils.transportName(
                            ReceiverSupport.readIntField(0, track, "transportMode"));
                    clockSync.session.lastArrivalMs = lastPacketArrivalMs;
                    clockSync.session.lastRtpTimestamp = ReceiverSupport.readLongField(0L, track, "lastRtpTimestamp");
                    // The first qualifying track id is kept; later tracks refresh timing but do
                    // not replace it.
                    if (clockSync.session.rtpTrackId < 0) {
                        clockSync.session.rtpTrackId = trackId;
                    }
                    clockSync.session.trackSeen = true;
                    clockSync.session.trackSeenAtMs = lastPacketArrivalMs;
                    // Max stops the count going backwards if this report's count is below what
                    // onRtpPacketReceived has already counted.
                    clockSync.session.receivedPackets = Math.max(clockSync.session.receivedPackets, receivedPacketCount);
                }
            }
            // The catch-up check is scheduled after the lock is released, and only when a video
            // track was recorded.
            if (changed) {
                clockSync.session.catchupClock.scheduleCatchupCheck();
            }
            return;
        }
        if ("onRtpPacketReceived".equals(method)) {
            boolean videoPacket = false;
            Object packet = ReceiverSupport.getOrNull(0, args);
            synchronized (clockSync.session.stateLock) {
                if (!LegacyPlayerUtils.isPositionMatch(startPositionUs, clockSync.session.currentSessionId)) {
                    return;
                }
                clockSync.session.rtpActive = true;
                clockSync.session.rtpPacketCount++;
                clockSync.session.transportName = LegacyPlayerUtils.transportName(
                        ReceiverSupport.readIntField(0, packet, "transportMode"));
                clockSync.session.lastArrivalMs = ReceiverSupport.readLongField(0L, packet, "arrivalElapsedRealtimeMs");
                clockSync.session.lastRtpTimestamp = ReceiverSupport.readLongField(0L, packet, "rtpTimestamp");
                int packetTrackId = ReceiverSupport.readIntField(0, packet, "trackId");
                // Every packet from the matching session raises rtpPacketCount, but
                // receivedPackets grows only for the chosen track; while rtpTrackId is negative no
                // packet counts as video.
                videoPacket = clockSync.session.rtpTrackId >= 0 && packetTrackId == clockSync.session.rtpTrackId;
                if (videoPacket) {
                    clockSync.session.trackSeen = true;
                    clockSync.session.trackSeenAtMs = clockSync.session.lastArrivalMs;
                    clockSync.session.receivedPackets++;
                }
            }
            if (videoPacket) {
                clockSync.session.catchupClock.scheduleCatchupCheck();
            }
            return;
        }
        if ("onRtpPacketDequeued".equals(method)) {
            synchronized (clockSync.session.stateLock) {
                if (LegacyPlayerUtils.isPositionMatch(startPositionUs, clockSync.session.currentSessionId)) {
                    clockSync.session.dequeuedCount++;
                    // Only the second argument goes to the queue stats; the first is not read
                    // here.
                    clockSync.session.clockSync.updateQueueStats(ReceiverSupport.getOrNull(1, args), false);
                }
            }
            return;
        }
        // Any other method name goes to handleRtspCallback under the same position check.
        synchronized (clockSync.session.stateLock) {
            if (LegacyPlayerUtils.isPositionMatch(startPositionUs, clockSync.session.currentSessionId)) {
                clockSync.session.clockSync.handleRtspCallback(method, args);
            }
        }
    }

    /**
     * Forwards the call to the session's clock sync while the position is still current.
     */
    @Override
    public void postCall(String method, Object[] args) {
        ClockSync clockSync = ((LegacyExoPlayer) target).clockSync;
        long startPositionUs = timeOffset;
        synchronized (clockSync.session.stateLock) {
            // Every method name takes this single route; unlike sendCall there are no special
            // cases.
            if (LegacyPlayerUtils.isPositionMatch(startPositionUs, clockSync.session.currentSessionId)) {
                clockSync.session.clockSync.handleRtcpFeedbackCallback(method, args);
            }
        }
    }

    /**
     * Shows the exit confirmation dialog for the current browser host.
     *
     * @throws IllegalStateException if the host is unavailable or a confirmation is already open
     */
    public void showExitConfirm(app.system.DispatchConfirmation onDrop) {
        // A finishing or destroyed activity is treated like a missing one, so no dialog is
        // attached to a window that is going away.
        Activity activity = ((WebPageSession) target).module.hostActivity.get();
        if (activity != null && (activity.isFinishing() || activity.isDestroyed())) {
            activity = null;
        }
        if (!((WebPageSession) target).isActive() || activity == null) {

            throw new IllegalStateException("Browser host is unavailable");
        }
        EncryptedPayload callbackQueue = ((WebPageSession) target).callbackQueue;
        // callbackQueue.second holds the open confirmation; it is claimed before building, so a
        // second call during construction or while shown throws.
        if (callbackQueue.second != null) {
            throw new IllegalStateException("An exit confirmation is already open");
        }

        ComponentHolder confirmation = new ComponentHolder(onDrop);
        callbackQueue.second = confirmation;
        try {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
            ConfirmationButtons buttons = ((ModuleHolder) callbackQueue.first).module.confirmationButtons;
            // Without custom buttons the stock AlertDialog layout is used; otherwise the factory's
            // view supplies the title, the message and two clickable texts.
            if (buttons == null) {
                builder.setTitle(R.string.exit_dialog_title)
                        .setMessage(R.string.exit_dialog_message);

                // Handler code 0 goes with cancel and 1 with exit, the same codes the custom
                // layout's handlers use below.
                builder.setNegativeButton(
                        R.string.exit_dialog_cancel,
                        new ClickHandler(callbackQueue, confirmation, 0)
                );
                builder.setPositiveButton(
                        R.string.exit_dialog_exit,
                        new ClickHandler(callbackQueue, confirmation, 1)
                );
            } else {
                String cancel = activity.getString(R.string.exit_dialog_cancel);
                String exit = activity.getString(R.string.exit_dialog_exit);
                CastSessionOwner dialogLayout = ((PlayerBundleFactory) buttons).createDialogView(activity, cancel, exit);
                // Stored on the confirmation; after show, a non-null dialogView is what triggers
                // the transparent-window step.
                confirmation.dialogView = dialogLayout;
                ((TextView) dialogLayout.clock).setText(R.string.exit_dialog_title);
                ((TextView) ((CastSessionOwner) confirmation.dialogView).tokenSource).setText(R.string.exit_dialog_message);
                ((TextView) ((CastSessionOwner) confirmation.dialogView).listenerHost)
                        .setOnClickListener(new ViewClickHandler(callbackQueue, confirmation, 0));
                ((TextView) ((CastSessionOwner) confirmation.dialogView).ownerAuthority)
                        .setOnClickListener(new ViewClickHandler(callbackQueue, confirmation, 1));
                builder.setView((LinearLayout) ((CastSessionOwner) confirmation.dialogView).core);
            }
            Dialog dialog = builder.create();
            confirmation.dialog = dialog;
            // Touches outside the dialog do not close it; cancel, dismiss, key and show events go
            // to handlers that share the same queue and confirmation.
            dialog.setCanceledOnTouchOutside(false);
            ((AlertDialog) confirmation.dialog).setOnCancelListener(new CancelHandler(callbackQueue, confirmation, 0));
            ((AlertDialog) confirmation.dialog).setOnDismissListener(new DismissHandler(callbackQueue, confirmation, 0));
            ((AlertDialog) confirmation.dialog).setOnKeyListener(new KeyHandler(callbackQueue, confirmation, 0));
            ((AlertDialog) confirmation.dialog).setOnShowListener(
                    new ShowHandler(callbackQueue, confirmation));
            ((AlertDialog) confirmation.dialog).show();

            CastSessionOwner shownLayout = (CastSessionOwner) confirmation.dialogView;
            // Within this method only the custom branch sets dialogView, so the stock dialog keeps
            // its normal window.
            if (shownLayout != null) {
                ListenerAdapter frame = (ListenerAdapter) shownLayout.replies;
                ReceiverUiUtils.applyTransparentWindow(
                        ((AlertDialog) confirmation.dialog).getWindow(),
                        (LinearLayout) frame.target,
                        0
                );
            }
        } catch (RuntimeException e) {

            // Release ownership, close any partly built dialog and rethrow the original failure.
            if (callbackQueue.second == confirmation) {
                // Cleared only if the slot still holds this confirmation, so one installed
                // elsewhere is not dropped.
                callbackQueue.second = null;
            }
            confirmation.pendingView = null;
            try {
                Dialog openDialog = (AlertDialog) confirmation.dialog;
                if (openDialog != null) {
                    openDialog.dismiss();
                }
            } catch (RuntimeException ignored) {
                // Preserve the original construction failure.
            }
            throw e;
        }
    }

    /**
     * Scrolls the host view by a per-mille share of its size toward "left", "right", "up" or "down".
     */
    public void scrollByRatio(int permille, String direction) {
        if (((WebPageSession) target).isActive() && ((WebPageSession) target).webView != null) {
            // Steps are a per-mille share of the view size with a floor of one pixel: width 1920
            // and permille 250 give dx 480, and permille 0 still gives 1.
            int dx = Math.max(1, ((WebPageSession) target).webView.getWidth() * permille / 1000);
            int dy = Math.max(1, ((WebPageSession) target).webView.getHeight() * permille / 1000);
            View view = ((WebPageSession) target).webView;
            // Only the named axis moves: "left" and "up" negate the step, "right" and "down" keep
            // it, and any other string, including a different letter case, scrolls by (0, 0).
            if ("left".equals(direction)) {
                dx = -dx;
            } else if (!"right".equals(direction)) {
                dx = 0;
            }
            if ("up".equals(direction)) {
                dy = -dy;
            } else if (!"down".equals(direction)) {
                dy = 0;
            }
            view.scrollBy(dx, dy);
        }
    }

    /** Throws a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so checked exceptions escape without
        // a throws clause; the cast is unchecked and does not fail at run time.
        throw (T) thrown;
    }
}
