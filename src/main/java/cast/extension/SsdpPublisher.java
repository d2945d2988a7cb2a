/*
 * Advertises the receiver over SSDP on each endpoint of the active network. buildState resolves
 * the active network into an endpoint state and records its identity in pendingSnapshot.
 * applyState compares that state with the published one, updates the watchdog's scope, sends
 * byebye for the old set, replaces the per-endpoint responders and queues alive notifications at
 * the configured delays. Each real change bumps generation, which sentLog records and every
 * notification carries. Notifications are sent only in the normal visibility mode, and
 * setVisibility switches modes with a matching byebye or alive. Public entry points lock the
 * publisher, and sendNotify also locks the notifier.
 */
package cast.extension;

import app.cast.CastLog;
import com.pelvilia.receiver.airplay.AirPlayStatusCodes;
import com.pelvilia.receiver.player.exolegacy.CastReceiverSupport;
import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import options.SendOptions;
import app.discovery.ServiceDiscoveryState;

public final class SsdpPublisher {

    /**
     * Null or blank input gives "unknown"; otherwise the text is trimmed and each space becomes a
     * hyphen, so " link up " gives "link-up". Tabs and other whitespace inside the text are kept.
     */
    public static String sanitizeLabel(String reason) {
        return reason != null && reason.trim().length() != 0 ? reason.trim().replace(' ', '-') : "unknown";
    }

    public final CastReceiverSupport context;

    /** Generation and signature of the most recently published state. */
    public final DiscoveryStatus2 sentLog = new DiscoveryStatus2();
    public final SsdpNotifier sender;

    public final ArrayList<SsdpResponder> endpoints;

    /**
     * Bumped by each state-changing publish, each stop and each accepted visibility change; the
     * unchanged path in applyState reuses the current value.
     */
    public long generation;

    public final String serverName;
    public SessionDiagnostics state;

    public final int port;

    public final CastLog logger;

    public final SendOptions config;
    public final ModeController network;

    public final CastReceiverSupport networkContext;
    /**
     * activeSnapshot is the network identity of the published state; pendingSnapshot is the
     * identity last resolved by buildState, which applyState then adopts.
     */
    public CompositeKey activeSnapshot = CompositeKey.EMPTY;
    public CompositeKey pendingSnapshot = CompositeKey.EMPTY;

    public SsdpPublisher(CastReceiverSupport context, String serverName, int port, CastLog logger,
            SendOptions config, ModeController network) {
        this.endpoints = new ArrayList<>();
        this.context = context;
        // A null server name, logger, config or network is replaced here, so later code uses these
        // fields directly; only context may stay null.
        this.serverName = serverName == null ? "" : serverName;
        this.port = port;
        this.logger = logger != null ? logger : new CastLog(false);
        this.config = config != null ? config : SendOptions.defaults();
        this.network = network != null ? network : ModeController.createDefault();
        this.networkContext = new CastReceiverSupport(this.config);
        // The empty initial state means the first start sends no byebye for an old set.
        this.state = new SessionDiagnostics(this.serverName, port,
                Collections.emptyList());
        this.sender = new SsdpNotifier(this.networkContext, this.logger,
                new CastReceiverSupport((Object) this), this.config);
    }

    /**
     * Has the side effect of setting pendingSnapshot, which applyState and onNetworkChanged read
     * right after; with no context the identity is EMPTY.
     */
    public final SessionDiagnostics buildState() {
        CompositeKey active = context == null
                ? CompositeKey.EMPTY : context.resolveActiveNetwork();
        pendingSnapshot = active;
        return SessionDiagnostics.createEndpoints(serverName, port,
                active.sortedItems);
    }

