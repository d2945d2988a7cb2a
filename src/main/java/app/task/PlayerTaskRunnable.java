/*
 * Carries one deferred action chosen by an integer code, with three untyped arguments that each
 * case casts to the types it expects, and run() switches on that code. The cases cover forwarding
 * media-source, DRM and renderer events to listeners, RTSP transport setup and RTCP packet sends,
 * starting a screen mirror, finishing a decode for a waiting worker thread, slot sequencing for a
 * legacy player, and settings, rename, update and publish-mode dialogs. Some cases queue further
 * runnables: a failed packet write in case 5 posts a case-4 task carrying the exception. Many
 * cases first recheck that the object they were queued for is still current, and do nothing when
 * it is not.
 */
package app.task;

import app.playback.DummyPlayerComponents;
import app.playback.ComponentHolder;
import app.playback.PlaybackAdapter;

import app.task2.DispatchTask;

import app.cast.timer.NetworkInfoCollector;

import app.cache.net.ExternalMirrorSession;
import app.cache.net.ExternalVideoWorker;
import app.cache.net.LoadOptions;
import app.cache.net.LoadRequest;
import app.cache.net.ReceiverRuntime;

import app.cache.media.CodecFactory;

import app.cast.dispatch.RtcpFeedbackController;
import app.cast.dispatch.RtspMediaTrack;
import app.cast.dispatch.RtspSessionInfo;
import app.cast.dispatch.RtspSocketWriter;
import app.cast.dispatch.TransportBinding;
import app.cast.dispatch.TransportSetupHandler;
import app.cast.dispatch.UdpDatagramReceiver;
import app.cast.dispatch.UdpReadLoop;

import app.access.CommandRouter;

import errors.PlaybackError;

import loader.Loader;

import app.system.WebPageClient;

import app.castplayer.Util;

import app.discovery.ServiceDiscoveryState;
import playback.events.DrmEventHolder;
import playback.events.SessionEventForwarder;

import collect.MediaSession;
import collect.SessionProvider;

import drm.DrmEventArgs;

import app.update.ActivityClickListener;
import app.update.AppUpdater;
import app.update.CastSettingsController;
import app.update.ChoiceItem;
import app.update.ConnectionGuard;
import app.update.DeviceIdentity;
import app.update.DialogDismissListener2;
import app.update.EndAction;
import app.update.LegalAcceptanceStore;
import app.update.LegalDialogController;
import app.update.PendingStartTask;
import app.update.PlayerType;
import app.update.PublishMode;
import app.update.ReceiverUiUtils;
import app.update.DialogButtonListener;
import app.update.UpdateCheckTask;
import app.update.UpdateDialogBuilder;
import app.update.UpdateNotice;
import app.update.UpdatePackageInfo;
import app.update.UpdateRequest;

import app.cast.CastReceiver;

import cast.extension.GenerationGuard;

import app.image.ImageRenderer;

import app.capability.MediaSource2;
import app.capability.PlaybackPosition;
import app.capability.PlayerAdapter;

import com.pelvilia.receiver.player.exolegacy.AudioStatsSnapshot;
import com.pelvilia.receiver.player.exolegacy.LegacyExoPlayer;
import com.pelvilia.receiver.player.exolegacy.LoadSlot;
import com.pelvilia.receiver.player.exolegacy.PlayerHolder;
import com.pelvilia.receiver.player.exolegacy.RateLimitedLogger;
import com.pelvilia.receiver.player.exolegacy.SlotSequencer;
import com.pelvilia.receiver.player.iosusb.EncryptedPayload;

import android.app.AlertDialog;
import android.app.Dialog;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.rtsp.RtcpFeedbackRequest;
import com.google.android.exoplayer2.source.rtsp.RtspDiagnosticsListener;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.jalrobex.labi.cast.receiver.MainActivity;
import com.jalrobex.labi.cast.receiver.PlaybackActivity;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

public final class PlayerTaskRunnable implements Runnable {

    /**
     * Selects the branch in run(); codes 0 to 28 have their own cases and any other value falls
     * through to the image-renderer check at the end.
     */
    public final int taskType;
    /**
     * Interpreted differently by each case and cast to that case's expected type, so a mismatched
     * argument fails with ClassCastException only when run() executes, not at construction.
     */
    public final Object target;
    public final Object payload;
    public final Object extra;

