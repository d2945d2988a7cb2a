/*
 * Runs the AirPlay receiver through repeated tick passes, each doing one round of host work. A
 * pass drains events posted by HostEventSink, advances the active MirrorRenderer, and polls the
 * runtime's address, name and network state at most every 500 ms. It then closes the
 * AirPlayReceiver when those values change or availability is lost, and creates a new one after a
 * retry delay. An incoming session first becomes a pending ExternalMirrorSession and turns into a
 * renderer once the runtime's request reaches READY_TO_RECEIVE. Each receiver gets a new
 * generation, and events carrying an older generation are skipped. close only raises
 * stopRequested; later passes shut down and set closed.
 */
package app.mirror;

import app.cache.net.ExternalMirrorSession;
import app.cache.net.ReceiverRuntime;
import app.cache.net.ExternalVideoWorker;
import app.cache.net.MirrorProvider;
import app.cache.net.SessionHandle;
import app.capability.DecoderInfo;
import app.capability.PlaybackWindow;
import app.capability.VideoFormat;
import app.cast.CastLog;
import app.cast.RequestRecord;
import app.cast.RequestState;
import app.legal.ReaderTask;
import app.playback.Resolution;
import app.update.BitMatrix;

import android.content.Context;
import android.media.AudioManager;

import com.pelvilia.receiver.airplay.AirPlayReceiver;
import com.jalrobex.labi.cast.receiver.LabiReceiverApplication;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

/**
 * Runs the AirPlay receiver on the host thread and hands incoming mirror sessions
 * to the receiver runtime.
 */
public final class MirrorSession implements AutoCloseable {

    static {
        // Forces CastLog to initialize.
        boolean installed = CastLog.installed;
    }

    public final Context appContext;
    public final ReceiverContext runtime;

    /**
     * Each entry offers a new incoming session, and tick takes at most one per pass.
     */
    public final ArrayBlockingQueue<TimedEvent> frameEvents = new ArrayBlockingQueue<>(4);
    /**
     * The sink sets stopRequested when this queue is full.
     */
    public final ArrayBlockingQueue<TimedEvent> controlEvents = new ArrayBlockingQueue<>(8);
    /**
     * Latest-only slots: a newer event replaces one not yet drained, and each is cleared when read
     * with getAndSet(null).
     */
    public final AtomicReference<TimedEvent> pendingStop = new AtomicReference<>();
    public final AtomicReference<SizeEvent> pendingSize = new AtomicReference<>();
    public final AtomicReference<TimingEvent> pendingTiming = new AtomicReference<>();
    public final AtomicLong droppedFrames = new AtomicLong();
    public final Thread hostThread;
    public volatile boolean stopRequested;
    public volatile boolean closed;

    /**
     * Replaced as a whole immutable snapshot and only when a value differs, so readers on other
     * threads never see a half-updated status.
     */
    public volatile MirrorStatus status = new MirrorStatus(false, false, false, "NOT_STARTED");

    public volatile AirPlayReceiver receiver;
    public MirrorRenderer activeMirror;
    public ExternalMirrorSession pendingRequest;
    /**
     * The receiver token of the session behind pendingRequest, used to reject it or to build its
     * renderer.
     */
    public long pendingToken;
    /**
     * True from receiver.close until the receiver reports stopped and is cleared; tick returns
     * early while it is set.
     */
    public boolean restarting;
    public String appliedDeviceName = "";
    /**
     * Incremented once per receiver creation attempt and passed to that receiver's HostEventSink.
     */
    public long sessionGeneration;
    /**
     * The runtime's last start time as of the last check; a change triggers refreshDiscovery on
     * the live receiver.
     */
    public long lastDiscoveryKey;
    public final String sessionId = UUID.randomUUID().toString();

    /**
     * Earliest System.nanoTime at which a new receiver may be created after the previous one
     * stopped.
     */
    public long retryAfterNanos;
    public String lastHostAddress = "";
    public String lastNetworkState = "";
    public long nextPollNanos;
    public String networkState = "";
    public String hostAddress = "";
    public String deviceName = "";
    public final boolean videoEnabled;
    public final String receiverName;
    public final byte[] sharedKey;
    public final byte[] sharedIv;

    public MirrorSession(LabiReceiverApplication application, ReceiverContext runtime,
                         byte[] key, byte[] iv, String receiverName) {
        this.appContext = application.getApplicationContext();
        this.runtime = runtime;
        this.videoEnabled = true;
        this.receiverName = receiverName;
        // Copies, so the caller's arrays and these stay independent. tick clones the key again for
        // each receiver and zeroes that per-receiver copy.
        this.sharedKey = key.clone();
        this.sharedIv = iv.clone();
        this.hostThread = new Thread(new ReaderTask(1, this),
                "AirPlay-host");
    }