    /**
     * A delay of zero or less queues the task on the notify worker; a positive delay schedules it.
     * Each rejection path bumps rejectedTaskCount and records a failed notify event with a reason
     * label instead of throwing.
     */
    public final void sendNotify(SessionDiagnostics state, String type, String debugReason,
            long generation, long delayMs, ReadyGate latch) {
        SsdpNotifier notifier = sender;
        SessionDiagnostics callback = new SessionDiagnostics(this, latch);
        synchronized (notifier) {
            String threadName = Thread.currentThread().getName();
            notifier.setGeneration(generation);
            QueuedNotifyTask task = new QueuedNotifyTask(notifier,
                    new NotifyTask(notifier, generation, callback, state, type, debugReason, threadName, 0),
                    state, type, debugReason, generation, callback);
            if (delayMs <= 0L) {
                try {
                    notifier.notifyExecutor.execute(task);
                } catch (RejectedExecutionException e) {
                    notifier.rejectedTaskCount += 1L;
                    SsdpNotifier.recordNotify(task.listener, SsdpNotifier.createNotifyEvent(task.targets,
                            task.notificationSubtype, task.notificationType, task.generation, "worker-capacity"));
                }
            } else {
                // Pruning runs before the size check, so the limit counts only the futures that
                // remain.
                notifier.pruneFinishedTasks();
                // At most eight delayed notifications may be pending at once.
                if (notifier.delayedFutures.size() >= 8) {
                    notifier.rejectedTaskCount += 1L;
                    SsdpNotifier.recordNotify(callback, SsdpNotifier.createNotifyEvent(state, type, debugReason,
                            generation, "delayed-capacity"));
                } else {
                    try {
                        notifier.delayedFutures.add(notifier.delayedExecutor.schedule(
                                new NotifyTask(notifier, generation, callback, state, type, debugReason, task, 1),
                                delayMs, TimeUnit.MILLISECONDS));
                    } catch (RejectedExecutionException e) {
                        notifier.rejectedTaskCount += 1L;
                        SsdpNotifier.recordNotify(callback, SsdpNotifier.createNotifyEvent(state, type, debugReason,
                                generation, "scheduler-rejected"));
                    }
                }
            }
        }
    }

    public synchronized String getLocation() {
        return activeSnapshot.primary;
    }

    public synchronized java.util.List<String> getLocations() {
        return state.getEndpoints();
    }

    public synchronized java.util.List<SsdpResponder> getInterfaces() {
        return Collections.unmodifiableList(new ArrayList<>(endpoints));
    }

    /**
     * An empty endpoint list is not ready; otherwise every responder must report running, bound
     * and joined, and the first that does not gives false.
     */
    public synchronized boolean isAllReady() {
        if (endpoints.isEmpty()) {
            return false;
        }
        for (SsdpResponder interfaceResponder : endpoints) {
            DiscoveryStatus status = interfaceResponder.getStatus();
            if (!status.responderRunning || !status.socketBound
                    || !status.joinedGroup) {
                return false;
            }
        }
        return true;
    }

    public synchronized boolean isPublishing() {
        // True only when the current state has at least one endpoint and at least one responder is
        // registered.
        return !((List) state.owner).isEmpty() && !endpoints.isEmpty();
    }

    /**
     * Locations are joined with bare commas, so a and b give "a,b"; no locations give an empty
     * string.
     */
    public final String locationsText() {
        StringBuilder out = new StringBuilder();
        java.util.List<String> locations = state.getEndpoints();
        for (int i = 0; i < locations.size(); i++) {
            if (i > 0) {
                out.append(',');
            }
            out.append(locations.get(i));
        }
        return out.toString();
    }

