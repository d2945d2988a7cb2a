/*
 * Hosts the receiver's full-screen playback view and ties it to the shared ReceiverRuntime
 * singleton. onCreate builds an AttachableView, binds it to the current runtime snapshot's
 * generation and session id, shows the loading overlay and posts timed tasks on the main handler.
 * deliverLaunchReason leads to attachRuntime, which checks the stored consent state, possibly
 * through showLegalDialog, before it starts the runtime and attaches the host through a
 * ControllerRouter. applyPlaybackState turns runtime events into view updates or into closing the
 * screen, with closeAtMs, closeGeneration and scheduleCloseCheck handling delayed closes. onPause
 * and onDestroy detach the host from the runtime, choosing a warm or full detach from the exit
 * flags set by onBackPressed, rejectLegal, requestInactiveReturn and handleLaunchIntent.
 */
package com.jalrobex.labi.cast.receiver;

import app.playback.ComponentHolder;
import app.playback.RuntimeEnums;

import app.task.ListenerAdapter;
import app.task.PlayerTaskRunnable;

import cast.extension.CastHelpers;

import cast.route.FlagValue;

import app.access.CommandRouter;

import app.cache.net.PlaybackError;
import app.cache.net.PlaybackEvent;
import app.cache.net.ReceiverRuntime;
import app.cache.net.ReceiverState;
import app.cache.net.SessionState;

import app.cast.CastLog;
import app.cast.CastReceiver;

import app.capability.MediaSource2;
import app.capability.MediaType;

import app.player.ui.AttachStateListener;
import app.player.ui.LoadingOverlayView;

import playback.events.ControllerRouter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelvilia.receiver.airplay.AirPlayStatusCodes;

import com.pelvilia.receiver.player.exolegacy.CastReceiverSupport;
import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;

import app.update.ReceiverEnvironment;
import app.update.LegalAcceptanceStore;
import app.update.LegalManager;
import app.update.LegalUrls;
import app.update.PlaybackEventListener;
import app.update.PlaybackTaskRunner;
import app.update.ReceiverUiUtils;
import app.update.Theme;
import app.update.UpdateCheckTask;
import app.update.UpdateRequest;
import app.update.WebHostSupport;

import app.legal.Callback;
import app.legal.LegalCache;

import app.view.AttachableView;
import host.DrawTask;
import session.BackgroundSession;

import app.view.ContentKind;

import overlay.OverlayBanner;

import java.lang.ref.WeakReference;

public final class PlaybackActivity extends Activity {
    public static final int DEFAULT_MODE = 0;
    /**
     * Every delayed task of this activity is posted here, and onDestroy removes all its callbacks
     * and messages, so none of those tasks runs after destroy.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final CastLog traceLog = new CastLog(false);
    /**
     * Holds the runtime, host, owner token and the attached and closed flags; attachRuntime fills
     * it, and onPause and onDestroy read it to detach the host.
     */
    public final ControllerRouter attachController = new ControllerRouter(traceLog);
    /**
     * While its enabled flag is false, deliverLaunchReason stores the reason in its name instead
     * of attaching.
     */
    public final FlagValue pendingSource = new FlagValue();
    /**
     * Kept as one instance so onDestroy can remove exactly this callback before clearing the rest
     * of the handler.
     */
    public final PlaybackTaskRunner startupWatchdog = new PlaybackTaskRunner(this, DEFAULT_MODE);