    /**
     * Stores the arguments without checks; cases that dereference a null argument throw from
     * run(), while the default case accepts a null payload.
     */
    public PlayerTaskRunnable(int taskType, Object target, Object payload, Object extra) {
        this.taskType = taskType;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
    }

    /**
     * Starts a replacement slot and reports the error against it. Only when the factory is
     * available and its slot is still the sequencer's current one is a candidate chosen: the
     * current slot, or the slot from chainReplacement() when the factory is enabled and the
     * current slot is in state 1. The candidate is moved to state 3 with the flag true, and only
     * if that succeeds is player.onError called, after the synchronized block ends so the callback
     * runs without the sequencer's monitor held.
     */
    private final void tryStartNextSession() {
        LegacyExoPlayer player = (LegacyExoPlayer) this.target;
        CodecFactory codecFactory = (CodecFactory) this.payload;
        PlaybackError appInfo = (PlaybackError) this.extra;
        SlotSequencer slotSequencer = player.slots;
        LoadSlot startedSlot = null;
        if (codecFactory.isAvailable()) {
            LoadSlot loadSlot = (LoadSlot) codecFactory.providerOne;
            // Mirrors codecFactory.enabled; when false, the current slot is used even if it is in
            // state 1.
            boolean z = true;
            if (!codecFactory.enabled) {
                z = false;
            }
            // Matching, choosing and transitioning happen under one lock, so the current slot
            // cannot change between the check and the state change.
            synchronized (slotSequencer) {
                if (slotSequencer.matchesCurrent(loadSlot)) {
                    LoadSlot candidate = (LoadSlot) slotSequencer.current;
                    // The replacement is considered only for a non-null current slot in state 1
                    // with the factory enabled; in every other case the current slot itself,
                    // possibly null, is passed to transition.
                    if (!(candidate == null || !z || candidate.state != 1)) {
                        candidate = slotSequencer.chainReplacement();
                    }
                    if (slotSequencer.transition(candidate, 3, true)) {
                        startedSlot = candidate;
                    }
                }
            }
        }
        if (startedSlot != null) {
            player.onError(startedSlot, appInfo);
        }
    }

