package cast.extension;

import android.content.Context;

import app.cache.net.RuntimeSessionBridge;
import app.capability.PlaybackSession;
import app.capability.ServiceModule;
import app.cast.CastLog;
import app.cast.CodeSource;
import app.cast.EventSink;
import app.cast.EventSink2;
import app.cast.Finder;
import app.cast.OperationKey;
import app.cast.OperationResult;
import app.cast.PlaybackCallbacks;
import app.cast.ProjectionSession;
import app.cast.ReceiverSettings;
import app.cast.SessionStore;
import app.cast.StatusProvider;
import app.cast.StatusSnapshot;
import app.cast.timer.SessionHost;
import app.player.ui.PlaybackControlHolder;
import app.playback.PlaybackAdapter;
import app.settings.LoadLimiter;
import app.state.OverlaySink;
import app.task.RuntimeStateHolder;
import app.task2.PositionTracker;
import app.update.MediaItemCard;
import com.pelvilia.receiver.player.exolegacy.CastReceiverSupport;
import fenribex.SyncSink;
import http.AppInfo;
import options.SendOptions;
import pritetia.upload.EventSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Owner of the DLNA stack of one receiver generation (the runtime knows it as its DLNA service).
 * prepare() builds the ReceiverSession bundle: the UPnP services registered with SoapUtils
 * (AVTransport, RenderingControl, ConnectionManager, CastExtension:2), the GENA publisher and
 * the HTTP server. activate() takes the Wi-Fi multicast lock, starts HTTP, then publishes over
 * SSDP on the bound port. Each publish gets a new session id, so restart work queued for an
 * older one can tell that it is stale. Settings pushed by the runtime are kept in a
 * PublisherConfig that is applied to the current services.
 */
public final class PlayerHandle implements SessionGateway {
    /** Candidate HTTP ports; the server falls back to an ephemeral port when all are taken. */
    public static final int[] HTTP_PORTS = {49152, 49153, 49154};

