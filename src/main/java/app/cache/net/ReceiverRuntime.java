/*
 * Holds the one process-wide receiver runtime. It owns the CastReceiver shell, its playback
 * session, the DLNA service handle and the sync sink, and guards them with its own monitor; host
 * attach, detach and release also take hostMutationLock first. start() raises startGeneration when
 * it builds a new receiver and hands a start task to the lifecycle executor, while release()
 * raises it again and tears everything down, so isCurrent rejects work still carrying an older
 * generation. Each state change runs through notifyState and publishSnapshot, which feed the
 * projection status publisher, rebuild the availability state in stateStore and dispatch it to
 * listeners on the main handler. Foreground tracking, delayed completion and background commits
 * each keep a counter and a cancellable Handler callback, so superseded work is dropped.
 */
package app.cache.net;

import app.runtime.LiveAudioCommands;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.capability.MediaSource2;
import app.capability.MediaType;
import app.capability.PlaybackSession;
import app.capability.ServiceModule;
import app.cast.ReceiverReadiness;
import app.cast.ReceiverSettings;
import app.cast.CastLiveSession;
import app.cast.CastLog;
import app.cast.CastReceiver;
import app.cast.CodeSource;
import app.cast.IdSequence;
import app.cast.OperationKey;
import app.cast.RequestRecord;
import app.cast.ReceiverEndpoint;
import app.cast.OperationResult;
import app.cast.ProjectionSession;
import app.cast.RequestState;
import cast.extension.PublisherConfig;
import app.cast.StatusSnapshot;
import app.cast.StatusProvider;
import cast.extension.AudioWatchdog;
import cast.extension.PlayerHandle;
import cast.extension.DlnaHttpServer;
import cast.extension.LocalInterface;
import cast.extension.CastHandler;
import cast.extension.CastHelpers;
import cast.extension.SessionGateway;
import cast.extension.SsdpPublisher;
import cast.sort.OrderingComparator;
import session.SessionCleanupTask;
import common.CompletionPlan;
import app.playback.RuntimeEnums;
import common.ForegroundSources;
import app.playback.PlaybackAdapter;
import common.ShellClock;
import app.update.BitMatrix;
import app.view.AttachableView;
import app.update.PublishMode;
import app.update.MediaItemCard;
import app.update.DispatchRunnable;
import fenribex.FenriBexEngine;
import fenribex.SyncEngine;
import fenribex.SyncSink;
import session.BackgroundSession;
import app.discovery.ServiceDiscoveryState;
import cast.extension.SpeedContinuityController;
import presets.PlayerDefaults;
import app.queue.TaskQueue;
import app.task.PlayerTaskRunnable;
import app.player.ui.PlaybackControlHolder;
import transport.MediaTransport;
import app.task2.DispatchTask;
import app.task.RuntimeStateHolder;
import app.task.BufferNode;

import app.log.LogText;
import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;
import com.pelvilia.receiver.player.exolegacy.CastReceiverSupport;
import com.pelvilia.receiver.player.exolegacy.PublishDescriptor;
import com.pelvilia.receiver.player.iosusb.EncryptedPayload;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 接收端运行时唯一持有者。
 */
public final class ReceiverRuntime implements MirrorProvider, StatusProvider, SessionGateway {

    /**
     * 进程内唯一 runtime 实例。
     */
    public static final ReceiverRuntime INSTANCE = new ReceiverRuntime();
    /**
     * Cleared to 0 by cancelStatusSync, which also removes statusSyncTask from the main handler.
     */
    public long statusSyncDueMs;
    public Context appContext;
    /**
     * Generation of the session for which a delayed completion exit is armed. It is 0 when none is
     * armed, as planCompletion's no-exit path and cancelCompletion leave it.
     */
    public long completionGeneration;
    /**
     * Raised by every planCompletion and cancelCompletion call and by an armed handleCompletion,
     * so the serial carried by a CompletionPlan is matched against the latest decision.
     */
    public long completionSerial;
    /**
     * The live receiver shell. It is null before the first enabled start and after release, and
     * isCurrent pairs it with startGeneration to decide whether a callback still belongs to the
     * running receiver.
     */
    public volatile CastReceiver runtimeShell;
    /**
     * The delayed commit posted by scheduleBackgroundCommit. It is kept so that a later schedule
     * or cancelBackgroundCommit can remove it from the main handler.
     */
    public OwnerCallTask pendingBackgroundCommit;
    public DlnaSession receiverBinding;
    public BitMatrix deviceBinding;
    public PlayerHandle dlnaService;
    public PlaybackSession playbackSession;
    /**
     * Set by enableFenriBex and not cleared by release, so a later start() builds a FenriBexEngine
     * for each new playback session.
     */
    public boolean fenriBexEnabled;
    public boolean running;
    /**
     * Raised by one each time start() builds a new receiver and each time release() runs. It is 0
     * only before any start or release, and isCurrent never accepts generation 0.
     */
    public long startGeneration;
    public long lastStartMs;
    /**
     * startTaskVersion, startInFlight and startTaskPending together let exactly one start task be
     * submitted for a generation. start() sets in-flight with the version, submitStart sets
     * pending, and rejection or release clears all three.
     */
    public long startTaskVersion;
    public boolean startInFlight;
    public boolean startTaskPending;
    /**
     * Raised by each start() call. reconcileHost reads it before and after pushing config to the
     * receiver and pushes again when it moved in between.
     */
    public long configVersion;
    public volatile boolean appForeground;
    public volatile boolean playerUiReady;
    public boolean backgroundServiceActive;
    /**
     * True from the moment start() begins a start until clearStartingIfSettled sees a settled
     * health snapshot, or until a rejected submission or release clears it.
     */
    public volatile boolean starting;
    /**
     * Latest health snapshot of the DLNA service. Null means no health is known, and an error
     * snapshot is stored when a start submission is rejected or the runtime is released.
     */
    public volatile StatusSnapshot serviceHealth;
    /**
     * pendingState and dispatchPending coalesce listener dispatch: publishSnapshot overwrites
     * pendingState with each new state but posts a dispatch only when none is outstanding, so
     * listeners receive the newest state once.
     */
    public PlaybackEvent pendingState;
    public boolean dispatchPending;
    /**
     * Read by projectionFor: its payload holds the media URI and its player holds the
     * ReceiverEndpoint request bound to that media.
     */
    public RtspEventHandler mediaEvent;
    public long republishRequests;
    public long networkEpoch;
    public volatile CastReceiverSupport foregroundTracker;
    public final CastHandler moduleRegistry;
    public volatile ServiceModule browser;
    public final Handler mainHandler;
    public final CastLog diagnosticsLog;
    public volatile SessionConfig config;
    public SyncSink syncSink;
    public volatile MediaTransport mediaTransport;
    public final ForegroundSources foregroundSources;
    public SessionState shellState;
    public volatile boolean available;
    public IdSequence playerStatus;
    public final RuntimeStateHolder stateListeners;
    public final HookRegistry hooks;
    public final RuntimeStateHolder hostOwners;
    /**
     * Serializes attachPlaybackHost, detachPlaybackHost, detachPlaybackHostWarm and release. It is
     * taken before the runtime monitor, never inside it, which keeps the lock order fixed.
     */
    public final Object hostMutationLock;
    /**
     * Keyed queue for side effects such as publisher refreshes and background pauses. Its
     * snapshot() is also fed into every state input built by buildStateInput.
     */
    public final SideEffectQueue taskRunner;
    public final RuntimeSessionBridge recoveryTaskB;
    public final ProjectionSession projectionController;
    public final NetworkMonitor networkMonitor;
    public final NetworkWaitState networkWait;
    /**
     * Source of the current ReceiverState, whose generation, phase, overlay and media drive
     * completion, projection matching and dirty-state repair.
     */
    public final PlaybackFactTracker receiverStateStore;
    public final SessionController statusPublisher;
    public final RuntimeStateHolder mirrorSlots;
    public final RuntimeSessionBridge recoveryTaskA;
    public final CastStateMapper factory;
    public final CastStateMapper defaultEngine;
    public final LiveAudioCommands busyHandler;
    public final ShellClock shellClock;
    public final CastSessionController stateStore;
    public final PlaybackTrace eventReporter;
    /**
     * Plans service recovery for reconcileHomeVisible and also holds the fingerprint, window start
     * and repeat count that repairDirtyState uses to escalate repeated repairs.
     */
    public final RecoveryPlanner recoveryPlanner;
    /**
     * statusSyncTask and completionTask are built once so that removeCallbacks on the main handler
     * finds the same instance that was posted.
     */
    public final EligibilityTask statusSyncTask;
    public final EligibilityTask completionTask;
    public final RuntimeSessionBridge receiverEventCallback;
    public final RuntimeSessionBridge receiverStateCallback;
    public final RuntimeSessionBridge projectionListener;
    /**
     * Runs start and reconfigure tasks keyed as "receiver-start:<generation>" and
     * "receiver-reconfigure:<generation>". A submit result of 1 means accepted, 2 means the queue
     * is full, and any other value means the executor is stopped.
     */
    public final LifecycleExecutor lifecycleExecutor;
    public final CastStateMapper startBinder;
    public final CastStateMapper configBinder;

    /**
     * Builds the fixed collaborators and wires the callbacks. The main Handler stays null when no
     * main Looper can be obtained, and every method that posts work then takes a synchronous or
     * queue fallback instead.
     */
    public ReceiverRuntime() {
        LifecycleExecutor executor = new LifecycleExecutor(0);
        moduleRegistry = new CastHandler(15);
        browser = ServiceModule.DEFAULTS;
        Handler handler = null;
        // Any failure obtaining the main Looper is swallowed, leaving mainHandler null instead of
        // failing construction of the static INSTANCE.
        try {
            Looper mainLooper = Looper.getMainLooper();
            if (mainLooper != null) {
                handler = new Handler(mainLooper);
            }
        } catch (Throwable ignored) {
        }
        mainHandler = handler;
        diagnosticsLog = new CastLog(false);
        SessionConfig defaults = new SessionConfig();
        // Until start() supplies a config, autoStart is false, so isAvailable reports false even
        // if a shell somehow existed.
        defaults.autoStart = false;
        config = new SessionConfig(defaults);
        syncSink = SyncSink.NONE;
        mediaTransport = PlayerDefaults.DEFAULT;
        foregroundSources = new ForegroundSources();
        shellState = SessionState.EMPTY;
        available = true;
        playerStatus = IdSequence.create();
        stateListeners = new RuntimeStateHolder(7);
        hooks = new HookRegistry(0);
        hostOwners = new RuntimeStateHolder(6, false);
        hostMutationLock = new Object();
        taskRunner = new SideEffectQueue();
        recoveryTaskB = new RuntimeSessionBridge(this, 1);
        projectionController = new ProjectionSession();
        networkMonitor = new NetworkMonitor();
        networkWait = new NetworkWaitState();
        receiverStateStore = new PlaybackFactTracker();
        statusPublisher = new SessionController();
        mirrorSlots = new RuntimeStateHolder(5, new RuntimeSessionBridge(this, 2));
        recoveryTaskA = new RuntimeSessionBridge(this, 3);
        busyHandler = new LiveAudioCommands(recoveryTaskA);
        factory = CastStateMapper.INSTANCE;
        defaultEngine = factory;
        shellClock = new ShellClock(2);
        stateStore = new CastSessionController();
        eventReporter = new PlaybackTrace();
        recoveryPlanner = new RecoveryPlanner();
        statusSyncTask = new EligibilityTask(this, 3);
        completionTask = new EligibilityTask(this, 4);
        receiverEventCallback = new RuntimeSessionBridge(this, 4);
        receiverStateCallback = new RuntimeSessionBridge(this, 5);
        projectionListener = new RuntimeSessionBridge(this, 6);
        lifecycleExecutor = executor;
        startBinder = new CastStateMapper();
        configBinder = new CastStateMapper();
        // projectionListener is installed as the active projection session here. release() clears
        // it only around its own notification and then installs it again.
        projectionController.setActiveSession(projectionListener);
        statusPublisher.observer = recoveryTaskA;
        CastLiveSession slot = statusPublisher.transportRegistry;
        RuntimeSessionBridge slotCallback = new RuntimeSessionBridge(this, 0);
        // The transport registry's sessionListener is written under that registry's own lock,
        // matching how the slot is guarded elsewhere.
        synchronized (slot.lock) {
            slot.sessionListener = slotCallback;
        }
    }