    /**
     * base forces a full republish even when the state string is unchanged. A non-null latch is
     * counted down once a result is known: with the final alive, or at once when nothing is sent.
     */
    public final void applyState(SessionDiagnostics next, String safeReason, String operation,
            boolean base, ReadyGate latch) {
        SessionDiagnostics previous = state;
        CompositeKey identity = pendingSnapshot == null ? CompositeKey.EMPTY : pendingSnapshot;
        AudioWatchdog discovery = network.discovery;
        // The labeled block lets an unchanged scope skip the epoch bump and hook while applyState
        // carries on.
        scopeUpdate: {
            if (discovery != null) {
                LifecycleListener hook;
                synchronized (discovery) {
                    String scopeKey = AudioWatchdog.trimOrEmpty(identity.key);
                    String scopePrimary = AudioWatchdog.trimOrEmpty(identity.primary);
                    if (discovery.hostScope.equals(scopeKey) && discovery.scopeTag.equals(scopePrimary)) {
                        break scopeUpdate;
                    }
                    discovery.hostScope = scopeKey;
                    discovery.scopeTag = scopePrimary;
                    discovery.bumpEpoch();
                    hook = discovery.listener;
                }
                // The hook is called after the watchdog's monitor is released.
                if (hook != null) {
                    hook.target.onScopeChanged();
                }
            }
        }
        int previousEndpointCount = endpoints.size();
        // Fast path: not forced, something already published, the same state string and responders
        // still running. Generation is not bumped and responders are not restarted; only the
        // snapshot and sentLog are refreshed.
        if (!base && !((List) previous.owner).isEmpty()
                && ((String) previous.state).equals((String) next.state)
                && !endpoints.isEmpty()) {
            sentLog.setGeneration(generation, (String) previous.state);
            activeSnapshot = identity;
            logger.debug("dlna-ssdp", "publisher-unchanged",
                    ReceiverConstants.builderOfFive("reason=", safeReason, " operation=", operation, " generation=")
                            .append(generation).append(" interfaces=").append(endpoints.size())
                            .append(" port=").append(port).append(" locations=").append(locationsText())
                            .toString());
            return;
        }

        // The local copy shadows the field, so every notify below carries the new value.
        long generation = ++this.generation;
        sentLog.setGeneration(generation, (String) next.state);

        // Byebye goes to the previously published set; on the first publish with endpoints, a
        // byebye for the new set goes out before its first alive. Both are skipped outside normal
        // mode.
        if (!((List) previous.owner).isEmpty() && network.isNormal()) {
            sendNotify(previous, "ssdp:byebye", safeReason + "-old", generation, 0L, null);
        } else if (!((List) next.owner).isEmpty() && network.isNormal()) {
            sendNotify(next, "ssdp:byebye", safeReason + "-before-first-alive", generation,
                    0L, null);
        }

        // Old responders stop after their byebye is queued and before state is replaced.
        stopAll(safeReason + "-old");

        state = next;
        activeSnapshot = identity;
        startPublishers(next, safeReason);

        if (!((List) next.owner).isEmpty() && network.isNormal()) {
            // Each configured delay gets one alive, and only the last carries the latch. With
            // delays {0, 500} and reason r, the reasons are "r" and "r-delayed-500", and the latch
            // rides on the second.
            long[] delays = Arrays.copyOf(config.aliveDelays, config.aliveDelays.length);
            for (int delayIndex = 0; delayIndex < delays.length; delayIndex++) {
                long delay = delays[delayIndex];
                sendNotify(next, "ssdp:alive",
                        delay <= 0 ? safeReason : safeReason + "-delayed-" + delay,
                        generation, delay,
                        latch != null && delayIndex == delays.length - 1 ? latch : null);
            }
            // With no delays configured, no alive is sent and the latch is released with ready
            // false.
            if (latch != null && delays.length == 0) {
                latch.ready = false;
                latch.latch.countDown();
            }
        } else if (!((List) next.owner).isEmpty()) {
            logger.debug("dlna-ssdp", "publisher-alive-skipped",
                    "reason=" + safeReason + " generation=" + generation + " visibility="
                            + ReceiverConstants.modeName(network.currentMode()));
            if (latch != null) {
                latch.ready = true;
                latch.latch.countDown();
            }
        } else if (latch != null) {
            latch.ready = false;
            latch.latch.countDown();
        }

        // "refresh" and "network-refresh" log as publisher-refresh, "rebind" as publisher-rebind
        // and anything else as publisher-start; only "refresh" adds previousInterfaces.
        String logEvent = "refresh".equals(operation) || "network-refresh".equals(operation)
                ? "publisher-refresh" : ("rebind".equals(operation) ? "publisher-rebind" : "publisher-start");
        logger.debug("dlna-ssdp", logEvent, "reason=" + safeReason + " generation="
                + generation + ("refresh".equals(operation) ? AirPlayStatusCodes.withCount(previousEndpointCount, " previousInterfaces=") : "")
                + " interfaces=" + endpoints.size() + " port=" + port
                + " locations=" + locationsText());
    }

    public synchronized void refresh(String reason) {
        applyState(buildState(), sanitizeLabel(reason), "refresh", false, null);
    }

    /**
     * A resolved key that differs from the published one forces a republish, even when the state
     * string matches.
     */
    public synchronized void onNetworkChanged() {
        SessionDiagnostics next = buildState();
        boolean endpointsChanged = pendingSnapshot == null
                || !activeSnapshot.key.equals(pendingSnapshot.key);
        applyState(next, sanitizeLabel("network-change"), "network-refresh", endpointsChanged, null);
    }