    public final Context appContext;
    public final PlaybackSession session;
    public final boolean autoStart;
    public final StatusProvider statusProvider;
    public final ProjectionSession admission;
    public final CastLog logger = new CastLog(false);
    public final CastLog eventLog = logger;
    public final CastHandler castHandler = new CastHandler(0);
    public final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "cast-dlna-service");
        thread.setDaemon(true);
        return thread;
    });
    public final ScreenWakeMonitor screenWake = new ScreenWakeMonitor();
    public final ArrayList<PositionTracker> listeners = new ArrayList<>();

    public volatile ReceiverSettings settings;
    public RuntimeStateHolder callback;
    public PublisherConfig publisherConfig;
    public ReceiverSession routeState;
    public DlnaHttpServer httpServer;
    public SsdpPublisher ssdpPublisher;
    public SsdpPublisher publisher;
    public UpnpEventPublisher ssdp;
    public DlnaRenderer renderer;
    public CastExtensionService service;
    /** Directed discovery: leases, pairing tickets and the publication it describes. */
    public AudioWatchdog advertiser;
    public ModeController modeController;

    public long activeSessionId;
    public DlnaHttpServer activePlayService;
    public SsdpPublisher activeMetadataCache;
    public PublisherRestartPolicy pendingRestart;
    public PublisherSession pendingSession;
    public boolean released;
    public boolean verbose;
    public boolean admissionOpen = true;
    public String statusMessage = "";
    public String healthMessage = "";
    public String reason = "";
    public int emptyPublicationSamples;
    public int ssdpFailureSamples;
    public volatile StatusSnapshot statusSnapshot = StatusSnapshot.withError("");
    public volatile StatusSnapshot availabilityStatus;
    public volatile StatusSnapshot health = StatusSnapshot.withError("");
    /** While set, the health-check loop (app.cast.timer.DispatchTask kind 24) republishes every 5 s. */
    public volatile boolean healthCheckRunning;

    public PlayerHandle(Context context, PlaybackSession session, boolean autoStart, StatusProvider statusProvider,
                        ProjectionSession admission, EventSink eventSink) {
        this.appContext = context;
        this.session = session;
        this.autoStart = autoStart;
        this.statusProvider = statusProvider;
        this.admission = admission;
        this.publisherConfig = new PublisherConfig(0L, null, null, null, null, eventSink, null, null, null, null,
                null, null, null, null, null, null, null, null, null);
    }

    /** The default query parser of the debug routes: the decoded value of name, or "". */
    public static String queryParam(String query, String name) {
        String value = DlnaUtils.parseQueryString(query == null ? "" : query).get(name);
        return value == null ? "" : value;
    }

    public final synchronized void setCallback(RuntimeStateHolder callback) {
        this.callback = callback;
    }

    /**
     * Builds the bundle unless one is ready; the HTTP server and SSDP are started by activate().
     * The device's UDN is the settings' session id.
     */
    public final synchronized void prepare() {
        if (routeState != null && !released) return;
        released = false;
        ReceiverSettings current = settings != null ? settings : shellSettings();
        settings = current;
        verbose = current.verbose;
        // Without a configured id a fresh UDN is made once and kept, so a restart publishes the
        // same device again.
        if (current.sessionId == null || current.sessionId.length() == 0) {
            current.setSessionId(UUID.randomUUID().toString());
        }
        String udn = current.sessionId;
        advertiser = new AudioWatchdog(current.bufferCount, logger);
        advertiser.listener = new LifecycleListener(this);
        modeController = new ModeController(current.bufferCount, advertiser, advertiser);
        AdaptiveCodecFactory volume = new AdaptiveCodecFactory(100, false);
        EventSession metadata = new EventSession();
        UpnpEventPublisher events = new UpnpEventPublisher(session, metadata, volume, logger);
        renderer = new DlnaRenderer(session, events, logger, current.speedWindowMs);
        service = new CastExtensionService(session, new PlaybackEndPolicy(), statusProvider, admission,
                current.mediaOptions, publisherConfig.eventSink, publisherConfig.sessionStore);
        SoapUtils soap = new SoapUtils();
        soap.services.add(renderer);
        soap.services.add(new RenderingControlService(volume, events, new DlnaVolumeLimiter(appContext, logger)));
        soap.services.add(new ConnectionManagerService());
        soap.services.add(service);
        if (session != null) {
            session.addListener(events);
            session.addListener(renderer.speedContinuity);
        }
        DeviceRequestStats stats = new DeviceRequestStats("uuid:" + udn);
        DebugHttpHandler debug = new DebugHttpHandler(current, session, statusProvider, admission,
                new DebugFaultRouter(this, 0));
        // Kind 16: the device description (UDN, friendly name, services registered at run time).
        PlaybackAdapter device = new PlaybackAdapter(16, new CastLogSink(0), udn, current.deviceName);
        httpServer = new DlnaHttpServer(device, soap, events, debug, stats, HTTP_PORTS, true, logger, modeController);
        ssdp = events;
        routeState = new ReceiverSession(udn, stats, httpServer.castProtocol, advertiser,
                new ListenerAdapter(1, advertiser), modeController, device, soap, metadata,
                volume, events, renderer.route, service, debug, httpServer);
        publisherConfig = publisherConfig.copyWithTargets(renderer.route, service, debug);
        publisherConfig.apply();
    }

    /**
     * Until settings are applied, the receiver's own (its device name, the stable device id the
     * UDN is made of, the app's build info), copied so that nothing here changes them.
     */
    private ReceiverSettings shellSettings() {
        if (statusProvider instanceof app.cache.net.ReceiverRuntime) {
            app.cast.CastReceiver shell = ((app.cache.net.ReceiverRuntime) statusProvider).runtimeShell;
            if (shell != null && shell.settings != null) {
                return new ReceiverSettings(shell.settings);
            }
        }
        return new ReceiverSettings();
    }

    /**
     * Takes the multicast lock, starts the HTTP server and publishes the device over SSDP on the
     * port it bound. A failure is kept in the health and rethrown.
     */
    public final void activate() {
        prepare();
        DlnaHttpServer server;
        synchronized (this) {
            server = httpServer;
            routeState.active = true;
        }
        if (appContext != null) castHandler.acquireMulticastLock(appContext);
        try {
            server.start();
        } catch (RuntimeException error) {
            castHandler.releaseMulticastLock();
            synchronized (this) { healthMessage = server.startError; }
            refreshStatus();
            throw error;
        }
        publish("service-start");
        startHealthCheck();
        if (appContext != null) screenWake.register(appContext, new DebugFaultRouter(this, 1));
        markChanged("service-start");
    }

    private Thread healthCheck;

    /** Re-announces every 5 s while the service runs (DispatchTask kind 24); a lost publisher is rebuilt. */
    private synchronized void startHealthCheck() {
        if (healthCheckRunning) return;
        healthCheckRunning = true;
        healthCheck = new Thread(new app.cast.timer.DispatchTask(24, this), "cast-dlna-health");
        healthCheck.setDaemon(true);
        healthCheck.start();
    }

    /** A new SSDP publisher for the running server, under a new session id. */
    public final void publish(String why) {
        SsdpPublisher next;
        synchronized (this) {
            if (released || httpServer == null || !httpServer.isRunning()) return;
            SsdpPublisher previous = ssdpPublisher;
            if (previous != null) previous.stop("republish");
            // The publisher's name is the device UUID that its USNs carry.
            next = new SsdpPublisher(new CastReceiverSupport(appContext, 25), routeState.sessionId, httpServer.getPort(),
                    logger, SendOptions.defaults(), modeController);
            ssdpPublisher = next;
            publisher = next;
            activeSessionId = ++PublisherSession.COUNTER[0];
            activePlayService = httpServer;
            activeMetadataCache = next;
            routeState.ssdpPublisher = next;
            routeState.ready = true;
        }
        next.start(why);
    }

    public final synchronized PublisherSession getCurrentSession() {
        return new PublisherSession(activeSessionId, httpServer, ssdpPublisher);
    }

    public final synchronized boolean isCurrentSession(PublisherSession candidate) {
        return candidate != null && !released && candidate.sessionId == activeSessionId
                && candidate.server == httpServer && candidate.connection == ssdpPublisher;
    }

    /**
     * A restart of the publisher of the given session, due within delay ms; null when that
     * session is no longer current. Its deadline tracker is registered until it ends.
     */
    public final synchronized PublisherRestartPolicy createRestartPolicy(long sessionId, DlnaHttpServer server,
            SsdpPublisher connection, long delay, int attempts, String why, String restartedEvent,
            String failedEvent, String readyEvent, String readyFailedEvent) {
        if (released || sessionId != activeSessionId || server != httpServer || connection != ssdpPublisher) return null;
        long now = System.nanoTime() / 1000000L;
        PositionTracker deadline = new PositionTracker(now, now + Math.max(0L, delay), (byte) 0);
        PublisherRestartPolicy policy = new PublisherRestartPolicy(sessionId, server, connection, deadline, delay,
                attempts, why, restartedEvent, failedEvent, readyEvent, readyFailedEvent);
        if (pendingRestart != null) listeners.remove(pendingRestart.positionTracker);
        listeners.add(deadline);
        pendingRestart = policy;
        return policy;
    }

    public final synchronized boolean isCurrentRestart(PublisherRestartPolicy policy) {
        return policy != null && policy == pendingRestart && !released && policy.id == activeSessionId;
    }

    /** Runs the readiness check of the restart (DlnaTask kind 3) after delayMs on the worker. */
    public final void schedulePublisher(PublisherRestartPolicy policy, long delayMs) {
        scheduleRetry(policy, delayMs);
    }

    public final void scheduleRetry(PublisherRestartPolicy policy, long delayMs) {
        final DlnaTask check = new DlnaTask(this, policy, 3);
        final long wait = Math.max(0L, delayMs);
        worker.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (wait > 0L) TimeUnit.MILLISECONDS.sleep(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
                check.run();
            }
        });
    }

    public final synchronized void abandonRestart(PublisherRestartPolicy policy) {
        if (policy == null) return;
        listeners.remove(policy.positionTracker);
        if (pendingRestart == policy) pendingRestart = null;
    }

    public final void finishRestart() {
        PublisherRestartPolicy policy;
        synchronized (this) {
            policy = pendingRestart;
            pendingRestart = null;
            if (policy != null) listeners.remove(policy.positionTracker);
        }
        if (policy != null) logger.debug("dlna-ssdp", policy.restartedEvent, "reason=" + policy.reason);
        markChanged("publisher-restart");
    }

    public final void failRestart(PublisherRestartPolicy policy, String error) {
        reportFailure(policy, error);
    }

    public final void reportFailure(PublisherRestartPolicy policy, String error) {
        synchronized (this) {
            abandonRestart(policy);
            statusMessage = error == null ? "" : error;
            healthMessage = statusMessage;
        }
        logger.warn("dlna-ssdp", policy == null ? "publisher-restart-failed" : policy.failedEvent, statusMessage);
        markChanged("publisher-restart-failed");
    }

    /** Sends a fresh round of alive notifications; false when nothing is published. */
    public final boolean republish() {
        return wake("manual-republish");
    }

    public final boolean republish(String why) {
        SsdpPublisher current;
        synchronized (this) {
            current = ssdpPublisher;
        }
        if (current == null || httpServer == null || !httpServer.isRunning()) {
            publish(why);
            synchronized (this) { current = ssdpPublisher; }
            markChanged(why);
            return current != null;
        }
        current.refresh(why);
        markChanged(why);
        return true;
    }

    /** Re-announces after the screen wakes, the app comes back or a manual republish; false when nothing is published. */
    public final boolean wake(String why) {
        SsdpPublisher current;
        synchronized (this) {
            current = ssdpPublisher;
        }
        boolean published = republish(why);
        // A refresh of an unchanged state sends nothing: the woken device announces its current state again.
        if (current != null) {
            synchronized (current) {
                if (current.isPublishing() && current.network.isNormal()) {
                    current.sendNotify(current.state, "ssdp:alive", SsdpPublisher.sanitizeLabel(why), current.generation, 0L, null);
                }
            }
        }
        return published;
    }

    public final void reconfigureDiscovery() {
        republish("discovery-visibility");
    }

    public final void reconcile(String why) {
        republish(why);
    }

    /** The discovery mode changed: publish again under the new visibility. */
    public final void refresh() {
        reconfigureDiscovery();
    }

    /** The network scope of directed discovery changed; its tickets were rotated. */
    public final void onScopeChanged() {
        markChanged("discovery-scope-changed");
    }

    /** A phone claimed a pairing ticket and holds a lease now. */
    public final void onPairingAuthorized() {
        markChanged("pairing-authorized");
    }

    /** Stops and rebuilds the whole stack. */
    public final void restart(String why) {
        logger.debug("dlna", "service-restart", "reason=" + why);
        stopStack("restart-" + why);
        activate();
    }

    /**
     * The receiver left playback (its session is already stopped): the renderer forgets its
     * media and subscribers hear the new transport state. The DLNA service itself keeps running.
     */
    public final void stop(long generation, String why) {
        DlnaRenderer current;
        synchronized (this) {
            current = renderer;
        }
        logger.debug("dlna", "playback-exit", "generation=" + generation + " reason=" + why);
        if (current != null) current.clear();
    }

    /**
     * Clears the playback session's media of that generation (false when it is no longer the
     * current one); the renderer forgets its media as well.
     */
    public final boolean clearCurrentMedia(long mediaGeneration, String why) {
        boolean cleared = session != null && session.clearMediaFacts(mediaGeneration, why);
        DlnaRenderer current;
        synchronized (this) {
            current = renderer;
        }
        if (cleared && current != null) current.clear();
        return cleared;
    }

    public final void shutdown() {
        stopStack("shutdown");
    }

    /** Stops everything and frees the worker; the handle is not used again. */
    public final void release() {
        stopStack("release");
        synchronized (this) { released = true; }
        worker.shutdownNow();
    }

    /** Says byebye, stops SSDP, HTTP and GENA, takes their listeners off the session, and gives back the multicast lock. */
    public final void stopStack(String why) {
        SsdpPublisher ssdpToStop;
        DlnaHttpServer serverToStop;
        UpnpEventPublisher eventsToStop;
        DlnaRenderer rendererToStop;
        CastExtensionService serviceToStop;
        synchronized (this) {
            ssdpToStop = ssdpPublisher;
            serverToStop = httpServer;
            eventsToStop = ssdp;
            rendererToStop = renderer;
            serviceToStop = service;
            ssdpPublisher = null;
            publisher = null;
            activeSessionId = ++PublisherSession.COUNTER[0];
            pendingRestart = null;
            healthCheckRunning = false;
            if (healthCheck != null) {
                healthCheck.interrupt();
                healthCheck = null;
            }
            listeners.clear();
            if (routeState != null) {
                routeState.active = false;
                routeState.ready = false;
                routeState.ssdpPublisher = null;
                routeState.closed = true;
            }
            // The next prepare builds a fresh bundle; stopped servers are not started again.
            routeState = null;
        }
        if (appContext != null) screenWake.unregister(appContext);
        if (ssdpToStop != null) ssdpToStop.stop(why);
        if (serverToStop != null) serverToStop.stop();
        if (eventsToStop != null) eventsToStop.stop();
        if (session != null && eventsToStop != null) {
            session.removeListener(eventsToStop);
            session.removeListener(rendererToStop.speedContinuity);
            session.removeListener(serviceToStop.listener);
        }
        castHandler.releaseMulticastLock();
        markChanged(why);
    }

    /** Rebuilds the health from the HTTP server and SSDP publisher. */
    public final void refreshStatus() {
        DlnaHttpServer server;
        SsdpPublisher current;
        String message;
        synchronized (this) {
            server = httpServer;
            current = ssdpPublisher;
            message = healthMessage;
        }
        boolean httpRunning = server != null && server.isRunning();
        int port = httpRunning ? server.getPort() : 0;
        boolean publishing = current != null && current.isPublishing() && emptyPublicationSamples == 0
                && ssdpFailureSamples == 0;
        List<String> locations = current == null ? new ArrayList<String>() : current.getLocations();
        boolean healthy = httpRunning && publishing && !locations.isEmpty() && message.length() == 0;
        // The SSDP side: what was sent, the send policy and each interface's responder.
        String ssdpJson = "{}";
        if (current != null) {
            List<DiscoveryStatus> interfaces = new ArrayList<DiscoveryStatus>();
            for (SsdpResponder responder : current.getInterfaces()) {
                interfaces.add(responder.getStatus());
            }
            ssdpJson = current.sentLog.toJson(current.config, interfaces, "{}");
        }
        StatusSnapshot snapshot = new StatusSnapshot(healthy, pendingRestart != null, httpRunning, port, publishing,
                locations, message, ssdpJson, "{}", "NOOP", reason, 0L, "", "{}");
        synchronized (this) {
            statusSnapshot = snapshot;
            availabilityStatus = snapshot;
            health = snapshot;
        }
    }

    public final void markChanged(String why) {
        synchronized (this) { reason = why == null ? "" : why; }
        refreshStatus();
    }

    public final void setReason(String why) {
        markChanged(why);
    }

    public final synchronized void setAdmission(boolean open) {
        admissionOpen = open;
    }

    /** The JSON answer of a debug fault route: the action and the health after it. */
    public final AppInfo debugResponse(String action) {
        StatusSnapshot snapshot = statusSnapshot;
        return AppInfo.ok("application/json; charset=utf-8",
                "{\"handled\":true,\"action\":\"" + action + "\",\"status\":" + snapshot.toJson() + "}\n");
    }

    public final void applyReceiverSettings(ReceiverSettings next) {
        if (next == null) return;
        synchronized (this) {
            settings = next;
            verbose = next.verbose;
            if (modeController != null) modeController.setMode(next.bufferCount);
        }
        applySpeedWindow(next.speedWindowMs);
        reconfigureDiscovery();
    }

    public final void applySpeedWindow(long windowMs) {
        DlnaRenderer current = renderer;
        if (current == null) return;
        synchronized (current.speedContinuity) {
            current.speedContinuity.windowMs = Math.max(0L, windowMs);
        }
    }

    public final synchronized void applyVerbose(boolean enabled) {
        verbose = enabled;
    }

    public final synchronized void applyCodeSource(CodeSource codeSource) {
        PublisherConfig c = publisherConfig;
        applyConfig(new PublisherConfig(c.id + 1L, c.mediaRoute, c.service, c.debugHttpHandler, codeSource, c.eventSink, c.sessionStore, c.serviceModule, c.castHandler, c.eventSink2, c.finder, c.overlaySink, c.loadLimiter, c.sessionHost, c.gestureOptions, c.capabilityConfig, c.primaryCallbacks, c.secondaryCallbacks, c.sessionBridge));
    }

    public final synchronized void attachContext(EventSink eventSink) {
        PublisherConfig c = publisherConfig;
        applyConfig(new PublisherConfig(c.id + 1L, c.mediaRoute, c.service, c.debugHttpHandler, c.codeSource, eventSink, c.sessionStore, c.serviceModule, c.castHandler, c.eventSink2, c.finder, c.overlaySink, c.loadLimiter, c.sessionHost, c.gestureOptions, c.capabilityConfig, c.primaryCallbacks, c.secondaryCallbacks, c.sessionBridge));
    }

    /** The scaling mode; a mode that is the runtime's session bridge is also the debug session. */
    public final synchronized void applyMode(SessionStore mode) {
        PublisherConfig c = publisherConfig;
        RuntimeSessionBridge bridge = mode instanceof RuntimeSessionBridge ? (RuntimeSessionBridge) mode : c.sessionBridge;
        applyConfig(new PublisherConfig(c.id + 1L, c.mediaRoute, c.service, c.debugHttpHandler, c.codeSource, c.eventSink, mode, c.serviceModule, c.castHandler, c.eventSink2, c.finder, c.overlaySink, c.loadLimiter, c.sessionHost, c.gestureOptions, c.capabilityConfig, c.primaryCallbacks, c.secondaryCallbacks, bridge));
    }

    public final synchronized void setRuntimeConfig(ServiceModule module) {
        PublisherConfig c = publisherConfig;
        applyConfig(new PublisherConfig(c.id + 1L, c.mediaRoute, c.service, c.debugHttpHandler, c.codeSource, c.eventSink, c.sessionStore, module, c.castHandler, c.eventSink2, c.finder, c.overlaySink, c.loadLimiter, c.sessionHost, c.gestureOptions, c.capabilityConfig, c.primaryCallbacks, c.secondaryCallbacks, c.sessionBridge));
    }

    public final synchronized void applyListenerRegistry(CastHandler registry) {
        PublisherConfig c = publisherConfig;
        applyConfig(new PublisherConfig(c.id + 1L, c.mediaRoute, c.service, c.debugHttpHandler, c.codeSource, c.eventSink, c.sessionStore, c.serviceModule, registry, c.eventSink2, c.finder, c.overlaySink, c.loadLimiter, c.sessionHost, c.gestureOptions, c.capabilityConfig, c.primaryCallbacks, c.secondaryCallbacks, c.sessionBridge));
    }

    public final synchronized void bindCallbacks(EventSink2 callbacks) {
        PublisherConfig c = publisherConfig;
        applyConfig(new PublisherConfig(c.id + 1L, c.mediaRoute, c.service, c.debugHttpHandler, c.codeSource, c.eventSink, c.sessionStore, c.serviceModule, c.castHandler, callbacks, c.finder, c.overlaySink, c.loadLimiter, c.sessionHost, c.gestureOptions, c.capabilityConfig, c.primaryCallbacks, c.secondaryCallbacks, c.sessionBridge));
    }

    public final synchronized void bindStatusListener(Finder finder) {
        PublisherConfig c = publisherConfig;
        applyConfig(new PublisherConfig(c.id + 1L, c.mediaRoute, c.service, c.debugHttpHandler, c.codeSource, c.eventSink, c.sessionStore, c.serviceModule, c.castHandler, c.eventSink2, finder, c.overlaySink, c.loadLimiter, c.sessionHost, c.gestureOptions, c.capabilityConfig, c.primaryCallbacks, c.secondaryCallbacks, c.sessionBridge));
    }

    public final synchronized void setBridge(OverlaySink overlaySink, LoadLimiter loadLimiter) {
        PublisherConfig c = publisherConfig;
        applyConfig(new PublisherConfig(c.id + 1L, c.mediaRoute, c.service, c.debugHttpHandler, c.codeSource, c.eventSink, c.sessionStore, c.serviceModule, c.castHandler, c.eventSink2, c.finder, overlaySink, loadLimiter, c.sessionHost, c.gestureOptions, c.capabilityConfig, c.primaryCallbacks, c.secondaryCallbacks, c.sessionBridge));
    }

    public final synchronized void applyMetadata(SessionHost sessionHost) {
        PublisherConfig c = publisherConfig;
        applyConfig(new PublisherConfig(c.id + 1L, c.mediaRoute, c.service, c.debugHttpHandler, c.codeSource, c.eventSink, c.sessionStore, c.serviceModule, c.castHandler, c.eventSink2, c.finder, c.overlaySink, c.loadLimiter, sessionHost, c.gestureOptions, c.capabilityConfig, c.primaryCallbacks, c.secondaryCallbacks, c.sessionBridge));
    }

    public final synchronized void applyQuality(SyncSink syncSink) {
        PublisherConfig c = publisherConfig;
        applyConfig(new PublisherConfig(c.id + 1L, c.mediaRoute, c.service, c.debugHttpHandler, c.codeSource, c.eventSink, c.sessionStore, c.serviceModule, c.castHandler, c.eventSink2, c.finder, c.overlaySink, c.loadLimiter, c.sessionHost, syncSink, c.capabilityConfig, c.primaryCallbacks, c.secondaryCallbacks, c.sessionBridge));
    }

    public final synchronized void applyMediaInfo(app.capability.PlayerUiHost mediaInfo) {
        PublisherConfig c = publisherConfig;
        applyConfig(new PublisherConfig(c.id + 1L, c.mediaRoute, c.service, c.debugHttpHandler, c.codeSource, c.eventSink, c.sessionStore, c.serviceModule, c.castHandler, c.eventSink2, c.finder, c.overlaySink, c.loadLimiter, c.sessionHost, c.gestureOptions, mediaInfo, c.primaryCallbacks, c.secondaryCallbacks, c.sessionBridge));
    }

    public final synchronized void applyPrimaryProfile(PlaybackCallbacks callbacks) {
        PublisherConfig c = publisherConfig;
        applyConfig(new PublisherConfig(c.id + 1L, c.mediaRoute, c.service, c.debugHttpHandler, c.codeSource, c.eventSink, c.sessionStore, c.serviceModule, c.castHandler, c.eventSink2, c.finder, c.overlaySink, c.loadLimiter, c.sessionHost, c.gestureOptions, c.capabilityConfig, callbacks, c.secondaryCallbacks, c.sessionBridge));
    }

    public final synchronized void applySecondaryProfile(PlaybackCallbacks callbacks) {
        PublisherConfig c = publisherConfig;
        applyConfig(new PublisherConfig(c.id + 1L, c.mediaRoute, c.service, c.debugHttpHandler, c.codeSource, c.eventSink, c.sessionStore, c.serviceModule, c.castHandler, c.eventSink2, c.finder, c.overlaySink, c.loadLimiter, c.sessionHost, c.gestureOptions, c.capabilityConfig, c.primaryCallbacks, callbacks, c.sessionBridge));
    }

    /** The surface listener is the primary playback profile. */
    public final void setSurfaceListener(PlaybackCallbacks callbacks) {
        applyPrimaryProfile(callbacks);
    }

    /** The texture listener is the secondary playback profile. */
    public final void setTextureListener(PlaybackCallbacks callbacks) {
        applySecondaryProfile(callbacks);
    }

    /** Applies the current config again after the runtime swapped its views. */
    public final synchronized void refreshView() {
        publisherConfig.apply();
    }

    /** Keeps the config and pushes it into the current services. */
    public final void applyConfig(PublisherConfig next) {
        publisherConfig = next;
        next.apply();
    }

    @Override
    public final OperationResult startSession(OperationKey key, long timeoutMs, String file, String connectMethod,
                                              String scope, String bsid) {
        return service.startSession(key, timeoutMs, file, connectMethod, scope, bsid);
    }

    @Override
    public final OperationResult pollSessionState(OperationKey key, long readTimeoutMs) {
        return service.pollSessionState(key, readTimeoutMs);
    }

    @Override
    public final PlaybackControlHolder getCurrentMediaUrl(MediaItemCard body) {
        return service.getCurrentMediaUrl(body);
    }

    @Override
    public final OperationResult getProjectionPayload(MediaItemCard body, long readTimeoutMs) {
        return service.getProjectionPayload(body, readTimeoutMs);
    }

    @Override
    public final String toString() {
        return String.format(Locale.ROOT, "PlayerHandle{session=%d, released=%b}", activeSessionId, released);
    }

    /**
     * Turns the image group shown through this handle's extension service one page forward
     * (PlayerView's remote keys); false when there is no group or canvas, or the page cannot move.
     */
    public final boolean next(int trigger) {
        return turnPage(trigger, true);
    }

    /** Turns the image group one page back; false when it cannot move. */
    public final boolean previous(int trigger) {
        return turnPage(trigger, false);
    }

    private boolean turnPage(int trigger, boolean forward) {
        CastExtensionService current = service;
        if (current == null) {
            return false;
        }
        try {
            return current.turnImagePage(trigger, forward);
        } catch (IllegalArgumentException noGroup) {
            return false;
        }
    }
}