    /**
     * Formats an error for diagnostics as "type=<simple class name> message=<message>". A null
     * message becomes empty, so an IOException with no message gives "type=IOException message=".
     */
    public static String describeError(Throwable error) {
        String message = error.getMessage();
        return new StringBuilder("type=").append(error.getClass().getSimpleName()).append(" message=")
                .append(message == null ? "" : message).toString();
    }

    /**
     * One-line summary of a health snapshot for logs. For example, healthy false, recovering
     * false, HTTP running on port 8080, publisher stopped, two locations and no error give
     * "healthy:false,recovering:false,http:true,port:8080,publisher:false,locations:2,error:".
     */
    public static String describeHealth(StatusSnapshot health) {
        if (health == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder("healthy:").append(health.healthy).append(",recovering:")
                .append(health.recovering).append(",http:").append(health.httpRunning).append(",port:")
                .append(health.httpPort).append(",publisher:").append(health.publisherRunning)
                .append(",locations:").append(health.advertisedLocations.size()).append(",error:");
        String error = health.lastError;
        return builder.append(error == null ? "" : error).toString();
    }

    /**
     * Escapes backslashes first and then double quotes, so backslashes added for quotes are not
     * doubled again. For example a"b\c becomes a\"b\\c, and null or empty input gives "".
     */
    public static String escape(String value) {
        if (value != null && value.length() != 0) {
            return value.replace("\\", "\\\\").replace("\"", "\\\"");
        }
        return "";
    }

    /**
     * Decides whether a poll result still refers to the projection described by ref. The result
     * must be retryable and all arguments non-null. Fields are reused across types: ref.endMs,
     * label, startMs and durationMs carry generation, request id, sequence and revision, matched
     * against request.appId, connectTimeoutMillis and readTimeoutMillis and the result key.
     */
    public static boolean matchesProjection(MediaSpan ref, ReceiverEndpoint request, ReceiverState session,
                                            OperationResult result) {
        boolean matches = false;
        if (request != null && session != null && result != null && result.retryable) {
            int code = result.code;
            // Only results whose code is not finished per ReceiverConstants, or whose code is
            // exactly 6 or 7, go on to identity matching.
            if (!ReceiverConstants.isFinished(code) || code == 6 || code == 7) {
                OperationKey key = result.key;
                if (key != null) {
                    long generation = ref.endMs;
                    // Generation, requestId, sequence and revision must agree across the
                    // reference, the live request and the result key. A generation of 0 or below
                    // never matches. ref.label must be non-null.
                    if (generation > 0L && generation == session.generation && generation == result.timestamp) {
                        String requestId = ref.label;
                        if (requestId.equals(request.appId) && requestId.equals(key.sessionId)) {
                            long requestSequence = request.connectTimeoutMillis;
                            long sequence = ref.startMs;
                            if (sequence == requestSequence && sequence == key.senderGeneration) {
                                long requestRevision = request.readTimeoutMillis;
                                long revision = ref.durationMs;
                                if (revision == requestRevision && revision == key.ttlMillis) {
                                    matches = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return matches;
    }

    /**
     * Returns a handle to the current playback session only when ref matches the live projection.
     * A request is passed only while the current record is not terminal, and the session's media
     * generation must be positive; otherwise the result is null.
     */
    public static SessionHandle findCurrentMedia(ReceiverRuntime runtime, MediaSpan ref) {
        SessionHandle handle;
        synchronized (runtime) {
            RequestRecord record = runtime.projectionController.getCurrentState();
            handle = null;
            if (matchesProjection(ref,
                    record != null && !record.isTerminal() ? runtime.projectionController.getCurrentRequest() : null,
                    runtime.receiverStateStore.getState(), runtime.receiverStateStore.snapshot.outcome)) {
                PlaybackSession session = runtime.playbackSession;
                if (session != null) {
                    long mediaGeneration = session.mediaGeneration;
                    if (mediaGeneration > 0L) {
                        handle = new SessionHandle(session, mediaGeneration);
                    }
                }
            }
        }
        return handle;
    }

    /**
     * Arms or cancels the delayed completion exit for a session. Only a session in phase 15 whose
     * overlay code is not 1, with a hold setting of priority 2, arms it; every other case goes
     * through cancelCompletion.
     */
    public static void handleCompletion(ReceiverRuntime runtime, ReceiverState session) {
        // The completion decision is the hold setting fixed when the session entered phase 15 (1
        // stay, 2 exit after its timeout).
        HoldSetting decision = runtime.receiverStateStore.getHoldSetting();
        if (session.phase == 15 && session.overlay.code != 1 && decision != null) {
            int action = decision.priority;
            if (action == 2) {
                // The serial bump marks this as the newest completion decision, and
                // completionGeneration records which session the exit belongs to.
                runtime.completionSerial += 1L;
                long generation = runtime.completionGeneration = session.generation;
                String sessionId = session.sessionId;
                String actionName = RuntimeEnums.getExitModeName(action);
                long delayMs = decision.timeoutMillis;
                String reason = decision.label;
                String detail = "sessionId=" + sessionId + " generation=" + generation + " action=" + actionName
                        + " delayMs=" + delayMs + " reason=" + reason;
                runtime.diagnosticsLog.debug("runtime-session", "completion-decision", detail);
                String report = ReceiverConstants.appendTwoAndGet(" reason=", reason,
                        new StringBuilder("action=").append(RuntimeEnums.getExitModeName(action)).append(" delayMs=")
                                .append(delayMs));
                MediaSource2 media = session.media;
                runtime.eventReporter.recordPlayEventForDevice("runtime.completion_decision", report, media);
                Handler handler = runtime.mainHandler;
                if (handler != null) {
                    EligibilityTask task = runtime.completionTask;
                    // Removing completionTask before posting it again keeps at most one delayed
                    // completion pending. Its delay is the hold setting's timeout.
                    handler.removeCallbacks(task);
                    handler.postDelayed(task, delayMs);
                }
                return;
            }
        }
        runtime.cancelCompletion();
    }

    /**
     * Maps a web page error code to a category. Null is treated as empty and the code is
     * uppercased with Locale.ROOT, so matching ignores case.
     */
    public static String mapWebPageError(String code) {
        String upper = (code == null ? "" : code).toUpperCase(Locale.ROOT);
        String category;
        switch (upper) {
            case "WEB_PAGE_HOST_DESTROYED":
                category = "hostDestroyed";
                break;
            case "WEB_PAGE_RENDERER_EXITED":
                category = "rendererExited";
                break;
            case "WEB_PAGE_LOAD_FAILED":
                category = "loadFailed";
                break;
            case "WEB_PAGE_ENGINE_UNAVAILABLE":
                category = "engineUnavailable";
                break;
            case "WEB_PAGE_URL_REJECTED":
                category = "urlRejected";
                break;
            default:
                // Substring checks run in order: HTTP, NETWORK or TIMEOUT give assetPullFailed,
                // then IMAGE_RENDER or APPLY give applyFailed, then DECODE, CODEC or FORMAT give
                // decodeFailed, otherwise playbackFailed. For example "NETWORK_DECODE" yields
                // assetPullFailed, because the network check comes first.
                category = !upper.contains("HTTP") && !upper.contains("NETWORK") && !upper.contains("TIMEOUT")
                        ? !upper.contains("IMAGE_RENDER") && !upper.contains("APPLY")
                        ? !upper.contains("DECODE") && !upper.contains("DECODER") && !upper.contains("CODEC")
                        && !upper.contains("FORMAT") ? "playbackFailed" : "decodeFailed" : "applyFailed"
                        : "assetPullFailed";
                break;
        }
        return category;
    }

    /**
     * Pushes the current config, device binding, session binding and projection session into
     * receiver. Fields are snapshotted under the runtime lock and applied outside it, and the
     * method returns at once if the host is no longer current for generation.
     */
    public static void reconcileHost(ReceiverRuntime runtime, long generation, CastReceiver receiver) {
        // 推送期间配置被改写时，按新配置再推送一次。
        while (true) {
            SessionConfig currentConfig;
            PlayerHandle service;
            DlnaSession binding;
            BitMatrix device;
            long version;
            synchronized (runtime) {
                if (!runtime.isCurrent(generation, receiver)) {
                    return;
                }
                currentConfig = runtime.config;
                service = runtime.dlnaService;
                binding = runtime.receiverBinding;
                device = runtime.deviceBinding;
                version = runtime.configVersion;
            }
            // Poll count and the remaining config are applied from the snapshot, not from the live
            // field, so one pass uses a single consistent config.
            runtime.receiverStateStore.applyConfig(currentConfig.pollCount);
            RtspEventHandler token = new RtspEventHandler(generation, runtime, receiver);
            CastLiveSession slot = runtime.statusPublisher.transportRegistry;
            RuntimeSessionBridge stateCallback = runtime.receiverStateCallback;
            RuntimeSessionBridge eventCallback = runtime.receiverEventCallback;
            CastStateMapper.applyConfig(receiver, currentConfig, token, slot, stateCallback, eventCallback);
            receiver.setProjectionSession(runtime.projectionController);
            receiver.setDeviceBinding(device);
            receiver.setSession(binding);
            if (service != null) {
                service.applyCodeSource(currentConfig.streamType);
                service.applySpeedWindow(currentConfig.speedWindowMs);
            }
            synchronized (runtime) {
                // If configVersion moved while the push ran and the host is still current, the
                // loop repeats with the newer config; if the host was replaced, the method stops.
                if (runtime.isCurrent(generation, receiver) && version != runtime.configVersion) {
                    continue;
                }
            }
            return;
        }
    }

    public static boolean isCurrentHost(ReceiverRuntime runtime, long generation, CastReceiver receiver) {
        synchronized (runtime) {
            return runtime.isCurrent(generation, receiver);
        }
    }

    /**
     * Clears the network wait only if it still belongs to generation. A zero generation, or a wait
     * owned by another generation, leaves it untouched. Availability is refreshed after the wait
     * lock is released.
     */
    public static void clearPendingAttach(ReceiverRuntime runtime, long generation) {
        if (generation != 0L) {
            NetworkWaitState wait = runtime.networkWait;
            synchronized (wait) {
                if (generation == 0L || wait.generation != generation) {
                    return;
                }
                wait.deadlineMs = 0L;
                wait.callback = null;
                wait.generation = 0L;
            }
            runtime.networkMonitor.refreshAvailability();
        }
    }

    /**
     * Reconciles service health when the home screen becomes visible. It picks a recovery code
     * under the lock: 1 by default, 4 when HTTP is not running or has no port, and 3 when HTTP
     * runs but health is bad and the publisher is down or advertises nothing. Restarts happen
     * outside the lock.
     */
    public static void reconcileHomeVisible(ReceiverRuntime runtime, String reason, boolean userInitiated) {
        runtime.logAvailability(reason);
        RecoveryDecision decision;
        CastReceiver receiver;
        PlayerHandle service;
        synchronized (runtime) {
            runtime.syncServiceHealth();
            runtime.repairDirtyState(reason);
            StatusSnapshot health = runtime.serviceHealth;
            boolean currentlyAvailable = runtime.available;
            int action = 1;
            // No recovery is chosen while the runtime is unavailable or the service reports that
            // it is already recovering; the code then stays 1.
            if (currentlyAvailable && (health == null || !health.recovering)) {
                if (health != null && health.httpRunning && health.httpPort > 0) {
                    if (!PlaybackEvent.isHealthy(health) && (!health.publisherRunning || health.advertisedLocations.isEmpty())) {
                        action = 3;
                    }
                } else {
                    action = 4;
                }
            }
            // User-initiated reconciles use a separate planner entry point. The planner's
            // decision, not the code picked here, determines whether anything runs.
            if (userInitiated) {
                decision = runtime.recoveryPlanner.planUserInitiated(action, System.currentTimeMillis());
            } else {
                decision = runtime.recoveryPlanner.plan(action, System.currentTimeMillis());
            }
            receiver = runtime.runtimeShell;
            service = runtime.dlnaService;
            runtime.logRecoveryPlan(reason, decision, userInitiated);
            runtime.notifyState("home-visible-reconcile");
        }
        if (decision.allowed) {
            int action = decision.code;
            // Code 4 restarts all receiver services. Code 3 restarts only the DLNA service,
            // falling back to a full receiver restart when no service handle exists. Health is
            // re-applied afterwards from whichever service is current.
            if (action == 4) {
                if (receiver != null) {
                    receiver.restartServices();
                    runtime.applyServiceHealth(runtime.currentService());
                }
                runtime.logRecoveryFinished(decision.code, reason, userInitiated);
            } else if (action == 3) {
                if (service != null) {
                    service.restart("availability-change");
                    runtime.applyServiceHealth(service);
                } else if (receiver != null) {
                    receiver.restartServices();
                    runtime.applyServiceHealth(runtime.currentService());
                }
                runtime.logRecoveryFinished(decision.code, reason, userInitiated);
            }
        }
    }

    /**
     * Releases a service that has been superseded. Any Throwable from release is logged as a
     * warning and not rethrown, so the caller continues.
     */
    public static void releaseStaleDlna(ReceiverRuntime runtime, PlayerHandle service) {
        if (service != null) {
            try {
                service.release();
            } catch (Throwable e) {
                String detail = describeError(e);
                runtime.diagnosticsLog.warn("runtime-release", "stale-dlna-service-release-failed", detail);
            }
        }
    }

    /**
     * Clears the starting flag only when generation and receiver still identify the current host,
     * so a late callback from a replaced receiver has no effect.
     */
    public static void clearStartFlag(ReceiverRuntime runtime, long generation, CastReceiver receiver) {
        synchronized (runtime) {
            if (runtime.isCurrent(generation, receiver)) {
                runtime.starting = false;
            }
        }
    }

    /**
     * Like handleCompletion, but returns a CompletionPlan instead of posting a task. Every call
     * raises completionSerial. The delay is clamped at 0, so a decision delay of -50 gives a plan
     * delay of 0. A non-exit decision clears completionGeneration and returns a disabled plan with
     * delay 0.
     */
    public final CompletionPlan planCompletion(ReceiverState session, StopDecision decision) {
        long serial = completionSerial + 1L;
        completionSerial = serial;
        if (session != null && session.phase == 15 && session.overlay.code != 1 && decision != null) {
            int action = decision.code;
            if (action == 2) {
                long generation = completionGeneration = session.generation;
                String sessionId = session.sessionId;
                String actionName = RuntimeEnums.getExitModeName(action);
                long delayMs = decision.delayMs;
                String reason = decision.reason;
                String detail = "sessionId=" + sessionId + " generation=" + generation + " action=" + actionName
                        + " delayMs=" + delayMs + " reason=" + reason;
                diagnosticsLog.debug("runtime-session", "completion-decision", detail);
                String report = ReceiverConstants.appendTwoAndGet(" reason=", reason,
                        new StringBuilder("action=").append(RuntimeEnums.getExitModeName(action)).append(" delayMs=")
                                .append(delayMs));
                MediaSource2 media = session.media;
                eventReporter.recordPlayEventForDevice("runtime.completion_decision", report, media);
                return new CompletionPlan(serial, Math.max(0L, delayMs), true);
            }
        }
        completionGeneration = 0L;
        return new CompletionPlan(serial, 0L, false);
    }

    /**
     * Submits a reconfigure task under a per-generation key with submitLatest. A rejection is
     * logged only while the host is still current, since rejections for a released generation do
     * not matter.
     */
    public final void scheduleReconfigure(long generation, CastReceiver receiver) {
        int result = lifecycleExecutor.submitLatest("receiver-reconfigure:" + generation,
                new ReceiverTask(this, receiver, generation, 0));
        if (result != 1) {
            synchronized (this) {
                if (isCurrent(generation, receiver)) {
                    diagnosticsLog.warn("runtime-config", "receiver-reconfigure-rejected",
                            result == 2 ? "lifecycle queue full" : "lifecycle executor stopped");
                }
            }
        }
    }

    public final synchronized PlayerHandle currentService() {
        return dlnaService;
    }

    /**
     * Submits the start task once per generation. The guard returns the computed state without
     * submitting when the host is stale, no start is in flight for this generation, or a task is
     * already pending.
     */
    public final PlaybackEvent submitStart(long generation, CastReceiver receiver, Context context,
                                          EncryptedPayload bridgeTask) {
        synchronized (this) {
            if (!isCurrent(generation, receiver) || !startInFlight || startTaskVersion != generation
                    || startTaskPending) {
                return computeState();
            }
            startTaskPending = true;
        }
        int result = lifecycleExecutor.submit("receiver-start:" + generation,
                new RuntimeTask(this, generation, receiver, context, bridgeTask));
        if (result == 1) {
            return currentState();
        }
        String message;
        if (result == 2) {
            message = "Receiver lifecycle start queue is full.";
        } else {
            message = "Receiver lifecycle executor is stopped.";
        }
        // On rejection, all start flags are rolled back and an error health snapshot is stored,
        // but only if this same start is still in flight, so a newer start is not disturbed.
        synchronized (this) {
            if (isCurrent(generation, receiver) && startInFlight && startTaskVersion == generation) {
                startInFlight = false;
                startTaskVersion = 0L;
                startTaskPending = false;
                starting = false;
                running = false;
                serviceHealth = StatusSnapshot.withError(message);
                diagnosticsLog.warn("runtime-start", "lifecycle-submit-rejected", message);
                notifyState("runtime-start-submit-rejected");
            }
        }
        return currentState();
    }

    /**
     * Falls back to SessionGateway.NONE when no DLNA service exists, so the gateway methods below
     * can delegate without null checks.
     */
    public final SessionGateway currentGateway() {
        SessionGateway gateway;
        synchronized (this) {
            gateway = dlnaService;
            if (gateway == null) {
                gateway = SessionGateway.NONE;
            }
        }
        return gateway;
    }

    /**
     * Returns the request bound to media only when the binding's generation is positive and equals
     * the live session generation, its payload equals media.uri, and the bound request is the very
     * instance the projection controller holds as current. For example, a binding from generation
     * 4 while the session is at 5 yields null.
     */
    public final ReceiverEndpoint projectionFor(MediaSource2 media) {
        RtspEventHandler binding = mediaEvent;
        ReceiverEndpoint request = null;
        if (binding != null && matchesCurrentMedia(media)) {
            RtspEventHandler current = mediaEvent;
            long generation = receiverStateStore.getState().generation;
            ReceiverEndpoint active = projectionController.getCurrentRequest();
            long bindingGeneration = current.generation;
            if (bindingGeneration > 0L && bindingGeneration == generation && media != null) {
                String mediaId = (String) current.payload;
                if (mediaId != null && mediaId.equals(media.uri)) {
                    ReceiverEndpoint bound = (ReceiverEndpoint) current.player;
                    if (bound != null && bound == active) {
                        request = bound;
                    }
                }
            }
        }
        return request;
    }

    /**
     * Forwards a memory-trim level to the current receiver outside the lock. It reports false when
     * there is no receiver or the receiver throws a RuntimeException, which is logged.
     */
    public final boolean trimMemory(int level) {
        CastReceiver receiver;
        synchronized (this) {
            receiver = runtimeShell;
        }
        if (receiver == null) {
            return false;
        }
        try {
            return receiver.onTrimMemory(level);
        } catch (RuntimeException e) {
            diagnosticsLog.warn("runtime-shell", "playback-memory-trim-failed",
                    "level=" + level + " error=" + e.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Rebuilds the availability state and stores it in stateStore. Service health is resynced
     * unless a start is in flight, and a session whose generation is 0 or below is passed as no
     * session.
     */
    public final PlaybackEvent computeState() {
        if (!startInFlight) {
            syncServiceHealth();
        }
        CastSessionController store = stateStore;
        ReceiverState session = receiverStateStore.getState();
        SessionInput input = buildStateInput(session.generation <= 0L ? null : session, taskRunner.snapshot());
        PlaybackEvent state;
        // status and the BufferNode snapshot are replaced together under the store's lock, so
        // getReceiverStatus, which reads snapshot.data, sees the same state as getStatus.
        synchronized (store) {
            PlaybackEvent built = store.status = CastStateMapper.resolveAvailability(input);
            store.snapshot = new BufferNode(built, store.version, store.statusNote, store.updatedAt);
            state = store.status;
        }
        return state;
    }

    public final synchronized void releasePlaybackListener(String key, BackgroundSession hook) {
        hooks.register(key, hook);
    }

    /**
     * The playback host is closing: the player lets go of the host's surface first (the caller
     * holds hostMutationLock), whether or not a detach of the host follows.
     */
    public final void releaseHostSurface() {
        CastReceiver receiver;
        synchronized (this) {
            receiver = runtimeShell;
        }
        if (receiver != null) {
            // The surface is cleared with size 0 by 0 before any detach.
            receiver.playerSession.setSurface(null, 0, 0, "release-host-surface", false);
        }
    }

    /**
     * Detaches the receiver from its view for owner. The receiver call runs outside the runtime
     * monitor but inside hostMutationLock, and runtime state is updated only if the shell was not
     * replaced meanwhile. A call from an owner that is no longer the host owner is logged and
     * ignored.
     */
    public final void detachPlaybackHost(Object owner) {
        synchronized (hostMutationLock) {
            CastReceiver receiver;
            synchronized (this) {
                if (!hostOwners.hasPayload(owner)) {
                    diagnosticsLog.debug("playback-shell", "stale-detach-ignored", "mode=release");
                    return;
                }
                receiver = runtimeShell;
            }
            if (receiver != null) {
                receiver.detachFromView();
            }
            synchronized (this) {
                if (runtimeShell == receiver) {
                    setPlayerUiReady(false);
                    shellState = shellState.withDetail("detach-playback-host");
                    recordShellTransition(shellClock.detachEvent(System.currentTimeMillis()), "detach-playback-host");
                    notifyState("playback-host-detached");
                }
            }
        }
    }

    /**
     * The playback activity's host view takes the receiver shell: the owner becomes the one host
     * owner (a later detach from an older owner is then ignored) and the receiver attaches to the view.
     */
    public final void attachPlaybackHost(Object owner, AttachableView host) {
        synchronized (hostMutationLock) {
            CastReceiver receiver;
            synchronized (this) {
                // Ownership is recorded before attaching, so a detach from the previous owner is
                // treated as stale from this point on.
                hostOwners.setPayload(owner);
                receiver = runtimeShell;
            }
            if (receiver != null) {
                receiver.attachToView(host);
            }
            synchronized (this) {
                if (runtimeShell == receiver && hostOwners.hasPayload(owner)) {
                    shellState = shellState.withDetail("attach-playback-host");
                    recordShellTransition(shellClock.attachEvent(System.currentTimeMillis()), "attach-playback-host");
                    setPlayerUiReady(true);
                    notifyState("playback-host-attached");
                }
            }
        }
    }

    /** The attached host's activity came to the foreground; a stale owner is ignored. */
    public final void resumePlaybackHost(Object owner) {
        // Resume is recorded as an attach event in the shell clock, though nothing is reattached
        // to a view here.
        synchronized (this) {
            if (!hostOwners.hasPayload(owner)) {
                diagnosticsLog.debug("playback-shell", "stale-resume-ignored", "");
                return;
            }
            shellState = shellState.withDetail("resume-playback-host");
            recordShellTransition(shellClock.attachEvent(System.currentTimeMillis()), "resume-playback-host");
            notifyState("playback-host-resumed");
        }
    }

    /**
     * Same sequence as detachPlaybackHost, but the shell transition is recorded as a warm detach
     * using the caller's reason instead of a fixed one.
     */
    public final void detachPlaybackHostWarm(Object owner, String reason) {
        synchronized (hostMutationLock) {
            CastReceiver receiver;
            synchronized (this) {
                if (!hostOwners.hasPayload(owner)) {
                    diagnosticsLog.debug("playback-shell", "stale-detach-ignored", "mode=warm-idle");
                    return;
                }
                receiver = runtimeShell;
            }
            if (receiver != null) {
                receiver.detachFromView();
            }
            synchronized (this) {
                if (runtimeShell == receiver) {
                    setPlayerUiReady(false);
                    shellState = shellState.withDetail(reason);
                    recordShellTransition(shellClock.warmDetachEvent(System.currentTimeMillis()), reason);
                    notifyState("playback-host-detached-warm");
                }
            }
        }
    }

    /**
     * Runs the session task on the main handler. Without a handler it wraps a SessionCleanupTask
     * in a DispatchRunnable and posts it to the binding's own TaskQueue delegate.
     */
    public final void postSession(BitMatrix binding, boolean flag) {
        Handler handler = mainHandler;
        if (handler == null) {
            SessionCleanupTask cleanupTask = new SessionCleanupTask(binding, flag, 1);
            TaskQueue queue = (TaskQueue) binding.taskQueue;
            DispatchRunnable queuedTask = new DispatchRunnable(queue, cleanupTask, 6);
            queue.delegate.post(queuedTask);
            return;
        }
        handler.post(new KindedTask(binding, flag, 0));
    }

    /**
     * Posts the callback dispatch to the main handler. Without a handler it posts an equivalent
     * PlayerTaskRunnable to the TaskQueue carried in call.primary.
     */
    public final void postCallback(PlaybackAdapter call, ServiceDiscoveryState request) {
        Handler handler = mainHandler;
        if (handler == null) {
            PlayerTaskRunnable dispatchTask = new PlayerTaskRunnable(23, call, request, (PublishMode) call.secondary);
            TaskQueue queue = (TaskQueue) call.primary;
            DispatchRunnable queuedTask = new DispatchRunnable(queue, dispatchTask, 6);
            queue.delegate.post(queuedTask);
            return;
        }
        handler.post(new DispatchTask(call, request, 6, false));
    }

    /**
     * Delivers the coalesced state to listeners. The listener list and pending state are taken and
     * cleared under the lock, and listeners are invoked outside it. A null state means the
     * dispatch was already consumed, and a RuntimeException from one listener is logged without
     * stopping the rest.
     */
    public final void dispatchPendingState() {
        ArrayList listeners;
        PlaybackEvent state;
        synchronized (this) {
            listeners = stateListeners.copyEntries();
            state = pendingState;
            pendingState = null;
            dispatchPending = false;
        }
        if (state == null) {
            return;
        }
        for (EventListener listener : (ArrayList<EventListener>) listeners) {
            try {
                listener.onEvent(state);
            } catch (RuntimeException e) {
                diagnosticsLog.warn("runtime-state", "listener-failed",
                        "listener=" + listener.getClass().getName() + " error=" + e.getClass().getSimpleName());
            }
        }
    }

    /**
     * Turns on the sync engine. The flag is kept even without a playback session, so a later start
     * picks it up. An existing SyncEngine is kept as is, and the sink is pushed to the binding and
     * receiver outside the lock.
     */
    public final void enableFenriBex() {
        SyncSink sink;
        DlnaSession binding;
        CastReceiver receiver;
        synchronized (this) {
            fenriBexEnabled = true;
            PlaybackSession session = playbackSession;
            if (session == null) {
                return;
            }
            if (!(syncSink instanceof SyncEngine)) {
                syncSink = new FenriBexEngine(session);
            }
            sink = syncSink;
            binding = receiverBinding;
            receiver = runtimeShell;
        }
        if (binding != null) {
            binding.applySyncSink(sink);
        }
        if (receiver != null) {
            receiver.setImageOwner(sink instanceof FenriBexEngine ? (FenriBexEngine) sink : null);
        }
    }

    /**
     * Applies newConfig and, when autoStart is set, creates the receiver if none exists and starts
     * it if it is neither running nor already starting. With autoStart off, the runtime is
     * released and IllegalStateException is thrown. A second start on a running receiver only
     * schedules a reconfigure.
     */
    public final void start(Context context, SessionConfig newConfig) {
        boolean disabled;
        long startGeneration;
        long currentGeneration;
        CastReceiver startReceiver;
        Context startContext;
        CastReceiver currentReceiver;
        synchronized (this) {
            if (context == null) {
                throw new IllegalArgumentException("context is required.");
            }
            appContext = context.getApplicationContext();
            config = newConfig;
            configVersion += 1L;
            // Availability is reset from the config on every start, not only on the first one.
            available = config.availableByDefault;
            boolean enabled = config.autoStart;
            currentReceiver = null;
            disabled = true;
            if (enabled) {
                startContext = appContext;
                // A new receiver, playback session and binding are built only when no shell
                // exists. The new generation number is tied to the binding, so binding callbacks
                // can be checked with isCurrent.
                if (runtimeShell == null) {
                    statusPublisher.reopen();
                    PlaybackSession session = playbackSession = new PlaybackSession();
                    MediaTransport transport = mediaTransport;
                    session.transport = transport == null ? PlayerDefaults.DEFAULT : transport;
                    playbackSession.initialize();
                    if (fenriBexEnabled) {
                        syncSink = new FenriBexEngine(playbackSession);
                    }
                    CastReceiver receiver = new CastReceiver(appContext, config.build(), playbackSession);
                    browser.onServiceGenerationStarted();
                    receiver.setBrowserModule(browser);
                    long generation = this.startGeneration += 1L;
                    (receiverBinding = new DlnaSession(this, generation, receiver)).applySyncSink(syncSink);
                    SyncSink sink = syncSink;
                    receiver.setImageOwner(sink instanceof FenriBexEngine ? (FenriBexEngine) sink : null);
                    runtimeShell = receiver;
                }
                currentReceiver = runtimeShell;
                currentGeneration = this.startGeneration;
                // Only one start runs at a time: a runtime that is running or already starting
                // keeps its state, and startReceiver stays null so no second task is submitted.
                if (!running && !startInFlight) {
                    startReceiver = runtimeShell;
                    startGeneration = this.startGeneration;
                    startTaskVersion = startGeneration;
                    startInFlight = true;
                    startTaskPending = false;
                    starting = true;
                    serviceHealth = null;
                } else {
                    startReceiver = null;
                    startGeneration = 0L;
                }
                ReceiverState session = receiverStateStore.getState();
                SessionInput input = buildStateInput(session.generation > 0L ? session : null,
                        taskRunner.snapshot());
                stateStore.updateStatus(input, "runtime-start");
                notifyState(startInFlight ? "runtime-starting" : "runtime-started");
                disabled = false;
            } else {
                startGeneration = 0L;
                currentGeneration = 0L;
                startReceiver = null;
                startContext = null;
            }
        }
        // Release runs before throwing, so a disabled config leaves no receiver, session or
        // service behind.
        if (disabled) {
            release();
            throw new IllegalStateException("Receiver service is disabled.");
        }
        if (startReceiver == null) {
            if (currentReceiver != null) {
                scheduleReconfigure(currentGeneration, currentReceiver);
            }
            currentState();
            return;
        }
        CastStateMapper binder = startBinder;
        submitStart(startGeneration, startReceiver, startContext, new EncryptedPayload(binder, startReceiver, 3));
    }

    /**
     * Returns the playback session only if generation is current and the session's current media
     * is the same object as media; an equal but distinct media object does not match.
     */
    public final PlaybackSession sessionForMedia(long generation, MediaSource2 media) {
        PlaybackSession current;
        synchronized (this) {
            if (generation == startGeneration) {
                current = playbackSession;
            } else {
                current = null;
            }
        }
        return current != null && current.getCurrentMedia() == media ? current : null;
    }

    public final boolean failProjection(ReceiverEndpoint request, long generation, long sessionGeneration,
                                        String code, String message) {
        synchronized (this) {
            if (generation != startGeneration) {
                return false;
            }
            // The lock order is runtime, then projectionController. The request must be both the
            // current one and active.
            synchronized (projectionController) {
                if (projectionController.getCurrentRequest() != request || !projectionController.isCurrent(request)) {
                    return false;
                }
                projectionController.failCurrent(code, message);
                ReceiverState session = receiverStateStore.getState();
                // The session is marked as protocol-rejected only when its generation is positive,
                // equals sessionGeneration, and its media is bound to this very request.
                if (sessionGeneration > 0L && session.generation == sessionGeneration
                        && projectionFor(session.media) == request) {
                    receiverStateStore.onProtocolRejected(sessionGeneration, code);
                }
            }
            notifyState("projection-invite-failed");
            return true;
        }
    }

    /**
     * Clears starting once health has settled: healthy, recovering, or carrying a non-blank
     * lastError. A null snapshot leaves the flag unchanged.
     */
    public final void clearStartingIfSettled(StatusSnapshot health) {
        if (starting && health != null
                && (PlaybackEvent.isHealthy(health) || health.recovering || health.lastError.trim().length() > 0)) {
            starting = false;
        }
    }

    /**
     * Describes how the receiver is advertised. Without a service, the mode comes from
     * config.concurrency (1 means "public", any other value "directed"), with no HTTP, empty
     * location, boot id 0 and max age 600.
     */
    public final PublishInfo getPublishInfo() {
        PlayerHandle service = currentService();
        boolean reachable = true;
        if (service == null) {
            int mode = config == null ? 1 : config.concurrency;
            PublishInfo info;
            info = new PublishInfo(mode == 1 ? "public" : "directed", false, "", 0L, 600, "");
            return info;
        }
        AudioWatchdog advertiser;
        DlnaHttpServer httpServer;
        SsdpPublisher publisher;
        int mode;
        // Service fields are read together under the service's own lock, and the mode comes from
        // its settings' bufferCount, defaulting to 1.
        synchronized (service) {
            advertiser = service.advertiser;
            httpServer = service.httpServer;
            publisher = service.publisher;
            ReceiverSettings publisherConfig = service.settings;
            mode = publisherConfig == null ? 1 : publisherConfig.bufferCount;
        }
        PublishDescriptor descriptor;
        if (advertiser == null) {
            descriptor = new PublishDescriptor(mode == 1 ? "public" : "directed", false, "", 0L, "");
        } else {
            String location;
            if (publisher == null) {
                location = "";
            } else {
                location = publisher.getLocation();
            }
            // HTTP is reported ready only when the server exists and is running and the publisher
            // gave a non-empty location.
            descriptor = advertiser.buildResponse(location,
                    httpServer == null || !httpServer.isRunning() || location.length() <= 0 ? false : reachable);
        }
        return new PublishInfo((String) descriptor.mode, descriptor.httpReady, (String) descriptor.location,
                descriptor.bootId, descriptor.maxAgeSeconds, (String) descriptor.detail);
    }

    public final synchronized long getLastStartMs() {
        return lastStartMs;
    }

    /**
     * Lists local addresses for display, sorted by OrderingComparator(1) and returned
     * unmodifiable. Each description is "<interface index><prefix>:<network name>". For example,
     * index 3 with a /24 address on an interface whose Network prints as 100 gives "3/24:100";
     * with no match, the prefix and name parts stay empty.
     */
    public final List listNetworkInterfaces() {
        Context context;
        synchronized (this) {
            context = appContext;
        }
        Map<String, String> networkNames;
        // Interface-to-network names come from ConnectivityManager on API 21 and above. A
        // SecurityException leaves the map empty instead of failing the listing.
        if (Build.VERSION.SDK_INT >= 21) {
            HashMap<String, String> names = new HashMap<>();
            networkNames = names;
            if (context != null) {
                try {
                    ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService("connectivity");
                    if (connectivity != null) {
                        for (Network network : connectivity.getAllNetworks()) {
                            LinkProperties linkProperties = connectivity.getLinkProperties(network);
                            if (linkProperties != null && linkProperties.getInterfaceName() != null) {
                                names.put(linkProperties.getInterfaceName(), network.toString());
                            }
                        }
                    }
                } catch (SecurityException ignored) {
                }
            }
        } else {
            networkNames = Collections.emptyMap();
        }
        ArrayList list = new ArrayList<>();
        new CastReceiverSupport(null, 26);
        for (LocalInterface localInterface : (ArrayList<LocalInterface>) CastReceiverSupport.listNetworkAddresses()) {
            Iterator<InterfaceAddress> iterator = localInterface.networkInterface.getInterfaceAddresses().iterator();
            String networkName = "";
            String prefix = "";
            InetAddress address;
            while (true) {
                boolean hasNext = iterator.hasNext();
                address = localInterface.address;
                if (!hasNext) {
                    break;
                }
                InterfaceAddress interfaceAddress = iterator.next();
                // The prefix is taken from the interface address equal to the listed address; if
                // several match, the last one wins.
                if (interfaceAddress.getAddress().equals(address)) {
                    prefix = "/" + (int) interfaceAddress.getNetworkPrefixLength();
                }
            }
            StringBuilder builder = new StringBuilder().append(localInterface.networkInterface.getIndex())
                    .append(prefix).append(":");
            if (networkNames.containsKey(localInterface.getInterfaceName())) {
                networkName = networkNames.get(localInterface.getInterfaceName());
            }
            String description = builder.append(networkName).toString();
            list.add(new LanEndpoint(address.getHostAddress(), localInterface.getInterfaceName(), description));
        }
        Collections.sort(list, new OrderingComparator(1));
        return Collections.unmodifiableList(list);
    }

    /**
     * Returns "uuid:" followed by the receiver's session id, or an empty string when there is no
     * receiver or the id is empty.
     */
    public final String getDeviceUuid() {
        CastReceiver receiver;
        synchronized (this) {
            receiver = runtimeShell;
        }
        if (receiver == null) {
            return "";
        }
        String uuid = receiver.settings.sessionId;
        return uuid.isEmpty() ? "" : "uuid:".concat(uuid);
    }

    public final synchronized PlaybackEvent currentState() {
        return computeState();
    }

    /**
     * Stops the current session with a stop decision of code 5 and reason RECEIVER_EXIT, cancels
     * the status sync and completion timers, stops any active projection, and resets the shell
     * state. A session generation of 0 or below makes it a no-op.
     */
    public final void exitReceiver(String reason) {
        PlaybackFactTracker tracker = this.receiverStateStore;
        long generation = tracker.getState().generation;
        if (generation <= 0L) {
            return;
        }
        ReceiverState session = tracker.onStopRequested(generation,
                new StopDecision(5, 0L, false, true, false, "RECEIVER_EXIT"));
        cancelStatusSync();
        cancelCompletion();
        // projectionController.stopPlayback() returns null when nothing was active, and then nothing is
        // logged.
        RequestRecord record = projectionController.stopPlayback("RECEIVER_EXIT", "\u63a5\u6536\u7aef\u5df2\u9000\u51fa\u64ad\u653e");
        if (record != null) {
            StringBuilder builder = new StringBuilder("sessionId=").append(session.sessionId).append(" generation=")
                    .append(session.generation).append(" status=").append(record.state).append(" reason=");
            String detail = ReceiverConstants.appendTwoAndGet(record.reason, " source=receiver-exit", builder);
            diagnosticsLog.debug("runtime-session", "projection-status-synced", detail);
        }
        shellState = shellState.withDetailReset("receiver-exit");
        // An empty reason is recorded as "receiver-exit".
        recordShellTransition(shellClock.exitEvent(System.currentTimeMillis()),
                reason.length() == 0 ? "receiver-exit" : reason);
        notifyState("receiver-exit");
    }

    /**
     * Installs the service browser module. Null means ServiceModule.DEFAULTS. Once a shell exists,
     * only the module already installed may be passed, otherwise IllegalStateException is thrown,
     * and DEFAULTS is never added to the module registry.
     */
    public final synchronized void installBrowser(ServiceModule module) {
        if (module == null) {
            module = ServiceModule.DEFAULTS;
        }
        if (runtimeShell != null && module != browser) {
            throw new IllegalStateException("Install browser before service startup");
        }
        browser = module;
        if (module != ServiceModule.DEFAULTS) {
            moduleRegistry.registerModule(module);
        }
    }

    /**
     * True only for a non-zero generation that equals startGeneration while receiver is the very
     * shell instance held now. For example, after release raises startGeneration from 2 to 3,
     * callbacks carrying 2 fail.
     */
    public final boolean isCurrent(long generation, CastReceiver receiver) {
        return generation != 0L && startGeneration == generation && runtimeShell == receiver;
    }

    /** Whether {@code generation} is the generation of the session the runtime tracks now. */
    public final boolean isAliveGeneration(long generation) {
        ReceiverState state = receiverStateStore.getState();
        return generation > 0L && state != null && state.generation == generation;
    }

    /**
     * A null media counts as a match, while a non-null media needs the tracked session to have
     * media that SpeedContinuityController treats as the same.
     */
    public final boolean matchesCurrentMedia(MediaSource2 media) {
        if (media == null) {
            return true;
        }
        PlaybackFactTracker tracker = this.receiverStateStore;
        if (tracker.getState().media == null) {
            return false;
        }
        return SpeedContinuityController.isSameMedia(tracker.getState().media, media);
    }

    /**
     * A mirror is current when it was created by this runtime for the current generation, carried
     * in startPosition, a shell exists, and its request is the controller's current and active
     * request.
     */
    public final boolean isMirrorCurrent(ExternalMirrorSession mirror) {
        synchronized (this) {
            ReceiverRuntime owner = mirror.owner;
            if (owner != this || mirror.startPosition != startGeneration || runtimeShell == null) {
                return false;
            }
        }
        ReceiverEndpoint current = projectionController.getCurrentRequest();
        ReceiverEndpoint request = mirror.device;
        return current == request && projectionController.isCurrent(request);
    }

    /**
     * Available means a shell exists, autoStart is on, concurrency is 1, the stream type's code is
     * 3, and the stored state is ready with self-visible admission. Config and state are read
     * under the lock and evaluated after it.
     */
    @Override
    public final boolean isAvailable() {
        SessionConfig currentConfig;
        PlaybackEvent state;
        synchronized (this) {
            CastReceiver receiver = runtimeShell;
            if (receiver == null) {
                return false;
            }
            currentConfig = config;
            state = stateStore.getStatus();
        }
        return currentConfig != null && currentConfig.autoStart && currentConfig.concurrency == 1
                && currentConfig.streamType.code() == 3 && state.ready && state.admission.selfVisible;
    }

    @Override
    public final OperationResult pollSessionState(OperationKey key, long generation) {
        return currentGateway().pollSessionState(key, generation);
    }

    /**
     * Logs a recovery plan. Code 1 is not logged, code 5 is logged as a cooldown warning, and
     * every other code is logged at debug level as scheduled.
     */
    public final void logRecoveryPlan(String reason, RecoveryDecision decision, boolean userInitiated) {
        if (decision.code == 1) {
            return;
        }
        StatusSnapshot health = serviceHealth;
        String detail = "reason=" + reason + " userInitiated=" + userInitiated + " action="
                + RuntimeEnums.getRecoveryActionName(decision.code) + " attempt=" + decision.attempt + " allowed="
                + decision.allowed + " cooldownUntilMs=" + decision.cooldownUntilMs + " healthBefore="
                + describeHealth(health);
        if (decision.code == 5) {
            diagnosticsLog.warn("runtime-reconcile", "service-recovery", detail + " result=cooldown");
        } else {
            diagnosticsLog.debug("runtime-reconcile", "service-recovery", detail + " result=scheduled");
        }
    }

    /**
     * Builds the readiness shown to senders from the stored admission and the config's stream type
     * code. Code 0 or a missing code counts as 3 and keeps the admission. Code 1 replaces it with
     * an open-app-required readiness, and code 2 keeps its state but asks for consent under
     * LEGAL_CONSENT_REQUIRED.
     */
    @Override
    public final ReceiverReadiness getSenderStatus() {
        PlaybackEvent state = stateStore.getStatus();
        ReceiverReadiness admission;
        if (state == null) {
            admission = ReceiverReadiness.openAppRequired("\u63a5\u6536\u7aef\u6682\u4e0d\u53ef\u7528");
        } else {
            admission = state.admission;
        }
        CodeSource consent;
        if (config == null) {
            consent = CodeSource.STUB;
        } else {
            consent = config.streamType;
        }
        int status = 3;
        int consentStatus;
        if (consent == null) {
            consentStatus = 3;
        } else {
            consentStatus = consent.code();
        }
        if (admission == null) {
            admission = ReceiverReadiness.openAppRequired("\u63a5\u6536\u7aef\u6682\u4e0d\u53ef\u7528");
        }
        if (consentStatus != 0) {
            status = consentStatus;
        }
        if (status == 1) {
            admission = ReceiverReadiness.openAppRequired("\u63a5\u6536\u670d\u52a1\u5c1a\u672a\u542f\u7528");
        } else if (status == 2) {
            admission = new ReceiverReadiness(admission.state, true, true, false, true, "LEGAL_CONSENT_REQUIRED",
                    "\u540c\u610f\u6700\u65b0\u7248\u534f\u8bae\u540e\u7ee7\u7eed\u672c\u6b21\u6295\u5c4f");
        }
        return admission;
    }

    public final void logRecoveryFinished(int action, String reason, boolean userInitiated) {
        StatusSnapshot health;
        synchronized (this) {
            health = serviceHealth;
        }
        diagnosticsLog.debug("runtime-reconcile", "service-recovery",
                "reason=" + reason + " userInitiated=" + userInitiated + " action=" + RuntimeEnums.getRecoveryActionName(action)
                        + " result=finished healthAfter=" + describeHealth(health));
    }

    @Override
    public final ReceiverReadiness getReceiverStatus() {
        // Reads the admission from the snapshot written by computeState or updateStatus, not from
        // a fresh computation.
        return ((PlaybackEvent) stateStore.snapshot.data).admission;
    }

    public final void recordShellTransition(int event, String reason) {
        shellState = shellState.withLimits(event, shellClock.currentSequence(), reason);
    }

    @Override
    public final ExternalMirrorSession openSession(String requestId) {
        // Opens a non-persistent mirror session with source "iOSUSB" for the given request id.
        return createMirrorSession("iOSUSB", requestId, false);
    }

    public final void notifyState(String reason) {
        publishSnapshot(reason, receiverStateStore.getState());
    }

    @Override
    public final PlaybackControlHolder getCurrentMediaUrl(MediaItemCard key) {
        return currentGateway().getCurrentMediaUrl(key);
    }

    /**
     * Publishes a state change in two steps. First the session is mirrored into the projection
     * status publisher, then the runtime state is rebuilt and dispatched. The labelled block lets
     * any publisher precondition skip the first step without skipping the second.
     */
    public final void publishSnapshot(String reason, ReceiverState session) {
        SessionController publisher = this.statusPublisher;
        Object lock;
        lock = publisher.lock;
        // 先把会话快照同步给投屏状态发布器，再派发运行时状态。
        publish:
        {
            CastStatus update;
            long sequence;
            boolean deferred;
            synchronized (lock) {
                // A closed publisher, a null session or no invite skips projection publishing.
                // latestGeneration keeps the highest session generation seen even when nothing is
                // published.
                if (publisher.closed || session == null) {
                    break publish;
                }
                publisher.latestGeneration = Math.max(publisher.latestGeneration, session.generation);
                ReceiverEndpoint request = publisher.invite;
                if (request == null) {
                    break publish;
                }
                CastStatus published = publisher.sessionState;
                if (published != null && published.completedNormally) {
                    break publish;
                }
                // Once a normally completed state has been published, nothing more is published
                // for that invite. Until armed, only a session generation newer than armGeneration
                // may publish.
                if (!publisher.armed) {
                    if (session.generation <= publisher.armGeneration) {
                        break publish;
                    }
                    publisher.armed = true;
                }
                int phase = session.phase;
                // Phases 8 through 12 mark that a stop was seen; the mark is never cleared here.
                if (phase == 8 || phase == 9 || phase == 10 || phase == 11 || phase == 12) {
                    publisher.stoppingSeen = true;
                }
                update = CastStateMapper.buildStatus(request, session);
                CastStatus current = publisher.sessionState;
                // When the built status has a positive generation that differs from the positive
                // generation already published, the published status is copied instead, so a newer
                // session cannot overwrite the invite's state.
                if (current != null && !current.completedNormally && update != null) {
                    long updateGeneration = update.receivedMs;
                    if (updateGeneration > 0L) {
                        long currentGeneration = current.receivedMs;
                        if (currentGeneration > 0L && updateGeneration != currentGeneration) {
                            update = SessionController.copyOf(current);
                        }
                    }
                }
                // A status equal to the published or pending one is dropped, which avoids repeat
                // publishes of the same state.
                if (update == null || SessionController.sameState(publisher.sessionState, update)
                        || SessionController.sameState(publisher.pendingState, update)) {
                    break publish;
                }
                sequence = publisher.sequence += 1L;
                // A normal completion with end reason "stopped_by_receiver" is held as pending and
                // published deferred with its sequence number. Any other update cancels the timer,
                // clears pending and is applied and drained at once.
                deferred = update.completedNormally && "stopped_by_receiver".equals(update.endReason);
                if (deferred) {
                    publisher.pendingState = update;
                } else {
                    publisher.cancelStateTimer();
                    publisher.pendingState = null;
                    publisher.applyState(update);
                }
            }
            if (deferred) {
                publisher.publishDeferred(update, sequence);
            } else {
                publisher.scheduleDrain();
            }
        }
        // With no listeners, the state is only stored. Otherwise the newest state replaces
        // pendingState, and one dispatch is posted to the main handler or, without one, delivered
        // at once.
        if (stateListeners.isEntryEmpty()) {
            SessionInput input = buildStateInput(session, taskRunner.snapshot());
            stateStore.updateStatus(input, reason);
            return;
        }
        SessionInput input = buildStateInput(session, taskRunner.snapshot());
        pendingState = stateStore.updateStatus(input, reason);
        if (dispatchPending) {
            return;
        }
        dispatchPending = true;
        Handler handler = mainHandler;
        if (handler == null) {
            dispatchPendingState();
            return;
        }
        handler.post(new EligibilityTask(this, 2));
    }

    /**
     * Removes source from the foreground set, with an empty source standing for "app". If other
     * sources remain, the app stays foreground and any pending commit is cancelled; otherwise a
     * background commit that may pause playback is scheduled.
     */
    public final void onAppBackground(String source) {
        String label = "app-background:".concat(source);
        synchronized (this) {
            ((HashSet) foregroundSources.sources).remove(source.length() == 0 ? "app" : source);
            if (!((HashSet) foregroundSources.sources).isEmpty()) {
                cancelBackgroundCommit();
                appForeground = true;
                notifyState(label + "-ignored-active-source");
            } else {
                scheduleBackgroundCommit(label, true);
                notifyState(label + "-pending");
            }
        }
    }

    /**
     * Cancels any pending background commit, raises the foreground generation, adds the source and
     * marks the app foreground. A publisher lifecycle refresh keyed by the label is then enqueued
     * outside the lock.
     */
    public final void onAppForeground(String source) {
        synchronized (this) {
            cancelBackgroundCommit();
            ForegroundSources sources = foregroundSources;
            sources.generation += 1L;
            ((HashSet) sources.sources).add(source.length() == 0 ? "app" : source);
            appForeground = true;
            notifyState("app-foreground:".concat(source));
        }
        String label = "app-foreground:".concat(source);
        String key = "refresh-publisher-lifecycle:".concat(label == null ? "" : label);
        LifecycleTask task = new LifecycleTask(this, label, 2);
        taskRunner.enqueue(key, "refresh-publisher-lifecycle", task);
    }

    @Override
    public final OperationResult getProjectionPayload(MediaItemCard key, long generation) {
        return currentGateway().getProjectionPayload(key, generation);
    }

    /**
     * The playback shell leaves the foreground set and the player UI is marked not ready. If other
     * foreground sources remain, the app stays foreground and the publisher is refreshed;
     * otherwise a background commit is scheduled that does not pause playback.
     */
    public final void onPlaybackShellClosing() {
        boolean handoff;
        synchronized (this) {
            ((HashSet) foregroundSources.sources).remove("playback-shell");
            handoff = false;
            setPlayerUiReady(false);
            shellState = shellState.withDetailReset("playback-shell-closing");
            recordShellTransition(shellClock.detachEvent(System.currentTimeMillis()), "playback-shell-closing");
            if (!((HashSet) foregroundSources.sources).isEmpty()) {
                handoff = true;
                appForeground = true;
                notifyState("playback-shell-closing-foreground-handoff");
            } else {
                scheduleBackgroundCommit("playback-shell-closing", false);
                notifyState("playback-shell-closing-pending-background");
            }
        }
        if (handoff) {
            String key = "refresh-publisher-lifecycle:".concat("playback-shell-closing-foreground-handoff");
            LifecycleTask task = new LifecycleTask(this, "playback-shell-closing-foreground-handoff", 2);
            taskRunner.enqueue(key, "refresh-publisher-lifecycle", task);
        }
    }

    /**
     * True only when generation is current, a shell exists, and the projection controller treats
     * request as current.
     */
    public final boolean isProjectionActive(ReceiverEndpoint request, long generation) {
        synchronized (this) {
            if (generation != startGeneration || runtimeShell == null) {
                return false;
            }
        }
        return projectionController.isCurrent(request);
    }

    public final void logAvailability(String reason) {
        boolean networkUp = networkMonitor.isAvailable();
        synchronized (this) {
            diagnosticsLog.debug("runtime-network", "availability-refresh",
                    "reason=" + reason + " available=" + networkUp + " current=" + available);
        }
    }

    @Override
    public final OperationResult startSession(OperationKey key, long generation, String state, String code,
                                           String message, String detail) {
        return currentGateway().startSession(key, generation, state, code, message, detail);
    }

    /**
     * Stores a service's health and passes it to the receiver. The health is stored only while
     * service is still the current one, the receiver callback runs outside the lock, and the
     * notification is sent only if the service was not replaced meanwhile.
     */
    public final void applyServiceHealth(PlayerHandle service) {
        if (service == null) {
            return;
        }
        StatusSnapshot health = service.health;
        CastReceiver receiver;
        synchronized (this) {
            if (dlnaService != service) {
                return;
            }
            serviceHealth = health;
            clearStartingIfSettled(health);
            receiver = runtimeShell;
        }
        if (receiver != null) {
            receiver.onServiceStatus(health);
        }
        synchronized (this) {
            if (dlnaService == service) {
                serviceHealth = health;
                notifyState("service-health-refresh");
            }
        }
    }

    /**
     * Copies health from the current service. Without a service, an error snapshot with a
     * non-blank lastError is kept so the failure stays visible; any other snapshot becomes null.
     * Callers hold the runtime lock.
     */
    public final void syncServiceHealth() {
        PlayerHandle service = dlnaService;
        if (service == null) {
            if (serviceHealth == null || serviceHealth.lastError.trim().length() == 0) {
                serviceHealth = null;
            }
        } else {
            serviceHealth = service.health;
        }
        clearStartingIfSettled(serviceHealth);
    }

    public final synchronized void removePlaybackListener(String key, BackgroundSession hook) {
        hooks.unregister(key, hook);
    }

    /**
     * Tears the runtime down. Under both locks it raises startGeneration, clears every flag,
     * timer, source, owner and listener, and detaches the shell, binding and session. It then
     * releases the receiver, DLNA service and session outside the locks, logging rather than
     * rethrowing failures.
     */
    public final void release() {
        long generation;
        boolean receiverReleased;
        CastReceiver receiver;
        DlnaSession binding;
        PlaybackSession session;
        SyncSink clearedSink;
        synchronized (hostMutationLock) {
            synchronized (this) {
                generation = startGeneration;
                // Raising the generation first makes every callback and queued task from the old
                // receiver fail isCurrent.
                startGeneration = generation + 1L;
                receiverStateStore.clearSession();
                networkWait.clear();
                receiverReleased = false;
                startInFlight = false;
                startTaskVersion = 0L;
                startTaskPending = false;
                starting = false;
                cancelBackgroundCommit();
                cancelStatusSync();
                cancelCompletion();
                ForegroundSources sources = foregroundSources;
                ((HashSet) sources.sources).clear();
                sources.generation += 1L;
                appForeground = false;
                hooks.clear();
                hostOwners.resetState();
                stateListeners.resetState();
                pendingState = null;
                dispatchPending = false;
                running = false;
                setPlayerUiReady(false);
                receiver = runtimeShell;
                runtimeShell = null;
                binding = receiverBinding;
                receiverBinding = null;
                session = playbackSession;
                playbackSession = null;
                clearedSink = syncSink = SyncSink.NONE;
            }
        }
        // Queued start and reconfigure tasks of the released generation are cancelled by key. A
        // generation of 0 never had any tasks queued.
        if (generation != 0L) {
            lifecycleExecutor.cancel("receiver-start:" + generation);
            lifecycleExecutor.cancel("receiver-reconfigure:" + generation);
        }
        networkMonitor.refreshAvailability();
        if (binding != null) {
            binding.applySyncSink(clearedSink);
        }
        if (receiver != null) {
            receiver.setImageOwner(null);
        }
        if (receiver != null) {
            try {
                receiver.release();
                receiverReleased = true;
            } catch (Throwable e) {
                diagnosticsLog.warn("runtime-release", "receiver-release-failed", describeError(e));
            }
        }
        PlayerHandle service;
        synchronized (this) {
            service = dlnaService;
            dlnaService = null;
        }
        if (service != null) {
            try {
                service.release();
            } catch (Throwable e) {
                diagnosticsLog.warn("runtime-release", "dlna-service-release-failed", describeError(e));
            }
        }
        // The playback session is released on its own only when receiver release did not succeed,
        // including when there was no receiver.
        if (session != null && !receiverReleased) {
            try {
                session.release();
            } catch (Throwable e) {
                diagnosticsLog.warn("runtime-release", "playback-session-release-failed", describeError(e));
            }
        }
        // The runtime-release notification is sent with no active projection session and
        // projectionListener is then installed again, ready for a later start.
        synchronized (this) {
            playerStatus = IdSequence.create().withState(6);
            serviceHealth = StatusSnapshot.withError("Receiver runtime released.");
            projectionController.setActiveSession(null);
            notifyState("runtime-release");
            projectionController.setActiveSession(projectionListener);
        }
        // The publisher is closed last so the "runtime-release" snapshot above still passes
        // through it. Once closed, publishSnapshot() skips the projection-status part until a later
        // start reopens it.
        statusPublisher.close();
    }

    /**
     * Repairs stale state while the service is healthy. An active, non-terminal projection whose
     * session is idle is failed (phase 17) or stopped (other phases), and a leftover player error
     * with no visible shell is replaced by a state 8 status. Each repair is logged with a
     * fingerprint.
     */
    public final void repairDirtyState(String reason) {
        if (!PlaybackEvent.isHealthy(serviceHealth)) {
            return;
        }
        ReceiverState session = receiverStateStore.getState();
        RequestRecord record = projectionController.getCurrentState();
        boolean sessionIdle;
        if (record != null) {
            RequestState activeState = RequestState.ACTIVE;
            if (record.state == activeState) {
                ReceiverState current;
                if (session == null) {
                    current = ReceiverState.EMPTY;
                } else {
                    current = session;
                }
                int phase = current.phase;
                // Idle here means phase 1, 14, 15 or 17, or an overlay that is not retryable.
                sessionIdle = phase == 1 || phase == 14 || phase == 15 || phase == 17 || !current.overlay.retryable;
            } else {
                sessionIdle = false;
            }
        } else {
            sessionIdle = false;
        }
        Object empty = "";
        RequestRecord result;
        String action;
        if (record != null && !record.isTerminal() && sessionIdle) {
            if (session.phase == 17) {
                result = projectionController.failCurrent("PLAYBACK_ERROR",
                        "\u64ad\u653e\u5931\u8d25\uff0c\u6295\u5c4f\u5df2\u7ed3\u675f");
                action = "fail-active-projection";
            } else {
                result = projectionController.stopPlayback("CONTROL_LOST",
                        "\u9996\u9875\u5df2\u663e\u793a\uff0c\u6295\u5c4f\u5df2\u505c\u6b62");
                action = "stop-active-projection";
            }
        } else {
            result = null;
            action = "";
        }
        IdSequence status = playerStatus;
        boolean clearedPlayerError;
        // A player status with reason 10 or state 5 counts as a leftover error only while the
        // playback shell is hidden and the session is idle by the same phase rule.
        if ((status.reason == 10 || status.state == 5) && !shellState.shellVisible) {
            int phase;
            if (session == null) {
                phase = 1;
            } else {
                phase = session.phase;
            }
            if (phase == 1 || phase == 14 || phase == 15 || phase == 17 || session != null && !session.overlay.retryable) {
                MediaSource2 media = session.media;
                int errorCode = session.errorCode;
                int version = status.stateFor(8);
                playerStatus = new IdSequence(version, media, 8, errorCode, null);
                action = action.length() == 0 ? "clear-stale-player-error" : action.concat("+clear-stale-player-error");
                clearedPlayerError = true;
            } else {
                clearedPlayerError = false;
            }
        } else {
            clearedPlayerError = false;
        }
        if (result == null && !clearedPlayerError) {
            return;
        }
        ReceiverState fingerprintSession;
        if (session == null) {
            fingerprintSession = ReceiverState.EMPTY;
        } else {
            fingerprintSession = session;
        }
        StringBuilder builder = new StringBuilder("projectionStatus=")
                .append(record == null ? "" : String.valueOf(record.state))
                .append("|sessionPhase=").append(RuntimeEnums.getPipelineStateName(fingerprintSession.phase))
                .append("|playerState=").append(CastHelpers.playerStateName(fingerprintSession.playerState))
                .append("|uiMode=").append(RuntimeEnums.getSurfaceModeName(fingerprintSession.overlay.code)).append("|mediaType=");
        MediaSource2 fingerprintMedia = fingerprintSession.media;
        String fingerprint = builder.append(fingerprintMedia == null ? "" : (Object) fingerprintMedia.type)
                .append("|shellAttached=").append(shellState.shellVisible).toString();
        RecoveryPlanner planner = recoveryPlanner;
        long now = System.currentTimeMillis();
        if (fingerprint == null) {
            fingerprint = "";
        }
        // 同一指纹在 10 分钟窗口内重复超过 3 次时提升为告警。
        long windowStart;
        if (!fingerprint.equals(planner.lastFingerprint) || (windowStart = planner.windowStartMs) <= 0L
                || now - windowStart > 600000L) {
            planner.lastFingerprint = fingerprint;
            planner.windowStartMs = now;
            planner.repeatCount = 0;
        }
        // For example, the same fingerprint seen at 0, 60 s, 120 s and 180 s reaches a repeat
        // count of 4 and is logged as a warning. A different fingerprint or a gap over 600000 ms
        // resets the count to 1.
        int repeat = planner.repeatCount + 1;
        planner.repeatCount = repeat;
        boolean repeated = repeat > 3;
        int repeatInWindow = Math.max(0, repeat);
        StringBuilder detailBuilder = LogText.start("reason=", reason, " serviceHealthy=true projectionStatus=")
                .append(record == null ? "" : String.valueOf(record.state))
                .append(" projectionResult=").append(result == null ? "" : String.valueOf(result.state))
                .append(" sessionPhase=").append(RuntimeEnums.getPipelineStateName(session.phase))
                .append(" playerState=").append(CastHelpers.playerStateName(session.playerState))
                .append(" uiMode=").append(RuntimeEnums.getSurfaceModeName(session.overlay.code)).append(" mediaType=");
        MediaSource2 media = session.media;
        String detail = detailBuilder.append(media != null ? media.type : empty).append(" playbackShellAttached=")
                .append(shellState.shellVisible).append(" action=").append(action).append(" fingerprint=")
                .append(fingerprint).append(" repeatInWindow=").append(repeatInWindow).toString();
        if (repeated) {
            diagnosticsLog.warn("runtime-reconcile", "dirty-state-repaired", detail);
        } else {
            diagnosticsLog.debug("runtime-reconcile", "dirty-state-repaired", detail);
        }
    }

    /**
     * Registers a listener and, only if it was newly added, sends a notification so the listener
     * receives the current state.
     */
    public final synchronized void addListener(EventListener listener) {
        if (stateListeners.addItem(listener)) {
            notifyState("listener-added");
        }
    }

    /**
     * Creates an external mirror request for source and requestId, with an 8000 ms timeout. The
     * stored admission is used only if the runtime is available, a shell exists and
     * startGeneration has not changed since it was read; otherwise open-app-required is passed.
     * Empty identity throws IllegalArgumentException.
     */
    public final ExternalMirrorSession createMirrorSession(String source, String requestId, boolean persistent) {
        if (source.isEmpty() || requestId == null || requestId.isEmpty()) {
            throw new IllegalArgumentException("mirror identity required");
        }
        long generation;
        synchronized (this) {
            generation = startGeneration;
        }
        boolean mirrorAvailable = isAvailable();
        ReceiverReadiness admission;
        synchronized (this) {
            admission = mirrorAvailable && runtimeShell != null && generation == startGeneration
                    ? stateStore.getStatus().admission
                    : ReceiverReadiness.openAppRequired("\u63a5\u6536\u7aef\u6682\u4e0d\u53ef\u7528");
        }
        ReceiverEndpoint request = new ReceiverEndpoint(requestId, "external:".concat(source), source, "video",
                source.concat(" \u955c\u50cf"), "external", "external-mirror", 8000L);
        ExternalMirrorSession mirror = new ExternalMirrorSession(this, request, generation, persistent);
        projectionController.startExternalMirror(request, admission);
        return mirror;
    }

    /**
     * Collects runtime flags, health, config, shell state and the side-effect snapshot into a
     * SessionInput. A session with generation 0 or below is stored as null, and a copy is returned
     * so later changes to the builder do not leak.
     */
    public final SessionInput buildStateInput(ReceiverState session, SessionStats publisher) {
        SessionInput input = new SessionInput();
        input.session = playerStatus;
        input.mediaInfo = serviceHealth;
        input.launchRequested = appForeground;
        input.autoLaunchAllowed = playerUiReady;
        input.overlayAllowed = backgroundServiceActive;
        input.networkAvailable = available;
        input.alreadyConnected = starting;
        input.settings = config;
        input.playerInfo = session == null || session.generation <= 0L ? null : session;
        input.sessionEvent = publisher;
        input.sessionState = shellState;
        return new SessionInput(input);
    }

    /**
     * Offers a projection request with the same admission rule as createMirrorSession, but returns
     * the controller's record instead of a mirror session.
     */
    public final RequestRecord offerProjection(ReceiverEndpoint request, long generation) {
        boolean mirrorAvailable = isAvailable();
        ReceiverReadiness admission;
        synchronized (this) {
            admission = mirrorAvailable && runtimeShell != null && generation == startGeneration
                    ? stateStore.getStatus().admission
                    : ReceiverReadiness.openAppRequired("\u63a5\u6536\u7aef\u6682\u4e0d\u53ef\u7528");
        }
        return projectionController.startExternalMirror(request, admission);
    }

    /**
     * Idle for generation means the tracked session has that generation, no non-terminal
     * projection is active, and the phase is 1, 13, 14, 15 or 17.
     */
    public final synchronized boolean isSessionIdle(long generation) {
        ReceiverState session = receiverStateStore.getState();
        if (session.generation != generation) {
            return false;
        }
        RequestRecord record = projectionController.getCurrentState();
        if (record != null && !record.isTerminal()) {
            return false;
        }
        int phase = session.phase;
        return phase == 13 || phase == 14 || phase == 1 || phase == 15 || phase == 17;
    }

    /**
     * Admission goes through the DLNA service when one exists and straight to the projection
     * controller otherwise; the notification is sent under the lock afterwards.
     */
    public final void setProjectionAdmission(boolean accepted) {
        PlayerHandle service;
        synchronized (this) {
            service = dlnaService;
        }
        if (service != null) {
            service.setAdmission(accepted);
        } else {
            projectionController.setAdmission("", accepted);
        }
        synchronized (this) {
            notifyState(accepted ? "projection-admission-accepted" : "projection-admission-rejected");
        }
    }

    /**
     * Raising the serial invalidates any CompletionPlan handed out earlier; the posted completion
     * task is also removed.
     */
    public final void cancelCompletion() {
        completionSerial += 1L;
        completionGeneration = 0L;
        Handler handler = mainHandler;
        if (handler != null) {
            handler.removeCallbacks(completionTask);
        }
    }

    public final void postIdle() {
        Handler handler = mainHandler;
        if (handler == null) {
            return;
        }
        handler.post(new EligibilityTask(this, 1));
    }

    /**
     * Raising the foreground generation invalidates any commit still waiting or already running,
     * since commitBackground compares generations.
     */
    public final void cancelBackgroundCommit() {
        foregroundSources.generation += 1L;
        Handler handler = mainHandler;
        if (handler != null) {
            OwnerCallTask pending = pendingBackgroundCommit;
            if (pending != null) {
                handler.removeCallbacks(pending);
            }
        }
        pendingBackgroundCommit = null;
    }

    /**
     * Posts a background commit 1200 ms later, replacing any pending one, so a quick return to the
     * foreground cancels it. Without a main handler, the commit runs at once.
     */
    public final void scheduleBackgroundCommit(String reason, boolean mayPause) {
        String label = reason == null ? "app-background" : reason;
        ForegroundSources sources = foregroundSources;
        long generation = 1L + sources.generation;
        sources.generation = generation;
        Handler handler = mainHandler;
        if (handler == null) {
            commitBackground(generation, label, mayPause);
            return;
        }
        OwnerCallTask pending = pendingBackgroundCommit;
        if (pending != null) {
            handler.removeCallbacks(pending);
        }
        handler.postDelayed(pendingBackgroundCommit = new OwnerCallTask(this, generation, mayPause, label),
                1200L);
    }

    public final void cancelStatusSync() {
        statusSyncDueMs = 0L;
        Handler handler = mainHandler;
        if (handler != null) {
            handler.removeCallbacks(statusSyncTask);
        }
    }

    public final void refreshPublisher(String reason) {
        String key = "refresh-publisher:".concat(reason);
        EligibilityTask task = new EligibilityTask(this, 0);
        taskRunner.enqueue(key, "refresh-publisher", task);
    }

    /**
     * Clears the current media facts for mediaGeneration through the DLNA service when present, or
     * through the session otherwise. No session, a generation of 0 or below, or a
     * RuntimeException, which is logged, gives false.
     */
    public final boolean clearCurrentMedia(PlaybackSession session, PlayerHandle service, long mediaGeneration,
                                           String reason) {
        if (session != null && mediaGeneration > 0L) {
            try {
                return service != null ? service.clearCurrentMedia(mediaGeneration, reason)
                        : session.clearMediaFacts(mediaGeneration, reason);
            } catch (RuntimeException e) {
                String detail = "reason=" + reason + " expectedGeneration=" + mediaGeneration + " error="
                        + e.getClass().getSimpleName();
                diagnosticsLog.warn("runtime-session", "clear-current-media-failed", detail);
                return false;
            }
        }
        return false;
    }

    /**
     * Marks the projection controller ready under its lock, or clears the flag, and then notifies
     * listeners.
     */
    public final void setPlayerUiReady(boolean ready) {
        playerUiReady = ready;
        if (ready) {
            ProjectionSession session = this.projectionController;
            synchronized (session) {
                session.markReady();
            }
        } else {
            this.projectionController.clearReadyFlag();
        }
        notifyState("player-ui-ready");
    }

    /**
     * Removing the last listener also drops any pending state and dispatch flag, so a stale
     * dispatch does not stay pending.
     */
    public final synchronized void removeListener(EventListener listener) {
        if (!stateListeners.removeItem(listener)) {
            return;
        }
        if (stateListeners.isEntryEmpty()) {
            pendingState = null;
            dispatchPending = false;
        }
        notifyState("listener-removed");
    }

    /**
     * Stores the flag in a copied config and applies it outside the lock to the receiver, or to
     * the session when there is no receiver. The loop repeats until the receiver, session and flag
     * read under the lock match what was applied, for example when a second call flips the flag
     * meanwhile.
     */
    public final void setVideoEnhancement(boolean enabled) {
        CastReceiver receiver;
        PlaybackSession session;
        synchronized (this) {
            SessionConfig copy = config.copy();
            copy.cacheEnabled = enabled;
            config = new SessionConfig(copy);
            receiver = runtimeShell;
            session = playbackSession;
            notifyState("video-quality-enhancement");
        }
        while (true) {
            if (receiver != null) {
                receiver.setVideoQualityEnhancement(enabled);
            } else if (session != null) {
                session.setControlsLocked(enabled);
            }
            synchronized (this) {
                boolean latest = config.cacheEnabled;
                if (receiver == runtimeShell && session == playbackSession && enabled == latest) {
                    return;
                }
                receiver = runtimeShell;
                session = playbackSession;
                enabled = latest;
            }
        }
    }

    /**
     * Commits the move to background only if generation is still the latest and no foreground
     * source is left; otherwise the commit is logged as stale. It clears foreground and UI
     * readiness, then refreshes the publisher and may enqueue a pause after the lock is released.
     */
    public final void commitBackground(long generation, String reason, boolean mayPause) {
        PlaybackSession pauseTarget;
        synchronized (this) {
            ForegroundSources sources = foregroundSources;
            if (generation != sources.generation || !((HashSet) sources.sources).isEmpty()) {
                diagnosticsLog.debug("runtime-lifecycle", "stale-background-commit-ignored",
                        "generation=" + generation + " reason=" + reason + " foregroundSources="
                                + ((HashSet) foregroundSources.sources).size());
                return;
            }
            pauseTarget = null;
            pendingBackgroundCommit = null;
            boolean shouldPause = false;
            appForeground = false;
            setPlayerUiReady(false);
            shellState = shellState.withDetailReset(reason);
            if ("playback-shell-closing".equals(reason)) {
                recordShellTransition(shellClock.detachEvent(System.currentTimeMillis()), reason);
            }
            // A pause is requested only when mayPause is set, a shell and session exist, the
            // player status reason is 5, the media is not an image, and the config's
            // pauseOnBackground is true.
            if (mayPause) {
                if (runtimeShell != null && playbackSession != null) {
                    IdSequence status = playerStatus;
                    if (status != null && status.reason == 5) {
                        MediaSource2 media = (MediaSource2) status.source;
                        if (media == null || media.type != MediaType.IMAGE) {
                            shouldPause = config.pauseOnBackground;
                        }
                    }
                }
                if (shouldPause) {
                    pauseTarget = playbackSession;
                }
            }
            notifyState(reason);
        }
        refreshPublisher(reason);
        if (pauseTarget != null) {
            DispatchTask task = new DispatchTask(this, pauseTarget, 7);
            taskRunner.enqueue("pause-playback-background", "pause-playback-background", task);
        }
    }

    /**
     * Exits the receiver session under the lock, capturing the session, service and media
     * generation first, since exiting may change them. Playback is then stopped and the media
     * cleared outside the lock, and a RuntimeException from stop is ignored so clearing still
     * runs.
     */
    public final void stopForShellClosing(String reason) {
        PlaybackSession session;
        PlayerHandle service;
        long mediaGeneration;
        synchronized (this) {
            session = playbackSession;
            service = dlnaService;
            mediaGeneration = session == null ? 0L : session.mediaGeneration;
            exitReceiver(reason);
        }
        if (session == null) {
            return;
        }
        try {
            diagnosticsLog.debug("runtime-shell", "stop-playback-for-shell-closing", "reason=".concat(reason));
            session.stop(false, null, -1L, -1L);
        } catch (RuntimeException ignored) {
        }
        clearCurrentMedia(session, service, mediaGeneration, reason);
    }
}