    /**
     * Applies receiver events in a fixed order: every queued control event, then the latest stop,
     * size and timing slots. An event is acted on only if its generation is current and its
     * timestamp equals the target's session token.
     */
    public final void drainEvents() {
        TimedEvent event;
        while ((event = controlEvents.poll()) != null) {
            if (event.generation != sessionGeneration) {
                continue;
            }
            MirrorRenderer active = this.activeMirror;
            // A control event ends whichever session it names: the active renderer is torn down,
            // and a pending request is stopped and dropped.
            if (active != null && active.sessionId == event.timestamp) {
                active.teardown();
            }
            ExternalMirrorSession pending = this.pendingRequest;
            if (pending != null && this.pendingToken == event.timestamp) {
                pending.postStop();
                this.pendingRequest = null;
            }
        }
        TimedEvent pendingStop = this.pendingStop.getAndSet(null);
        if (pendingStop != null && pendingStop.generation == sessionGeneration) {
            MirrorRenderer active = this.activeMirror;
            if (active != null && active.sessionId == pendingStop.timestamp) {
                SessionHandle reporter = active.listener;
                // The ready guard makes this fire once: an audio renderer that is not yet ready is
                // marked ready and reports code 5.
                if (active.audioStream && !active.stopped && !active.released && !active.ready
                        && active.playbackId != 0L && reporter != null) {
                    active.ready = true;
                    reporter.reportCode(5, active.playbackId);
                }
            }
        }
        SizeEvent size = this.pendingSize.getAndSet(null);
        if (size != null && size.generation == sessionGeneration) {
            MirrorRenderer active = this.activeMirror;
            if (active != null && active.sessionId == size.timestamp) {
                SessionHandle reporter = active.listener;
                long playbackId = active.playbackId;
                if (!active.stopped && !active.released && playbackId != 0L && reporter != null) {
                    // A width or height of zero or less skips the format update while still
                    // applying the submitted flag below.
                    if (size.width > 0 && size.height > 0) {
                        active.videoWidth = size.width;
                        active.videoHeight = size.height;
                        reporter.deliverResult(playbackId,
                                new VideoFormat(size.width, size.height, 1.0f, 0, 1));
                    }
                    // Starting from not ready, sizes with submitted true, false, true report codes
                    // 5, 4, 5. A repeated true while ready and not paused reports nothing.
                    if (!size.submitted && active.ready) {
                        active.paused = true;
                        active.ready = false;
                        reporter.reportCode(4, playbackId);
                    }
                    if (size.submitted && (!active.ready || active.paused)) {
                        active.ready = true;
                        active.paused = false;
                        // The playback window resets to DEFAULT on each transition to ready, and
                        // timing updates stop applying once ready is set.
                        active.playbackState = PlaybackWindow.DEFAULT;
                        reporter.reportInfo(playbackId, size.presented
                                ? "external-mirror-presented"
                                : "external-mirror-compositor-submitted");
                        reporter.reportCode(5, playbackId);
                    }
                }
            }
        }
        TimingEvent timing = this.pendingTiming.getAndSet(null);
        if (timing != null && timing.generation == sessionGeneration) {
            MirrorRenderer active = this.activeMirror;
            if (active != null && active.sessionId == timing.timestamp) {
                long mediaTime = timing.mediaTime;
                int mode = timing.mode;
                long anchorTime = timing.anchorTime;
                if (!active.stopped && !active.released && !active.ready && !active.audioStream
                        && active.playbackId != 0L && mediaTime >= active.lastUpdateTime) {
                    active.lastUpdateTime = mediaTime;
                    int state = mode == 1 ? 6 : 7;
                    PlaybackWindow window = active.playbackState;
                    long playbackId = active.playbackId;
                    // Keep the window's start time while it still belongs to this playback.
                    boolean sameWindow = playbackId > 0L
                            && window.playbackId == playbackId
                            && window.state != 1;
                    // In the same window, a switch from mode 1 (state 6) to another mode (state 7)
                    // keeps startedAtMs and takes the new anchor. With an unchanged state, the
                    // window is left as it was, anchor included.
                    if (sameWindow) {
                        if (state != window.state) {
                            window = new PlaybackWindow(state, window.playbackId, window.startedAtMs, anchorTime);
                        }
                    } else {
                        // A window for another playback, or one in state 1, is replaced with both
                        // times set to the anchor.
                        window = new PlaybackWindow(state, active.playbackId, anchorTime, anchorTime);
                    }
                    active.playbackState = window;
                }
            }
        }
    }