    /**
     * Created first in onCreate because the brand config and every attachRuntime call read its
     * legal state.
     */
    public LegalAcceptanceStore consentManager;
    public UpdateCheckTask legalPrompt;
    public LegalCache legalDialog;
    public AttachableView playbackHost;
    public ReceiverRuntime playbackSession;
    public PlaybackEventListener runtimeListener;
    public BackgroundSession runtimeHost;
    /**
     * Mirrors onResume and onPause; attachRuntime and applyPlaybackState use it to decide whether
     * to resume the controller.
     */
    public boolean resumed;
    public boolean legalCallbackRegistered;
    public boolean legalVisible;
    public boolean contentActive;
    /**
     * exitRequested, backPressed and warmReturn record how the screen is being left;
     * handleLaunchIntent clears all three, onPause uses them to pick its close action, and
     * onDestroy uses warmReturn to pick a warm detach.
     */
    public boolean exitRequested;
    public boolean backPressed;
    public boolean warmReturn;
    /**
     * Set or cleared from the launch reason; requestInactiveReturn uses it to choose between an
     * explicit exit and a warm return.
     */
    public boolean launchedInBackground;
    /**
     * Wall-clock milliseconds; once an event arrives after it while no content is active and the
     * error is not retryable, applyPlaybackState finishes the activity.
     */
    public long startDeadlineMs;
    /**
     * closeAtMs and closeGeneration hold a pending delayed close as a wall-clock time and the
     * session generation it was set for; zero in either means no pending close.
     */
    public long closeAtMs;
    public long closeGeneration;
    public long createdElapsedMs;
    /**
     * Set when a close check is posted; while it is true, scheduleCloseCheck posts nothing more.
     */
    public boolean closeScheduled;
    /**
     * Set first in onDestroy so showLegalDialog and applyPlaybackState stop touching the UI of a
     * destroyed activity.
     */
    public boolean destroyed;

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        destroyed = false;
        // Must exist before the brand config below reads whether consent is allowed.
        consentManager = new LegalAcceptanceStore(this);
        requestWindowFeature(1);
        Window window = getWindow();
        // Fullscreen and keep-screen-on; the same pair is applied again in onResume and whenever
        // the window gains focus.
        if (window != null) { window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
        playbackHost = new AttachableView(this);
        playbackHost.setProjectionStartupSource(new ListenerAdapter(19, this));
        playbackHost.setPlaybackBrandConfig(ReceiverUiUtils.buildMediaConfig(this, consentManager.currentLegalState().isAllowed()));
        // Never null: currentSnapshot falls back to ReceiverState.EMPTY, so the fields below can
        // be read without checks.
        ReceiverState snapshot = currentSnapshot();
        MediaSource2 source = snapshot.media;
        playbackHost.mediaSource = source;
        // A missing media source still gives a defined type, UNKNOWN, for the initial loading
        // state.
        MediaType type = source == null ? MediaType.UNKNOWN : source.type;
        // The detail key "receiver.loading" of this state is what the loading view shows a few
        // lines below.
        playbackHost.uiState = new PlaybackError(2, snapshot.sessionId, type, "receiver.loading", true);
        // Binding and arming use the same generation and session id, so the cover's draw task
        // matches the bound session.
        playbackHost.bindSession(snapshot.generation, snapshot.sessionId);
        armStartupCover(snapshot.generation, snapshot.sessionId);
        playbackHost.contentShown = false;
        playbackHost.clearPending();
        playbackHost.errorBanner.setVisibility(View.GONE);
        playbackHost.loadingView.showState(playbackHost.uiState.detail, source);
        // Start window of 9000 ms; created at t=1,000,000 the deadline is 1,009,000, the same span
        // as the mode-2 runner posted at the end.
        startDeadlineMs = System.currentTimeMillis() + 9000;
        closeAtMs = 0;
        closeGeneration = 0;
        // Runs before deliverLaunchReason so the launch flags already reflect this intent when the
        // runtime attaches.
        handleLaunchIntent(getIntent());
        createdElapsedMs = SystemClock.elapsedRealtime();
        // Either attaches now or parks the reason in pendingSource until the source is enabled.
        deliverLaunchReason("create");
        // Removes any earlier attach and pre-draw listeners before installing the new ready
        // callback, so the host holds at most one of each; onDestroy repeats the same teardown.
        AttachableView host = playbackHost;
        PlaybackTaskRunner readyCallback = new PlaybackTaskRunner(this, 1);
        host.readyCallback = null;
        AttachStateListener attachListener = host.attachListener;
        if (attachListener != null) {
            host.removeOnAttachStateChangeListener(attachListener);
            host.attachListener = null;
        }
        if (host.preDrawListener != null) {
            ViewTreeObserver observer = host.getViewTreeObserver();
            if (observer.isAlive()) observer.removeOnPreDrawListener(host.preDrawListener);
            host.preDrawListener = null;
        }
        host.clearPending();
        host.readyCallback = readyCallback;
        // the first draw is armed right away when the view is already attached to a window
        if (host.getWindowToken() != null) host.armFirstDraw();
        else host.addOnAttachStateChangeListener(host.attachListener = new AttachStateListener(1, host));
        traceLog.debug("playback-shell", "first-draw-barrier-armed", "beforeSetContentView=true");
        setContentView(playbackHost);
        // Paired with the detachPlaybackHost composition call in onDestroy.
        ReceiverEnvironment.invokeComposition("attachPlaybackHost", new Class[]{ViewGroup.class}, playbackHost);
        // Both runners go through mainHandler, so onDestroy's removeCallbacksAndMessages cancels
        // them if they have not run yet.
        mainHandler.postDelayed(startupWatchdog, 500);
        mainHandler.postDelayed(new PlaybackTaskRunner(this, 2), 9000);
    }