    /**
     * stop queues the byebye first; the no-op task then waits behind it before the notifier is
     * shut down.
     */
    public synchronized void stopAndWait(String reason) {
        stop(reason);
        SsdpNotifier notifier = sender;
        try {
            // Waits up to a second for notifications already queued on the worker.
            notifier.notifyExecutor.submit(new NoOpTask()).get(1000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // Timeouts and other failures are ignored.
        }
        sender.shutdownNow();
    }

    public synchronized void start(String reason) {
        applyState(buildState(), sanitizeLabel(reason), "start", false, null);
    }

    /**
     * Appends to the list without clearing it, so callers stop the old responders first; each
     * responder starts under its own monitor.
     */
    public final void startPublishers(SessionDiagnostics next, String safeReason) {
        for (DeviceEndpoint endpoint : (List<DeviceEndpoint>) next.owner) {
            SsdpResponder responder = new SsdpResponder(
                    endpoint.endpoint,
                    serverName,
                    port,
                    logger,
                    config,
                    networkContext,
                    network);
            synchronized (responder) {
                responder.start(safeReason);
            }
            endpoints.add(responder);
        }
    }

    /**
     * Unlike applyState, responders stop before the byebye is queued. State and both snapshots are
     * reset, sentLog gets an empty signature, and the byebye is sent only in normal mode.
     */
    public synchronized void stop(String reason) {
        String safeReason = sanitizeLabel(reason);
        SessionDiagnostics stoppingState = state;
        int stoppingEndpointCount = endpoints.size();
        long generation = ++this.generation;
        sentLog.setGeneration(generation, "");

        stopAll(safeReason);

        state = new SessionDiagnostics(serverName, port,
                Collections.emptyList());
        pendingSnapshot = activeSnapshot = CompositeKey.EMPTY;
        if (!((List) stoppingState.owner).isEmpty() && network.isNormal()) {
            sendNotify(stoppingState, "ssdp:byebye", safeReason, generation, 0L, null);
        }

        if (stoppingEndpointCount > 0) {
            logger.debug("dlna-ssdp", "publisher-stop", "reason=" + safeReason
                    + " generation=" + generation + " interfaces=" + stoppingEndpointCount);
        }
    }

    /**
     * Each responder stops under its own monitor, then the list is emptied.
     */
    public final void stopAll(String safeReason) {
        for (SsdpResponder interfaceResponder : endpoints) {
            synchronized (interfaceResponder) {
                interfaceResponder.stop(safeReason);
            }
        }
        endpoints.clear();
    }

    /**
     * Asking for the current mode succeeds without bumping generation. Only a switch away from
     * public mode is checked: it needs an active network with a primary address and a published
     * state and key matching a fresh resolution, or it is rejected and the mode is unchanged.
     */
    public synchronized ServiceDiscoveryState setVisibility(int mode) {
        int from = network.currentMode();
        // Mode 0 stands for the default, public mode (1).
        int to = mode == 0 ? 1 : mode;
        if (from == to) {
            return ServiceDiscoveryState.success(to);
        }
        if (from == 1 && to != 1) {
            CompositeKey active = context == null
                    ? CompositeKey.EMPTY
                    : context.resolveActiveNetwork();
            if (active.primary.length() == 0) {
                return rejectVisibility(2, to, from);
            }
            SessionDiagnostics candidate = SessionDiagnostics.createEndpoints(serverName, port,
                    active.sortedItems);
            // For example, an interface added since the last publish changes the state string or
            // key and gives outcome 3.
            if (!((String) state.state).equals((String) candidate.state)
                    || !activeSnapshot.key.equals(active.key)) {
                return rejectVisibility(3, to, from);
            }
        }
        SessionDiagnostics current = state;
        long generation = ++this.generation;
        sentLog.setGeneration(generation, (String) current.state);
        network.setMode(to);
        // Public to directed sends byebye, directed to public sends alive at each configured
        // delay, and a switch between directed modes sends nothing.
        if (!((List) current.owner).isEmpty()
                && from == 1
                && to != 1) {
            sendNotify(current, "ssdp:byebye", "visibility-public-to-directed", generation, 0L, null);
        } else if (!((List) current.owner).isEmpty()
                && from != 1
                && to == 1) {
            for (long delay : Arrays.copyOf(config.aliveDelays, config.aliveDelays.length)) {
                String reason = delay <= 0
                        ? "visibility-directed-to-public"
                        : "visibility-directed-to-public-delayed-" + delay;
                sendNotify(current, "ssdp:alive", reason, generation, delay, null);
            }
        }
        logger.debug("dlna-ssdp", "publisher-visibility-updated",
                "from=" + ReceiverConstants.modeName(from) + " to=" + ReceiverConstants.modeName(to)
                        + " generation=" + generation + " interfaces=" + endpoints.size()
                        + " port=" + port + " locations=" + locationsText());
        return ServiceDiscoveryState.success(to);
    }

    /**
     * 2: no active network to scope directed discovery to; 3: the network changed since the last
     * publish; 4: nothing is published.
     */
    public static String outcomeName(int outcome) {
        switch (outcome) {
            case 1: return "applied";
            case 2: return "noActiveNetwork";
            case 3: return "networkChanged";
            case 4: return "notPublishing";
            default: return "unknown";
        }
    }

    /**
     * Logs a warning and returns the outcome with the requested and current modes; the mode is not
     * changed.
     */
    public final ServiceDiscoveryState rejectVisibility(int outcome, int requested, int current) {
        String detail = "from=" + ReceiverConstants.modeName(current)
                + " to=" + ReceiverConstants.modeName(requested)
                + " outcome=" + outcomeName(outcome);
        logger.warn("dlna-ssdp", "publisher-visibility-rejected", detail);
        return new ServiceDiscoveryState(outcome, requested, current, 4);
    }

}