    /**
     * Runs one host pass. It drains events first so that renderer state, session offers and status
     * reflect them, then returns early while waiting or restarting and before any
     * receiver-dependent step.
     */
    public final void tick() throws UnknownHostException {
        drainEvents();

        MirrorRenderer active = this.activeMirror;
        if (active != null) {
            if (!active.released) {
                // While stopped but not yet released, the receiver is asked every pass to end the
                // session.
                if (active.stopped) {
                    active.receiver.end(active.sessionId);
                } else if (active.focusHeld) {
                    boolean done = active.audioStream
                            ? active.receiver.grantAudio(active.sessionId)
                            : active.receiver.grant(active.sessionId, active.surface);
                    if (done) {
                        active.focusHeld = false;
                    }
                }
                if (!active.stopped) active.updateOutputVolume();
            }
            // If the runtime no longer treats this mirror as current, the renderer is marked
            // stopped and its session is ended from the next pass on.
            if (!active.mirror.owner.isMirrorCurrent(active.mirror)) {
                active.stopped = true;
            }
            // The renderer stays active until released, so a stopping renderer keeps getting these
            // steps.
            if (active.released) activeMirror = null;
        }

        boolean ready = !stopRequested && runtime.runtime.isAvailable();
        long now = System.nanoTime();
        // Polls at most every 500 ms; passes in between reuse the cached address, name and network
        // state.
        if (ready && now >= nextPollNanos) {
            hostAddress = runtime.deviceInfo.address;
            ReceiverRuntime owner = runtime.runtime;
            String name;
            synchronized (owner) {
                name = owner.config == null ? "" : owner.config.name;
            }
            deviceName = name;
            networkState = runtime.runtime.getDeviceUuid();
            nextPollNanos = now + 500_000_000L;
        }
        // When not ready, the announced address is empty, which forces the comparison below to
        // close a live receiver.
        String announcedAddress = ready ? hostAddress : "";
        // The receiver is closed when the runtime is unavailable, a stop was requested, or the
        // address or network state differs from what it was created with. The pending request is
        // stopped first.
        if (receiver != null && (!ready
                || !lastHostAddress.equals(announcedAddress)
                || !lastNetworkState.equals(networkState))) {
            restarting = true;
            ExternalMirrorSession pending = pendingRequest;
            if (pending != null) {
                pending.postStop();
                pendingRequest = null;
            }
            if (receiver != null) {
                receiver.close();
            } else {
                restarting = false;
            }
        }
        // A stopped receiver is cleared and retried after two seconds.
        if (receiver != null && receiver.isStopped()) {
            String failure = receiver.status();
            if (failure.startsWith("Failed:")) {
                failure.substring(0, Math.min(512, failure.length()));
            }
            // One last drain delivers current-generation events to the mirror before the queues
            // and size slot are cleared, so nothing from this receiver lingers.
            drainEvents();
            if (activeMirror != null) {
                activeMirror.teardown();
                activeMirror = null;
            }
            ExternalMirrorSession pending = pendingRequest;
            if (pending != null) {
                pending.postStop();
                pendingRequest = null;
            }
            receiver = null;
            restarting = false;
            frameEvents.clear();
            pendingSize.set(null);
            controlEvents.clear();
            retryAfterNanos = System.nanoTime() + 2_000_000_000L;
        }
        if (restarting) {
            return;
        }

        if (receiver == null) {
            if (!ready || announcedAddress.isEmpty() || System.nanoTime() < retryAfterNanos) {
                // hostRunning should equal !stopRequested, so equal values mean the snapshot is
                // stale and gets replaced.
                if (status.runtimeHealthy || status.hostRunning == stopRequested
                        || !status.state.equals("WAITING_RECEIVER")) {
                    status = new MirrorStatus(!stopRequested,
                            false,
                            false,
                            "WAITING_RECEIVER");
                }
                // Stopped, with the receiver and its mirror gone: the host loop ends here.
                if (stopRequested && activeMirror == null) {
                    closed = true;
                }
                return;
            }
            String receiverName = this.deviceName;
            // Only dotted four-number text is accepted, so getByName is given a numeric literal
            // and not a host name; anything else skips this pass.
            if (!announcedAddress.matches("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+")) {
                return;
            }
            byte[] hostAddress = InetAddress.getByName(announcedAddress).getAddress();
            byte[] piece = sharedKey.clone();
            byte[] sharedIv = this.sharedIv.clone();
            ReceiverContext session = runtime;

            // The queue belongs to this block until the receiver constructor returns, after which
            // it is nulled so the finally block closes it only on failure.
            AirPlayCommandQueue queue = null;
            try {
                if (videoEnabled) {
                    if (!(session instanceof MirrorProvider)) {
                        throw new IllegalArgumentException("video runtime unavailable");
                    }
                    ExternalVideoWorker delivery = new ExternalVideoWorker(session.runtime);
                    queue = new AirPlayCommandQueue(delivery);
                }
                // The generation advances before construction, so even a failed attempt leaves
                // events from earlier sinks stale.
                long generation = ++sessionGeneration;
                Resolution negotiatedVideo = Resolution.fromMediaFormat((DecoderInfo) BitMatrix.detect().avcDecoder);
                // Recorded now, so a fresh receiver does not call refreshDiscovery on its first
                // pass.
                lastDiscoveryKey = runtime.runtime.getLastStartMs();
                AirPlayReceiver created = new AirPlayReceiver(appContext,
                        receiverName,
                        piece,
                        sharedIv,
                        hostAddress,
                        new HostEventSink(this, generation),
                        queue,
                        networkState,
                        negotiatedVideo.width,
                        negotiatedVideo.height,
                        this.receiverName);
                queue = null;
                receiver = created;
                appliedDeviceName = receiverName;
                lastHostAddress = announcedAddress;
                lastNetworkState = networkState;
            } finally {
                try {
                    if (queue != null) {
                        queue.close();
                    }
                } finally {
                    Arrays.fill(piece, (byte) 0);
                }
            }
        }

        long discoveryKey = runtime.runtime.getLastStartMs();
        if (discoveryKey != lastDiscoveryKey) {
            lastDiscoveryKey = discoveryKey;
            receiver.refreshDiscovery();
        }
        String displayedName = this.deviceName;
        // A name change is pushed to the live receiver without restarting it.
        if (!appliedDeviceName.equals(displayedName)) {
            receiver.setDeviceName(displayedName);
            appliedDeviceName = displayedName;
        }

        TimedEvent sessionFrame = frameEvents.poll();
        if (sessionFrame != null && sessionFrame.generation == sessionGeneration) {
            // Only one session at a time: an offer arriving while a mirror or request exists is
            // rejected.
            if (activeMirror != null || pendingRequest != null || !ready) {
                receiver.reject(sessionFrame.timestamp);
            } else {
                pendingToken = sessionFrame.timestamp;
                ReceiverContext session = runtime;
                // For example, generation 3 and token 17 give the id sessionId-3-17.
                pendingRequest = session.runtime.createMirrorSession("AirPlay",
                        sessionId + "-"
                                + sessionGeneration
                                + "-" + sessionFrame.timestamp,
                        sessionFrame.flag);
            }
        }

        if (pendingRequest != null) {
            ExternalMirrorSession session = pendingRequest;
            ReceiverRuntime host = session.owner;
            String receiptId = session.device.deviceId;
            RequestRecord snapshot = host.projectionController.stateFor(receiptId);
            session = pendingRequest;
            // The pending request is checked each pass: it is dropped when it is no longer current
            // or its record is terminal, becomes a renderer at READY_TO_RECEIVE, and otherwise
            // waits.
            if (!session.owner.isMirrorCurrent(session) || snapshot.isTerminal()) {
                receiver.reject(pendingToken);
                session.postStop();
                pendingRequest = null;
            } else if (snapshot.state == RequestState.READY_TO_RECEIVE) {
                activeMirror = new MirrorRenderer(pendingToken, session, receiver,
                        (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE));
                session.postAdapter(activeMirror);
                pendingRequest = null;
            }
        }

        boolean discoveryEnabled = receiver.runtimeHealthy();
        boolean advertised = receiver.advertised();
        String waitingState = activeMirror == null ? "LISTENING_UNQUALIFIED" : "MIRROR_ACTIVE_UNQUALIFIED";
        // The status is rebuilt only when a shown value differs from the live receiver's health,
        // its advertising state, or whether a mirror is active.
        if (!status.hostRunning
                || status.runtimeHealthy != discoveryEnabled
                || status.advertised != advertised
                || !status.state.equals(waitingState)) {
            status = new MirrorStatus(true, discoveryEnabled, advertised, waitingState);
        }
    }

    @Override
    public final void close() {
        // Only flags the stop and wakes the host; the shutdown itself happens in later tick
        // passes.
        stopRequested = true;
        LockSupport.unpark(hostThread);
    }
}