    @Override public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this launch rather than the
        // first one.
        setIntent(intent);
        String requestId = intent == null ? null : intent.getStringExtra("projection_request_id");
        String launchReason = intent == null ? null : intent.getStringExtra("playback_launch_reason");
        traceLog.debug("playback-shell", "new-intent", "requestId=" + (requestId == null ? "" : requestId) + " reason=" + (launchReason != null ? launchReason : ""));
        // Restarts the start window for the new launch; runners posted by earlier launches stay
        // queued alongside the new one.
        startDeadlineMs = System.currentTimeMillis() + 9000;
        handleLaunchIntent(intent);
        deliverLaunchReason("new-intent");
        mainHandler.postDelayed(new PlaybackTaskRunner(this, 2), 9000);
    }

    /**
     * The startup cover now belongs to this session: once the host draws a frame of it the cover
     * is hidden (app.cast.timer.DispatchTask kind 20). A newer arming makes older draws stale.
     */
    public void armStartupCover(long generation, String sessionId) {
        AttachableView host = playbackHost;
        LoadingOverlayView loading = host.loadingView;
        loading.generation = generation;
        loading.sessionId = sessionId;
        // Each arming bumps the host's token; with a first arming at 1 and a second at 2, the
        // first listener sees drawToken 2 and returns without posting.
        final long token = ++host.drawToken;
        ViewTreeObserver observer = host.getViewTreeObserver();
        // Only one draw listener stays on the host; the old one is removed while the observer is
        // alive.
        if (host.drawListener != null && observer.isAlive()) observer.removeOnDrawListener(host.drawListener);
        final DrawTask drawn = new DrawTask(token, host, generation, sessionId);
        host.drawListener = new ViewTreeObserver.OnDrawListener() {
            // onDraw fires for every frame, so this flag limits each listener to one posted
            // DispatchTask.
            boolean posted;

            @Override
            public void onDraw() {
                if (posted || token != drawn.view.drawToken) return;
                posted = true;
                // Posted to run after the draw pass, since an OnDrawListener must not change the
                // view tree.
                drawn.view.post(new app.cast.timer.DispatchTask(20, drawn));
            }
        };
        // With a dead observer no listener is added and this path never hides the cover.
        if (observer.isAlive()) observer.addOnDrawListener(host.drawListener);
    }

    @Override public final void onResume() {
        super.onResume();
        resumed = true;
        // A weak reference, so the static slot does not keep the activity alive; onPause clears it
        // only while it still points here.
        WebHostSupport.currentHost = new WeakReference<>(this);
        WebHostSupport.notifyHost("attachHost", this);
        Window window = getWindow();
        if (window != null) { window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
        // playbackSession is null until attachRuntime or showLegalDialog sets it; until then
        // attachRuntime sends the foreground signal itself.
        if (playbackSession != null) {
            playbackSession.onAppForeground("playback-shell");
            attachController.resume();
        }
    }

    @Override public final void onPause() {
        // If another host has registered since, its shared state is left untouched.
        if (WebHostSupport.currentHost.get() == this) {
            WebHostSupport.currentHost.clear();
            ComponentHolder holder = WebHostSupport.host;
            if (holder != null) holder.detachView();
            WebHostSupport.host = null;
            WebHostSupport.pendingCalls.clear();
        }
        traceLog.debug("playback-shell", "pause-start", "finishing=" + isFinishing() + " monotonicMs=" + (System.nanoTime() / 1000000L));
        resumed = false;
        if (playbackSession != null) {
            // Not finishing means going to background; for example a finish after a back press has
            // backPressed set, giving action 2, so stopForShellClosing, already called by
            // onBackPressed, is not called again.
            boolean reclaim = isFinishing();
            // 1: moving to background, 2: closing after an explicit exit, 3: closing on its own
            int action;
            if (!reclaim) action = 1;
            else if (!exitRequested && !backPressed && !warmReturn) action = 3;
            else action = 2;
            if (action == 1) {
                playbackSession.onAppBackground("playback-shell");
            } else {
                if (action == 3) playbackSession.stopForShellClosing("activity-finishing");
                ControllerRouter controller = attachController;
                boolean warm = warmReturn;
                ReceiverRuntime runtime = (ReceiverRuntime) controller.runtime;
                // The closed flag makes the detach below run once per attach cycle; attachRuntime
                // resets it only when the runtime or host changes.
                if (runtime != null && !controller.closed) {
                    controller.closed = true;
                    detach: {
                        if (controller.attached) {
                            Object token = controller.token;
                            // hostMutationLock is held for the whole ownership check, surface
                            // release and detach, and the runtime's monitor only for reading
                            // hostOwners.
                            synchronized (runtime.hostMutationLock) {
                                synchronized (runtime) {
                                    // A token the runtime no longer owns means another host took
                                    // over; release and detach are skipped, but attached is still
                                    // cleared.
                                    if (!runtime.hostOwners.hasPayload(token)) {
                                        runtime.diagnosticsLog.debug("playback-shell", "stale-close-ignored", "");
                                        break detach;
                                    }
                                }
                                runtime.releaseHostSurface();
                                // warmReturn, set by requestInactiveReturn, picks the warm detach.
                                if (warm) runtime.detachPlaybackHostWarm(token, "finishing-pause");
                                else runtime.detachPlaybackHost(token);
                            }
                        } else {
                            // With no attachment there is no token to detach, but the surface is
                            // still released.
                            runtime.releaseHostSurface();
                        }
                    }
                    controller.attached = false;
                }
            }
        }
        super.onPause();
    }

    @Override public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            Window window = getWindow();
            if (window != null) { window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
        }
    }

    @Override public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        boolean hasTarget;
        // runtimeShell is read under the session's monitor; hasImageResources is then called
        // outside it.
        if (playbackSession != null) {
            CastReceiver receiver;
            synchronized (playbackSession) {
                receiver = playbackSession.runtimeShell;
            }
            hasTarget = receiver != null && receiver.hasImageResources();
        } else {
            hasTarget = false;
        }
        // 1: ignore, 2: trim reclaimable resources
        int action = !hasTarget || level < 5 ? 1 : 2;
        if (action == 1) {
            ReceiverConstants.appendAndLog(new StringBuilder("level=").append(level).append(" action=IGNORE resumed=").append(resumed).append(" reason="), hasTarget ? "below-trim-threshold" : "no-reclaimable-resources", traceLog, "playback-shell", "trim-memory");
            return;
        }
        boolean trimmed = playbackSession != null && playbackSession.trimMemory(level);
        // If the session reports nothing trimmed, the logged action falls back to IGNORE with
        // reason no-reclaimable-resources.
        int result = trimmed ? action : 1;
        ReceiverConstants.appendAndLog(new StringBuilder("level=").append(level).append(" action=").append(result != 1 ? result != 2 ? "null" : "TRIM_RECLAIMABLE_RESOURCES" : "IGNORE").append(" resumed=").append(resumed).append(" reason="), trimmed ? "reclaimable-resources-trimmed" : "no-reclaimable-resources", traceLog, "playback-shell", "trim-memory");
    }

    @Override public final void onDestroy() {
        long startMs = System.nanoTime() / 1000000L;
        // Set first so any code checking destroyed during or after teardown does nothing.
        destroyed = true;
        WebHostSupport.notifyHost("detachHost", this);
        if (legalPrompt != null) legalPrompt.cancel();
        mainHandler.removeCallbacks(startupWatchdog);
        // Clears every posted runner on the main handler, including a pending close check and the
        // 9000 ms runners.
        mainHandler.removeCallbacksAndMessages(null);
        // Same listener teardown as in onCreate, so the host keeps no callback into this activity.
        if (playbackHost != null) {
            ReceiverEnvironment.invokeComposition("detachPlaybackHost", new Class[0]);
            AttachableView host = playbackHost;
            host.readyCallback = null;
            AttachStateListener attachListener = host.attachListener;
            if (attachListener != null) {
                host.removeOnAttachStateChangeListener(attachListener);
                host.attachListener = null;
            }
            if (host.preDrawListener != null) {
                ViewTreeObserver observer = host.getViewTreeObserver();
                if (observer.isAlive()) observer.removeOnPreDrawListener(host.preDrawListener);
                host.preDrawListener = null;
            }
            host.clearPending();
        }
        // A consent dialog still up at destroy withdraws projection admission, as a rejection
        // does.
        if (legalVisible && playbackSession != null) { playbackSession.setProjectionAdmission(false); legalVisible = false; }
        if (legalDialog != null) { legalDialog.dismiss(); legalDialog = null; }
        ControllerRouter controller = attachController;
        // Unlike onPause, this detach has no ownership check or surface release; if onPause
        // already detached, attached is false and nothing is called twice, and attached ends false
        // on every branch.
        if (warmReturn) {
            if (controller.attached && controller.runtime != null) {
                ((CastLog) controller.log).debug("playback-shell", "detach-warm-idle", "reason=" + "foreground-return-home");
                ((ReceiverRuntime) controller.runtime).detachPlaybackHostWarm(controller.token, "foreground-return-home");
                controller.attached = false;
            } else {
                controller.attached = false;
            }
        } else if (controller.attached && controller.runtime != null) {
            ((CastLog) controller.log).debug("playback-shell", "detach", "");
            ((ReceiverRuntime) controller.runtime).detachPlaybackHost(controller.token);
            controller.attached = false;
        } else {
            controller.attached = false;
        }
        if (playbackSession != null) {
            // Unregisters the listeners that attachRuntime added or released under the same tag.
            playbackSession.removeListener(runtimeListener);
            playbackSession.removePlaybackListener("playback-shell", runtimeHost);
        }
        runtimeListener = null;
        runtimeHost = null;
        super.onDestroy();
        // detachElapsedMs counts from the start of onDestroy, so it covers the whole teardown.
        traceLog.debug("playback-shell", "destroy-complete", "warmReturn=" + warmReturn + " monotonicMs=" + (System.nanoTime() / 1000000L) + " detachElapsedMs=" + (System.nanoTime() / 1000000L - startMs));
    }

    @Override public final void onBackPressed() {
        // While the consent dialog is up, back counts as rejecting it.
        if (legalVisible) { rejectLegal(); return; }
        // backPressed with warmReturn cleared makes onPause take action 2 and onDestroy do a full,
        // not warm, detach.
        launchedInBackground = false;
        backPressed = true;
        exitRequested = false;
        warmReturn = false;
        if (playbackSession != null) {
            playbackSession.stopForShellClosing("playback-back-to-home");
            ReceiverRuntime runtime = playbackSession;
            CastReceiver receiver;
            synchronized (runtime) {
                receiver = runtime.runtimeShell;
            }
            if (receiver != null) {
                // A RuntimeException from the player is swallowed so the navigation home below
                // still happens.
                try {
                    receiver.logger.debug("core", "playback-explicit-exit-release", "reason=" + "playback-back-to-home");
                    receiver.playerSession.stop(false, null, -1L, -1L);
                    receiver.playerSession.setSurface(null, 0, 0, "playback-back-to-home", false);
                } catch (RuntimeException ignored) {
                }
            }
            synchronized (runtime) {
                // the session is only reset when no other receiver took over meanwhile
                if (runtime.runtimeShell == receiver) {
                    SessionState previous = runtime.shellState;
                    // Keeps device, position, player state, connection, visibility, last-seen
                    // time, slots and duration from the previous state and resets the remaining
                    // fields, tagging the reason playback-back-to-home.
                    runtime.shellState = new SessionState(previous.deviceId, previous.positionMs, previous.playerState, previous.connected, previous.shellVisible, false, false, 0, 0, previous.lastSeenMs, 0L, 0L, previous.slots, previous.durationMs, "playback-back-to-home");
                    runtime.notifyState("explicit-exit-release");
                }
            }
            playbackSession.refreshPublisher("manual");
        }
        Intent intent = new Intent(this, MainActivity.class);
        // These flags bring an existing MainActivity to the front instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // If MainActivity cannot be started, the default back handling runs instead and the
        // explicit finish below is skipped.
        try { startActivity(intent); } catch (RuntimeException error) { super.onBackPressed(); return; }
        finish();
    }

    public final void requestInactiveReturn() {
        ReceiverState state = currentSnapshot();
        // A session whose generation is no longer alive delays the close; at time T it sets
        // closeAtMs to T+250, and scheduleCloseCheck then posts the check after max(250, 250)=250
        // ms.
        if (playbackSession != null && !playbackSession.isAliveGeneration(state.generation)) {
            closeAtMs = System.currentTimeMillis() + 250;
            closeGeneration = state.generation;
            scheduleCloseCheck();
        } else {
            traceLog.debug("playback-shell", "inactive-return-requested", "sessionId=" + state.sessionId + " generation=" + state.generation + " phase=" + RuntimeEnums.getPipelineStateName(state.phase) + " monotonicMs=" + (System.nanoTime() / 1000000L));
            // A background launch closes as an explicit exit; otherwise warmReturn makes onPause
            // and onDestroy detach warm.
            if (launchedInBackground) { exitRequested = true; finish(); }
            else { warmReturn = true; finish(); }
        }
    }

    public final void handleLaunchIntent(Intent intent) {
        String reason = intent == null ? null : intent.getStringExtra("playback_launch_reason");
        // Only "background-service" sets the flag and only reasons starting with "main-" clear it;
        // null or any other reason keeps the value from the earlier launch.
        if ("background-service".equals(reason)) launchedInBackground = true;
        else if (reason != null && reason.startsWith("main-")) launchedInBackground = false;
        // Every launch clears the exit flags, so an earlier exit path cannot steer this session's
        // pause.
        exitRequested = false;
        warmReturn = false;
        backPressed = false;
        traceLog.debug("playback-shell", "launch-source", "reason=" + (reason == null ? "" : reason) + " background=" + launchedInBackground);
    }

    public final void deliverLaunchReason(String reason) {
        // until the source is ready the reason is kept for later
        if (!pendingSource.enabled) {
            pendingSource.name = reason;
            reason = null;
        }
        // A reason is attached only once the source is enabled; while it is not, each call
        // overwrites the stored name, so only the latest reason is kept.
        if (reason != null) attachRuntime(reason);
    }

    public final void showLegalDialog() {
        // No dialog work once the activity is destroyed or finishing.
        if (!destroyed && !isFinishing()) {
            legalVisible = true;
            // The session is taken before the checks below so admission changes and onDestroy's
            // rollback have a target.
            playbackSession = ReceiverRuntime.INSTANCE;
            if (legalDialog != null) {
                Dialog shownDialog = (Dialog) legalDialog.store;
                // An already showing dialog is not opened again; legalVisible stays true.
                if (shownDialog != null && shownDialog.isShowing()) return;
            }
            // Consent granted since the last check skips the dialog and goes straight to attaching
            // and admitting projection.
            if (LegalManager.isAvailable() && consentManager.currentLegalState().isAllowed()) {
                legalVisible = false;
                deliverLaunchReason("legal-consent-restored");
                playbackSession.setProjectionAdmission(true);
                return;
            }
            // Only the newest prompt task stays active.
            if (legalPrompt != null) legalPrompt.cancel();
            UpdateRequest legalState = consentManager.loadLegalState(LegalUrls.defaultLocale());
            legalPrompt = new UpdateCheckTask(legalState);
            legalDialog = new LegalCache(this, Theme.getInstance());
            // A blocking dialog is one whose state is loaded asynchronously with no cache yet; it
            // is shown with its third argument false, and a one-time ready callback is registered.
            boolean blocking = legalState.async && legalState.cache == null;
            LegalCache dialog = legalDialog;
            String locale = legalState.session.id;
            UpdateRequest cache = legalState;
            LegalAcceptanceStore manager = consentManager;
            Callback listener = LegalManager.getCache(this);
            CastReceiverSupport s = new CastReceiverSupport(this);
            dialog.showConsentDialog(3, locale, !blocking, new CommandRouter(s, legalPrompt, cache, manager, listener));
            // The stored result guards repeat registrations; if runIfReady returns false, a later
            // call tries again.
            if (blocking && !legalCallbackRegistered) legalCallbackRegistered = LegalManager.runIfReady(legalState.locale, new PlayerTaskRunnable(24, this, legalPrompt, legalState));
            traceLog.debug("playback-shell", "legal-dialog-visible", "mode=projection");
        }
    }

    public final void rejectLegal() {
        if (legalPrompt != null) legalPrompt.cancel();
        legalVisible = false;
        // Makes onPause treat the coming finish as an explicit exit, action 2.
        exitRequested = true;
        if (legalDialog != null) legalDialog.dismiss();
        if (playbackSession != null) playbackSession.setProjectionAdmission(false);
        traceLog.debug("playback-shell", "legal-rejected", "mode=projection");
        finish();
    }

    public final void attachRuntime(String reason) {
        // consent state 1 or 2 closes the screen, 4 still needs the user's consent
        int legalState = consentManager.currentLegalState().state;
        if (legalState == 2 || legalState == 1) { finish(); return; }
        if (legalState == 4) { showLegalDialog(); return; }
        legalVisible = false;
        playbackSession = ReceiverRuntime.INSTANCE;
        ReceiverState snapshot = currentSnapshot();
        AttachableView host = playbackHost;
        MediaSource2 source = snapshot.media;
        // The host only rebinds and refreshes its overlay when it accepts this generation and
        // session; the runtime start below happens either way.
        if (host.acceptsSession(snapshot.generation, snapshot.sessionId)) {
            host.bindSession(snapshot.generation, snapshot.sessionId);
            armStartupCover(snapshot.generation, snapshot.sessionId);
            host.mediaSource = source;
            String messageKey = host.uiState.detail;
            LoadingOverlayView loading = host.loadingView;
            // A new source drops the previous source's fallback text; only a visible overlay
            // redraws its text right away.
            if (loading.currentSource != source) loading.fallbackText = null;
            loading.currentSource = source;
            loading.statusKey = messageKey;
            if (loading.getVisibility() == View.VISIBLE) loading.updateLoadingText(loading.statusKey);
        }
        try {
            // Both listeners are created once per activity and reused by later attaches.
            if (runtimeListener == null) runtimeListener = new PlaybackEventListener(this);
            if (runtimeHost == null) runtimeHost = new BackgroundSession(this, "playback-runtime-host");
            playbackSession.releasePlaybackListener("playback-shell", runtimeHost);
            playbackSession.start(this, ReceiverUiUtils.createReceiverConfig(this, consentManager));
            playbackSession.addListener(runtimeListener);
            ReceiverRuntime runtime = playbackSession;
            AttachableView attachHost = playbackHost;
            // A new runtime or host resets attached and closed; the same pair keeps them, so a
            // repeated attach does not reopen a controller that onPause closed.
            if (attachController.runtime != runtime || attachController.host != attachHost) {
                attachController.attached = false;
                attachController.closed = false;
            }
            attachController.runtime = runtime;
            attachController.host = attachHost;
            traceLog.debug("playback-shell", "runtime-attach-start", "reason=" + (reason == null ? "" : reason));
            attachController.attach();
            // onResume skipped the foreground signal while playbackSession was null, so an attach
            // on a resumed activity sends it here.
            if (resumed && !destroyed && !isFinishing()) { playbackSession.onAppForeground("playback-shell"); attachController.resume(); }
            playbackSession.refreshPublisher("manual");
            traceLog.debug("playback-shell", "runtime-attached", "reason=" + (reason == null ? "" : reason));
        } catch (Throwable error) {
            AttachableView failedHost = playbackHost;
            failedHost.clearPending();
            LoadingOverlayView loading = failedHost.loadingView;
            loading.removeCallbacks(loading.retryRunnable);
            loading.overrideText = null;
            loading.fallbackText = null;
            loading.setVisibility(View.GONE);
            OverlayBanner banner = failedHost.errorBanner;
            TextView message = banner.label;
            String fallback = "\u6295\u5c4f\u542f\u52a8\u5931\u8d25";
            String localized;
            if ("receiver.loading".equals("\u6295\u5c4f\u542f\u52a8\u5931\u8d25")) {
                localized = "\u6b63\u5728\u52a0\u8f7d...";
            } else if ("receiver.error.playback".equals("\u6295\u5c4f\u542f\u52a8\u5931\u8d25")) {
                localized = "\u64ad\u653e\u5931\u8d25\uff0c\u8bf7\u6362\u4e00\u4e2a\u89c6\u9891\u518d\u8bd5";
            } else {
                localized = "";
            }
            message.setText(localized.length() != 0 ? localized : fallback);
            banner.setVisibility(View.VISIBLE);
            traceLog.warn("playback-shell", "runtime-start-failed", "reason=" + (reason == null ? "" : reason) + " error=" + error.getClass().getSimpleName());
            if (playbackSession != null) finish();
        }
    }

    public final void scheduleCloseCheck() {
        // Nothing to do without a pending close or while a check is already posted.
        if (closeAtMs <= 0 || closeScheduled) return;
        closeScheduled = true;
        // The delay is at least 250 ms; closeAtMs 2000 ms ahead gives 2000, one already past gives
        // 250.
        long delay = Math.max(250L, closeAtMs - System.currentTimeMillis());
        mainHandler.postDelayed(new PlaybackTaskRunner(this, 3), delay);
    }

    public static ReceiverState currentSnapshot() {
        try {
            PlaybackEvent state = ReceiverRuntime.INSTANCE.currentState();
            // Callers always get a state: a null event, a null state or any Throwable yields
            // ReceiverState.EMPTY.
            return state == null || state.state == null ? ReceiverState.EMPTY : state.state;
        } catch (Throwable error) { return ReceiverState.EMPTY; }
    }

    public static void applyPlaybackState(PlaybackActivity activity, PlaybackEvent event) {
        // Events arriving after destroy or while finishing change nothing.
        if (event == null) return;
        if (!activity.destroyed && !activity.isFinishing()) {
            if (event.status.state == 6) { activity.finish(); return; }
            ReceiverState state = event.state;
            PlaybackError error = event.error;
            // A retryable error in one of these phases or player states, outside phase 13, leaves
            // the screen through requestInactiveReturn.
            if (error.retryable && state != null && state.phase != 13 && (state.playerState == 8 || state.playerState == 11 || state.phase == 14 || state.phase == 1)) {
                activity.traceLog.warn("playback-shell", "dirty-stopped-content-close", "phase=" + RuntimeEnums.getPipelineStateName(state.phase) + " playerState=" + CastHelpers.playbackStateLabel(state.playerState) + " uiMode=" + RuntimeEnums.getSurfaceModeName(error.code));
                activity.requestInactiveReturn();
            } else if (error.retryable) {
                // Content is now active and any pending close is cancelled; the host rebinds using
                // the error's message as the session id.
                activity.contentActive = true;
                activity.closeAtMs = 0;
                activity.closeGeneration = 0;
                AttachableView host = activity.playbackHost;
                MediaSource2 source = state.media;
                String sessionId = error.message;
                long generation = state.generation;
                if (host.acceptsSession(generation, sessionId)) {
                    host.bindSession(generation, sessionId);
                    activity.armStartupCover(generation, sessionId);
                    host.uiState = error;
                    host.mediaSource = source;
                    String messageKey = error.detail;
                    LoadingOverlayView loading = host.loadingView;
                    if (loading.currentSource != source) loading.fallbackText = null;
                    loading.currentSource = source;
                    loading.statusKey = messageKey;
                    if (loading.getVisibility() == View.VISIBLE) loading.updateLoadingText(loading.statusKey);
                    MediaType kind = error.category;
                    // IMAGE and AUDIO map to their own kinds, VIDEO, HLS and RTSP to VIDEO, and
                    // every other type to EMPTY.
                    host.contentView.contentKind = kind == MediaType.IMAGE ? ContentKind.IMAGE
                            : kind == MediaType.AUDIO ? ContentKind.AUDIO
                            : kind != MediaType.VIDEO && kind != MediaType.HLS && kind != MediaType.RTSP ? ContentKind.EMPTY
                            : ContentKind.VIDEO;
                    host.contentView.requestLayout();
                    host.contentView.invalidate();
                    host.refreshLayers();
                    host.errorBanner.setVisibility(View.GONE);
                    host.contentView.requestFocus();
                }
                ControllerRouter controller = activity.attachController;
                // A controller detached earlier, for example by onPause, is attached again and
                // resumed only if the activity is resumed.
                if (!controller.attached) {
                    controller.attach();
                    if (activity.resumed) controller.resume();
                }
                activity.scheduleCloseCheck();
            } else if (activity.contentActive) {
                if (state != null) {
                    // Only the listed classes keep the screen open; any other class, or a null
                    // state, falls through to requestInactiveReturn.
                    switch (AirPlayStatusCodes.classify(state.phase)) {
                        case 1: case 2: case 3: case 4: case 5: case 6: case 7:
                        case 8: case 9: case 10: case 11: case 12: case 15: case 16: {
                            // A blocking error stays on the player screen: the startup cover gives
                            // way to the player's error message.
                            if (state.phase == 17) {
                                activity.playbackHost.loadingView.suppressed = true;
                                activity.playbackHost.loadingView.setVisibility(View.GONE);
                            }
                            // While paused, an event that did not request a launch cancels any
                            // pending close and keeps the screen.
                            if (!activity.resumed && !event.launchRequested) { activity.closeAtMs = 0; activity.closeGeneration = 0; return; }
                            long previous = activity.closeAtMs;
                            // Here the error is not retryable, so the candidate is now; phase 13
                            // keeps an earlier close time or adds the grace deadline, clamped at
                            // zero: at T with grace 3000 and none pending, closeAtMs becomes
                            // T+3000.
                            long candidate = error.retryable ? 0L : System.currentTimeMillis();
                            if (error.retryable) candidate = 0L;
                            else if (state.phase == 13) candidate = previous > 0 ? previous : candidate + Math.max(0L, state.graceDeadline);
                            activity.closeAtMs = candidate;
                            if (candidate <= 0) { activity.closeGeneration = 0; return; }
                            long generation = state.generation;
                            if (candidate != previous) activity.closeGeneration = generation;
                            // Only phase 13 of the recorded generation keeps the close: at or past
                            // closeAtMs it returns now, before it a check is scheduled; in the
                            // example above the check runs after 3000 ms, and any other phase
                            // clears the pending close.
                            if (activity.closeGeneration > 0 && generation == activity.closeGeneration && state.phase == 13) {
                                if (System.currentTimeMillis() >= activity.closeAtMs) activity.requestInactiveReturn();
                                else activity.scheduleCloseCheck();
                            } else {
                                activity.closeAtMs = 0;
                                activity.closeGeneration = 0;
                            }
                            return;
                        }
                        default:
                            break;
                    }
                }
                // Active content in an unlisted phase class, or with no state, leaves the screen.
                activity.requestInactiveReturn();
            } else if (System.currentTimeMillis() > activity.startDeadlineMs) {
                activity.finish();
            }
        }
    }
}