    @Override
    public void run() {
        // Filled only by case 26, which reads the update dialog's focused view.
        View view = null;
        switch (this.taskType) {
            case 0:
                // Hands the load data, together with the two values stored in the dispatcher, to
                // the listener in payload.
                MediaSourceEventListener.EventDispatcher holder = (MediaSourceEventListener.EventDispatcher) this.target;
                ((MediaSourceEventListener) this.payload).x(holder.a, holder.b, (MediaLoadData) this.extra);
                return;
            case 1:
                ReceiverRuntime runtime = (ReceiverRuntime) this.target;
                ExternalMirrorSession session = (ExternalMirrorSession) this.payload;
                PlayerAdapter playerAdapter = (PlayerAdapter) this.extra;
                CastReceiver receiver;
                synchronized (runtime) {
                    // Only the shell reference is read under the runtime's lock; the checks and
                    // calls that follow run outside it.
                    receiver = runtime.runtimeShell;
                }
                // The mirror starts only when a shell exists, this session is still current and
                // projection is running. Otherwise the adapter is released and postStop() is
                // still called.
                if (receiver != null && runtime.isMirrorCurrent(session) && runtime.projectionController.isReceiverReady()) {
                    try {
                        // If the device cannot be marked as connecting, the mirror is abandoned
                        // the same way as in the outer guard: the adapter is released and a stop
                        // is posted.
                        if (!runtime.projectionController.markMirrorConnecting(session.device)) {
                            playerAdapter.release();
                            session.postStop();
                            return;
                        }
                        // Both recovery notifications go out, tagged "mirror" with the session's
                        // device id and format, before playback is handed to the receiver.
                        runtime.recoveryTaskB.onProtocolReceived(session.device.id, "mirror", session.format);
                        runtime.recoveryTaskB.onFinish(session.device.id, "mirror", session.format);
                        receiver.playExternalMirror(session.format, playerAdapter);
                        // The session can be replaced while the receiver starts; in that case the
                        // adapter is stopped rather than released, and no stop is posted for the
                        // session.
                        if (!runtime.isMirrorCurrent(session)) {
                            playerAdapter.stop();
                            return;
                        }
                        return;
                    } catch (RuntimeException ignored) {
                        // A RuntimeException from marking, notifying or playing ends the session
                        // the same way as a refused start.
                        playerAdapter.release();
                        session.postStop();
                        return;
                    }
                } else {
                    playerAdapter.release();
                    session.postStop();
                    return;
                }
            case 2:
                ExternalVideoWorker worker = (ExternalVideoWorker) this.target;
                LoadRequest request = (LoadRequest) this.payload;
                LoadOptions options = (LoadOptions) this.extra;
                // getClass() serves only as a null check: a null worker throws
                // NullPointerException before decoding starts.
                worker.getClass();
                try {
                    // A successful decode stores its result in worker.current.
                    worker.current = worker.decoder.decode(request, options);
                    return;
                } catch (RuntimeException ignored) {
                    // A RuntimeException from decoding is not rethrown; the worker gets the frame
                    // from createFrame(4) instead. Other throwables skip this and propagate,
                    // though the finally block still runs.
                    worker.current = worker.createFrame(4);
                    return;
                } finally {
                    worker.running.set(false);
                    // Wakes the worker's thread if it parked itself with LockSupport; an unpark
                    // that arrives before it parks makes its next park return at once.
                    LockSupport.unpark(worker.thread);
                }
            case 3:
                // Completes transport setup for one RTSP channel: the session id and channel info
                // are stored on the controller, feedback mode 2 is chosen when the session info
                // has a media track and 1 otherwise, and then either the track is registered or a
                // socket read loop is started.
                TransportSetupHandler setupHandler = (TransportSetupHandler) this.target;
                TransportBinding binding = setupHandler.binding;
                RtcpFeedbackController controller = (RtcpFeedbackController) binding.mediaItem;
                String sessionId = (String) this.payload;
                RtspSessionInfo sessionInfo = (RtspSessionInfo) this.extra;
                controller.rtspSessionId = sessionId;
                controller.rtspChannel = sessionInfo;
                RtspMediaTrack track = sessionInfo.mediaTrack();
                controller.feedbackMode = track == null ? 1 : 2;
                com.google.android.exoplayer2.source.rtsp.RtspMediaPeriod mediaPeriod = controller.owner;
                if (track != null) {
                    // The track is keyed by the channel number itself and the datagram receiver by
                    // the next number; for channel 0 the track sits under key 0 and the receiver
                    // under key 1, which is also stored as controller.channelIndex.
                    controller.channelIndex = sessionInfo.channelNumber() + 1;
                    com.google.android.exoplayer2.source.rtsp.c_2 rtspClient = mediaPeriod.E;
                    rtspClient.L.tracks.put(Integer.valueOf(sessionInfo.channelNumber()), track);
                    // A datagram receiver is registered only when the period has a diagnostics
                    // listener; otherwise only the track entry is added.
                    if (mediaPeriod.J != null) {
                        int channelIndex = controller.channelIndex;
                        UdpDatagramReceiver datagramReceiver = new UdpDatagramReceiver(controller);
                        mediaPeriod.E.L.tracks.put(Integer.valueOf(channelIndex), datagramReceiver);
                    }
                    mediaPeriod.f0 = true;
                } else if (mediaPeriod.J != null) {
                    // Without a track, a read loop starts only if a diagnostics listener exists;
                    // cancelPending() runs before the new loop and loader replace the controller's
                    // pending fields.
                    controller.cancelPending();
                    controller.pendingSocket = new UdpReadLoop(controller, sessionInfo);
                    // The loader's thread name includes the controller's channel id, and one
                    // loader is created per started read loop.
                    Loader loader = new Loader("ExoPlayer:RtspMediaPeriod:RtcpLoader " + controller.channelId);
                    controller.pendingCancelable = loader;
                    loader.startLoading(controller.pendingSocket, new DummyPlayerComponents(11), 0);
                }
                // The listener is given the binding's reason, the chosen feedback mode and the
                // session id only after all registration above is done.
                RtspDiagnosticsListener listener = mediaPeriod.J;
                if (listener != null) {
                    listener.onTransportReady(binding.reason, controller.feedbackMode, sessionId);
                }
                mediaPeriod.D();
                return;
            case 4:
                // Delivers a send failure for the given feedback request to the controller kept in
                // the holder's second slot; case 5 queues this when a write fails.
                EncryptedPayload failedHolder = (EncryptedPayload) this.target;
                ((RtcpFeedbackController) failedHolder.second).notifySendFailed((RtcpFeedbackRequest) this.payload, (Exception) this.extra);
                return;
            case 5:
                // Writes one packet on the thread running this task, then reports the outcome by
                // posting another runnable through owner.C instead of calling the controller
                // directly. Success posts a DispatchRunnable with code 6 carrying the holder's
                // request; failure posts case 4 with the exception.
                RtspSocketWriter socketWriter = (RtspSocketWriter) this.target;
                byte[] packet = (byte[]) this.payload;
                EncryptedPayload sendHolder = (EncryptedPayload) this.extra;
                socketWriter.getClass();
                try {
                    socketWriter.output.write(packet);
                    ((RtcpFeedbackController) sendHolder.second).owner.C.post(new DispatchRunnable(sendHolder, (RtcpFeedbackRequest) sendHolder.first, 6));
                    return;
                } catch (Exception e) {
                    // Write failures after the connection is closed are dropped without a report;
                    // only failures on an open connection reach the controller.
                    if (!socketWriter.connection.closed) {
                        ((RtcpFeedbackController) sendHolder.second).owner.C.post(new PlayerTaskRunnable(4, sendHolder, (RtcpFeedbackRequest) sendHolder.first, e));
                        return;
                    }
                    return;
                }
            case 6:
                WebPageClient pageClient = (WebPageClient) this.target;
                WebView webView = (WebView) this.payload;
                String url = (String) this.extra;
                // The rejection is reported only when the callback belongs to the web view the
                // owner currently holds and the URL equals the last one recorded; callbacks from a
                // replaced view or for another URL are ignored.
                if (webView == pageClient.owner.webView && url.equals(pageClient.owner.lastUrl)) {
                    pageClient.owner.reportError("urlRejected");
                    return;
                }
                return;
            case 7:
                SessionEventForwarder forwarder = (SessionEventForwarder) this.target;
                forwarder.getClass();
                // The session is built when this task runs, not when it was queued, and then
                // handed with the period id to the forwarder's listeners.
                MediaSession mediaSession = ((SessionProvider) this.payload).build();
                forwarder.listeners.dispatch(mediaSession, (MediaSource.MediaPeriodId) this.extra);
                return;
            case 8:
                DrmEventHolder drmHolder = (DrmEventHolder) this.target;
                DrmSessionEventListener drmListener = drmHolder.drmEventListener;
                Pair pair = (Pair) this.payload;
                // The pair carries the window index as an Integer in first, which is unboxed here
                // so a null throws, and the period id in second.
                drmListener.onDrmSessionManagerError(((Integer) pair.first).intValue(), (MediaSource.MediaPeriodId) pair.second, (Exception) this.extra);
                return;
            case 9:
                EncryptedPayload videoHolder = (EncryptedPayload) this.target;
                videoHolder.getClass();
                int videoSdkInt = Util.sdkInt;
                // The listener comes from the holder's second slot; the getClass() call on it
                // fails fast with NullPointerException if that slot is empty.
                VideoRendererEventListener videoListener = (VideoRendererEventListener) videoHolder.second;
                videoListener.getClass();
                DecoderReuseEvaluation videoEvaluation = (DecoderReuseEvaluation) this.extra;
                videoListener.onVideoInputFormatChanged((Format) this.payload, videoEvaluation);
                return;
            case 10:
                EncryptedPayload audioHolder = (EncryptedPayload) this.target;
                audioHolder.getClass();
                int audioSdkInt = Util.sdkInt;
                // Same delivery as the video case, but to the audio listener in the holder's
                // second slot.
                AudioRendererEventListener audioListener = (AudioRendererEventListener) audioHolder.second;
                audioListener.getClass();
                DecoderReuseEvaluation audioEvaluation = (DecoderReuseEvaluation) this.extra;
                audioListener.onAudioInputFormatChanged((Format) this.payload, audioEvaluation);
                return;
            case 11:
                DrmEventArgs drmArgs = (DrmEventArgs) this.target;
                // Same DRM error delivery as case 8, but the window index and period id come from
                // a DrmEventArgs object and the listener is the payload itself.
                int windowIndex = drmArgs.windowIndex;
                MediaSource.MediaPeriodId mediaPeriodId = drmArgs.mediaPeriodId;
                ((DrmSessionEventListener) this.payload).onDrmSessionManagerError(windowIndex, mediaPeriodId, (Exception) this.extra);
                return;
            case 12:
                Runnable task = (Runnable) this.payload;
                LegacyExoPlayer ownerPlayer = (LegacyExoPlayer) this.target;
                ownerPlayer.getClass();
                try {
                    // A RuntimeException from the task is reported through reportFailure with the
                    // tag "owner" and the factory from extra; errors and other throwables
                    // propagate to whatever runs this runnable.
                    task.run();
                } catch (RuntimeException e) {
                    ownerPlayer.reportFailure((CodecFactory) this.extra, "owner", e);
                }
                return;
            case 13:
                LegacyExoPlayer slotPlayer = (LegacyExoPlayer) this.target;
                CodecFactory slotFactory = (CodecFactory) this.payload;
                // The action runs only while the factory is available and its slot is still the
                // sequencer's current one, so work queued for a replaced slot is dropped. Unlike
                // tryStartNextSession, this code takes no lock on the sequencer.
                if (slotFactory.isAvailable() && slotPlayer.slots.matchesCurrent((LoadSlot) slotFactory.providerOne)) {
                    ((Runnable) this.extra).run();
                    return;
                }
                return;
            case 14:
                tryStartNextSession();
                return;
            case 15:
                // Logs the stats snapshot for the slot with the count of failed log attempts
                // appended; if logging throws anything, that count goes up instead. Example: after
                // two failed attempts, the next successful message ends with " dropped=2", because
                // the count is never reset here.
                RateLimitedLogger rateLimitedLogger = (RateLimitedLogger) this.target;
                LoadSlot loggedSlot = (LoadSlot) this.payload;
                AudioStatsSnapshot statsSnapshot = (AudioStatsSnapshot) this.extra;
                AtomicLong droppedCount = (AtomicLong) rateLimitedLogger.droppedCount;
                try {
                    PlayerHolder playerHolder = (PlayerHolder) rateLimitedLogger.logger;
                    playerHolder.player.logMessage(loggedSlot, statsSnapshot.describe() + " dropped=" + droppedCount.get());
                    return;
                } catch (Throwable ignored) {
                    droppedCount.incrementAndGet();
                    return;
                }
            case 16:
                ComponentHolder stateHolder = (ComponentHolder) this.target;
                AlertDialog closedDialog = (AlertDialog) this.payload;
                // The holder's dialog reference is cleared only if it still points at the dialog
                // that closed, so a newer dialog opened meanwhile keeps its reference.
                if ((AlertDialog) stateHolder.source == closedDialog) {
                    stateHolder.source = null;
                }
                EditText editText = (EditText) this.extra;
                // The keyboard is hidden using the edit text's window token; if no input method
                // service is returned, that step is skipped and the settings-closed callback still
                // runs.
                InputMethodManager inputMethodManager = (InputMethodManager) ((MainActivity) stateHolder.owner).getSystemService("input_method");
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }
                CastSettingsController settingsController = (CastSettingsController) stateHolder.store;
                EndAction[] endActions = MainActivity.videoEndBehaviors;
                settingsController.activity.onSettingsDialogClosed();
                return;
            case 17:
                DialogButtonListener renameHandler = (DialogButtonListener) this.target;
                CastSettingsController renameSettings = (CastSettingsController) renameHandler.host.store;
                EndAction[] savedEndActions = MainActivity.videoEndBehaviors;
                MainActivity renameActivity = renameSettings.activity;
                renameActivity.getClass();
                // The comparison name is the device id, or a built-in default string if reading
                // the id throws; any Throwable is swallowed so the rename still goes ahead.
                String defaultName = "蜡笔投屏";
                try {
                    defaultName = DeviceIdentity.deviceId(renameActivity);
                } catch (Throwable ignored) {
                }
                String chosenName = (String) this.payload;
                // The second argument is true exactly when the chosen name differs from that
                // comparison name; entering the device id itself passes false.
                renameSettings.setDeviceName(chosenName, true ^ chosenName.equals(defaultName));
                ((AlertDialog) this.extra).dismiss();
                return;
            case 18:
                AlertDialog renameDialog = (AlertDialog) this.payload;
                // The rename dialog is dismissed first, and a DispatchTask with code 25 and the
                // string is then posted to the activity's decor view, so that work runs on a later
                // pass of the UI thread after this call returns.
                DialogButtonListener dismissHandler = (DialogButtonListener) this.target;
                dismissHandler.getClass();
                renameDialog.dismiss();
                Window window = ((MainActivity) dismissHandler.host.owner).getWindow();
                window.getDecorView().post(new DispatchTask(dismissHandler, (String) this.extra, 25));
                return;
            case 19:
                DialogButtonListener confirmHandler = (DialogButtonListener) this.target;
                confirmHandler.getClass();
                String enteredName = ((EditText) this.payload).getText().toString();
                // An invalid name shows the validator's message as a toast and leaves the dialog
                // open for correction; a valid name is normalized before use.
                if (!ReceiverUiUtils.isValidDeviceName(enteredName)) {
                    CastSettingsController invalidSettings = (CastSettingsController) confirmHandler.host.store;
                    String message = ReceiverUiUtils.invalidNameMessage(enteredName);
                    invalidSettings.activity.showToast(message, true);
                } else {
                    String normalizedName = ReceiverUiUtils.normalizeDeviceName(enteredName);
                    CastSettingsController confirmSettings = (CastSettingsController) confirmHandler.host.store;
                    EndAction[] confirmEndActions = MainActivity.videoEndBehaviors;
                    MainActivity confirmActivity = confirmSettings.activity;
                    confirmActivity.getClass();
                    String fallbackName = "蜡笔投屏";
                    try {
                        fallbackName = DeviceIdentity.deviceId(confirmActivity);
                    } catch (Throwable ignored) {
                    }
                    // Same rule as the rename case, but applied to the normalized name, so input
                    // that normalizes to the device id passes false.
                    confirmSettings.setDeviceName(normalizedName, true ^ normalizedName.equals(fallbackName));
                    ((AlertDialog) this.extra).dismiss();
                    return;
                }
                return;
            case 20:
                PendingStartTask pendingTask = (PendingStartTask) this.target;
                pendingTask.onResult((CodecFactory) this.payload, (NetworkInfoCollector) this.extra);
                return;
            case 21:
                LegalDialogController legalDialogController = (LegalDialogController) this.target;
                AlertDialog shownDialog = legalDialogController.dialog;
                Dialog focusDialog = (AlertDialog) this.payload;
                // Focus is requested only when the controller still shows this very dialog, the
                // dialog is visible, the activity is not destroyed and its runtime is ready; if
                // any check fails, the request is dropped silently.
                if (shownDialog == focusDialog && focusDialog.isShowing()) {
                    MainActivity focusActivity = legalDialogController.factory.activity;
                    if (!focusActivity.destroyed) {
                        EndAction[] focusEndActions = MainActivity.videoEndBehaviors;
                        if (focusActivity.isRuntimeReady()) {
                            ((TextView) this.extra).requestFocus();
                            return;
                        }
                    }
                    return;
                }
                return;
            case 22:
                MainActivity updateActivity = (MainActivity) this.target;
                // Acts only for the update check the activity still holds; a check that belongs to
                // a finishing or destroyed activity, or that was replaced, is ignored.
                if (!updateActivity.destroyed && !updateActivity.isFinishing() && updateActivity.updateChecker == ((UpdateCheckTask) this.payload)) {
                    // Cleared whenever the check is current, even when the locale lookup below
                    // finds nothing and the prompt stays up.
                    updateActivity.installRequested = false;
                    // A non-null value for the request's locale dismisses the update prompt and
                    // starts the network session.
                    if (updateActivity.settings.lookup(((UpdateRequest) this.extra).locale).value != null) {
                        updateActivity.updatePrompt.dismiss();
                        updateActivity.startNetworkSession();
                        return;
                    }
                    return;
                }
                return;
            case 23:
                MainActivity publishActivity = (MainActivity) ((PlaybackAdapter) this.target).tertiary;
                // Cleared first, before the destroyed check, so a result that arrives after
                // destruction still ends the switch.
                publishActivity.policySwitching = false;
                ServiceDiscoveryState result = (ServiceDiscoveryState) this.payload;
                PublishMode mode = (PublishMode) this.extra;
                boolean pending = false;
                // The mode counts as applied only if the result succeeded and its code equals the
                // mode's priority; a success reported for a different priority is handled as a
                // failure.
                boolean applied = result.isSuccess() && mode.getPriority() == result.code;
                if (applied) {
                    // The chosen mode is saved under "lan_search_mode" before the destroyed check,
                    // so the preference is kept even when the activity is gone.
                    publishActivity.settings.prefsHolder.prefs.edit().putString("lan_search_mode", mode.label).apply();
                }
                if (publishActivity.destroyed) {
                    publishActivity.policySwitchPending = false;
                    return;
                }
                if (applied) {
                    // The cast code is cleared and then reapplied from the activity's current
                    // network info after the mode changes.
                    publishActivity.clearCastCode();
                    publishActivity.applyCastCode(publishActivity.networkInfo);
                }
                if (applied) {
                    publishActivity.showToast(ReceiverUiUtils.publishModeMessage(mode), true);
                } else {
                    int failureKind = result.kind;
                    // Failure kind 2 opens an explanatory dialog unless one is already showing;
                    // kinds 3 and 4 show their own retry toasts, and any other kind shows a
                    // generic failure toast.
                    if (failureKind == 2) {
                        publishActivity.hideToast();
                        Dialog networkDialog = publishActivity.networkDialog;
                        if (networkDialog == null || !networkDialog.isShowing()) {
                            LinearLayout linearLayout = publishActivity.createDialogLayout();
                            linearLayout.addView(ReceiverUiUtils.createTitle(publishActivity, "无法开启定向发布", publishActivity.theme));
                            linearLayout.addView(ReceiverUiUtils.createMessage(publishActivity, "当前网络暂时无法确定可用于扫码的地址。请检查 WiFi 或有线网络，并关闭 VPN、热点后重试。当前仍保持局域网发布。", publishActivity.theme));
                            ViewGroup buttonRow = ReceiverUiUtils.createButtonRow(publishActivity);
                            View confirmButton = publishActivity.createButton("知道了", true);
                            buttonRow.addView(confirmButton, ReceiverUiUtils.buttonLayoutParams(publishActivity));
                            linearLayout.addView(buttonRow);
                            // Kept in networkDialog so that a second failure while it is showing
                            // does not stack another; its dismiss and button listeners are bound
                            // to the activity with codes 1 and 2.
                            publishActivity.networkDialog = new AlertDialog.Builder(publishActivity).setView(linearLayout).create();
                            publishActivity.networkDialog.setOnDismissListener(new DialogDismissListener2(publishActivity, 1));
                            confirmButton.setOnClickListener(new ActivityClickListener(publishActivity, 2));
                            UpdateDialogBuilder.bindBackKey(publishActivity.networkDialog);
                            MainActivity.presentDialog(publishActivity.networkDialog, linearLayout);
                            confirmButton.requestFocus();
                        }
                    } else if (failureKind == 3) {
                        publishActivity.showToast("网络正在切换，请稍后重试", true);
                    } else if (failureKind == 4) {
                        publishActivity.showToast("投屏服务正在准备，请稍后重试", true);
                    } else {
                        publishActivity.showToast("切换失败，已保持原发布方式", true);
                    }
                }
                // A pending switch request is cleared and the overlay hidden; otherwise an overlay
                // that is present is restored under the publish-mode label.
                if (publishActivity.policySwitchPending) {
                    pending = true;
                }
                if (pending) {
                    publishActivity.policySwitchPending = false;
                    publishActivity.hideOverlay(true);
                    return;
                } else if (publishActivity.overlayView != null) {
                    publishActivity.restoreOverlay("发布方式");
                    return;
                } else {
                    return;
                }
            case 24:
                PlaybackActivity playbackActivity = (PlaybackActivity) this.target;
                // Same guard as the update case, but for the playback activity's legal prompt: a
                // current prompt whose locale lookup has a value is dismissed and the legal dialog
                // shown again, and no flag is cleared.
                if (!playbackActivity.destroyed && !playbackActivity.isFinishing() && playbackActivity.legalPrompt == ((UpdateCheckTask) this.payload)) {
                    if (playbackActivity.consentManager.lookup(((UpdateRequest) this.extra).locale).value != null) {
                        playbackActivity.legalDialog.dismiss();
                        playbackActivity.showLegalDialog();
                        return;
                    }
                    return;
                }
                return;
            case 25:
                ((AppUpdater) this.target).openMarket((ConnectionGuard) this.payload, (UpdateNotice) this.extra);
                return;
            case 26:
                AppUpdater appUpdater = (AppUpdater) this.target;
                // When the activity allows proceeding, the download starts; otherwise the update
                // dialog's focused view, if there is one, is pulsed.
                if (ReceiverUiUtils.canProceed(appUpdater.activity)) {
                    appUpdater.startDownload((UpdateNotice) this.payload, (UpdatePackageInfo) this.extra);
                    return;
                }
                Dialog updateDialog = appUpdater.dialog;
                if (updateDialog != null) {
                    view = updateDialog.getCurrentFocus();
                }
                if (view != null) {
                    AppUpdater.pulseView(view);
                    return;
                }
                return;
            case 27:
                ChoiceItem choiceItem = (ChoiceItem) this.target;
                Object choice = this.payload;
                int choiceKind = choiceItem.kind;
                // Kind 0 applies a publish mode, kind 1 a player route and any other kind a
                // video-end behavior; the label is then set from the value read back from the
                // store rather than from the choice, so it shows the store's value after the
                // change.
                if (choiceKind == 0) {
                    PublishMode publishMode = (PublishMode) choice;
                    CommandRouter publishRouter = choiceItem.item;
                    MainActivity.setDiscoveryPolicy(((CastSettingsController) publishRouter.resolver).activity, publishMode);
                    choiceItem.label.setText(CommandRouter.formatLabel(((LegalAcceptanceStore) publishRouter.authority).lanSearchMode().getDisplayName()));
                } else if (choiceKind == 1) {
                    PlayerType playerType = (PlayerType) choice;
                    CommandRouter playerRouter = choiceItem.item;
                    MainActivity.setPlayerRoute(((CastSettingsController) playerRouter.resolver).activity, playerType);
                    choiceItem.label.setText(CommandRouter.formatLabel(((LegalAcceptanceStore) playerRouter.authority).preferredPlayerRoute().getDisplayName()));
                } else {
                    EndAction endAction = (EndAction) choice;
                    CommandRouter endRouter = choiceItem.item;
                    MainActivity.setVideoEndBehavior(((CastSettingsController) endRouter.resolver).activity, endAction);
                    choiceItem.label.setText(CommandRouter.formatLabel(((LegalAcceptanceStore) endRouter.authority).videoEndBehavior().getDisplayName()));
                }
                ((AlertDialog) this.extra).dismiss();
                return;
            case 28:
                GenerationGuard submissionTask = (GenerationGuard) this.target;
                // Passes the failure text from extra and the source from payload to the guard's
                // source.
                submissionTask.source.recordFailure((String) this.extra, (MediaSource2) this.payload);
                return;
            default:
                ImageRenderer renderer = (ImageRenderer) this.target;
                PlaybackPosition position = (PlaybackPosition) this.payload;
                Runnable runnable = (Runnable) this.extra;
                // The action runs only if the renderer is not cancelled and either no position was
                // given or the position is ready and matches the renderer's request id; a position
                // for request 4 while requestId is 5 is dropped.
                if (renderer.isNotCancelled() && (position == null || (position.isReady() && position.getPosition() == renderer.requestId))) {
                    runnable.run();
                    return;
                }
                return;
        }
    }

    /**
     * Always builds a case-5 write task; marker and unusedBytes are ignored.
     */
    public PlayerTaskRunnable(RtspSocketWriter socketWriter, byte[] packet, EncryptedPayload eventHolder, int marker, byte[] unusedBytes) {
        this.taskType = 5;
        this.target = socketWriter;
        this.payload = packet;
        this.extra = eventHolder;
    }
}
