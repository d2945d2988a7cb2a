/*
 * Serves a UPnP media renderer over plain HTTP. start binds a listening socket from the candidate
 * ports, creates a 16-thread request pool and a watchdog scheduler, and launches a daemon accept
 * thread running a DispatchTask bound to this server. handleRequest turns one raw request into a
 * complete response string, routing by method and path to pairing, device description, debug,
 * SCPD, SOAP control and GENA subscription handlers behind a peer access check. SCPD documents are
 * built once in the constructor and cached as full responses, which writeResponse recognises by
 * identity. scheduleRequest arms per-request watchdog timers, and finishRequest releases a
 * request's active slot once.
 */
package cast.extension;

import app.cast.CastLog;
import app.cast.DaemonThreadFactory;
import app.cast.timer.DispatchTask;
import app.cast.timer.TaskRunnable;
import app.player.ui.PlaybackControlHolder;
import app.playback.PlaybackAdapter;
import app.runtime.control.ProjectionRequest;
import com.pelvilia.receiver.airplay.AirPlayStatusCodes;
import com.pelvilia.receiver.player.exolegacy.CastReceiverSupport;
import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;
import http.AppInfo;
import redaction.Redaction;
import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;

/**
 * start, stop, forceUnhealthy, getPort, isRunning and releaseResources synchronize on this
 * instance and share the socket, thread, executor and watchdog fields. handleRequest takes no lock
 * on this instance; the GENA handlers lock the event publisher instead.
 */
public final class DlnaHttpServer {

    public static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Base delay of the forced-release timer in scheduleRequest; with the 2000 ms grace added
     * there, the release fires 10,000 ms after a request is scheduled.
     */
    private static final int BODY_READ_TIMEOUT_MS = 8000;
    /**
     * 4 * 1024 * 1024 = 4,194,304 bytes; readBody rejects a larger declared length before
     * allocating the buffer.
     */
    private static final int MAX_BODY_BYTES = 4 * 1024 * 1024;
    /**
     * Used as the pool's core size, maximum size and queue capacity, so at most 16 requests run
     * and 16 wait; with AbortPolicy the next submission throws RejectedExecutionException.
     * finishRequest also reports it as "max" in its log line.
     */
    private static final int MAX_ACTIVE_REQUESTS = 16;
    /**
     * Delay of the refresh timer in scheduleRequest, and the extra time added on top of the body
     * timeout before the forced release fires.
     */
    private static final int REQUEST_WATCHDOG_GRACE_MS = 2000;

    public final PlaybackAdapter device;
    public final SoapUtils soapHandler;
    public final UpnpEventPublisher eventManager;
    public final DeviceRequestStats serviceStats;
    public final DebugHttpHandler deviceListener;
    public final CastReceiverSupport castProtocol;
    /**
     * Taken from castModes.discovery; it backs the pairing web handler and is told about every
     * SOAP action with its fault flag.
     */
    public final AudioWatchdog castPairing;
    public final PairingWebHandler pairingHandler;
    /**
     * Validated copy of the candidate ports, tried in order by bindServerSocket; never empty,
     * because an empty input becomes the single entry 0.
     */
    public final int[] ports;
    /**
     * First candidate port; getPort reports it whenever no socket is bound, and stop passes it to
     * the debug listener.
     */
    public final int port;
    /**
     * When true, a busy candidate is skipped and, if all are busy, an ephemeral port is bound;
     * when false, the first bind failure ends the start.
     */
    public final boolean fallbackEnabled;
    public final CastLog log;
    public final ControlService socketFactory;

    /**
     * Cached SCPD responses in a fixed order that getScpd indexes directly: 0 AVTransport, 1
     * RenderingControl, 2 ConnectionManager, 3 the "Unknown" fallback document. writeResponse
     * scans this array to find pre-encoded bytes.
     */
    public final SessionDiagnostics[] services;
    /**
     * Its state holds the cached cast-extension SCPD entry; getScpd and writeResponse both read it
     * through state, and it is volatile so a replaced entry is seen by request threads.
     */
    public volatile SessionDiagnostics castExtensionService;

    /**
     * finishRequest reads its buffer as an AtomicInteger counting active requests and decrements
     * that counter once per finished request.
     */
    public final PlaybackControlHolder requestSlots =
            new PlaybackControlHolder(7, (byte) 0);
    public final AtomicLong requestCounter = new AtomicLong();

    /**
     * True only after a successful bind inside start; cleared by stop, by a failed start and by
     * forceUnhealthy. isRunning also checks the socket and accept thread, so this flag alone does
     * not mean the server is serving.
     */
    public volatile boolean running;
    /**
     * Empty after a successful start; otherwise holds "ExceptionClass: message" from the last
     * failed start or the debug fault text.
     */
    public volatile String startError = "";
    /**
     * These four fields are read and replaced under this instance's monitor in start, stop and
     * releaseResources; the executor and watchdog are null while the server is stopped.
     */
    public ServerSocket serverSocket;
    public Thread serverThread;
    public ThreadPoolExecutor executor;
    public TaskScheduler watchdog;

    /**
     * castModes must be non-null, since its discovery field is read here; ports are copied and
     * checked so later changes to the caller's array have no effect. SCPD documents for all
     * services are built here, once, and reused for every request.
     */
    public DlnaHttpServer(PlaybackAdapter device,
                          SoapUtils soapHandler,
                          UpnpEventPublisher eventManager,
                          DebugHttpHandler deviceListener,
                          DeviceRequestStats serviceStats,
                          int[] ports,
                          boolean fallbackEnabled,
                          CastLog log,
                          ModeController castModes) {
        this.device = device;
        this.soapHandler = soapHandler;
        this.eventManager = eventManager;
        this.deviceListener = deviceListener;
        this.serviceStats = serviceStats;
        // castModes is stored as the delegate of castProtocol; handleRequest casts that delegate
        // back to ModeController for each access check.
        this.castProtocol = new CastReceiverSupport((Object) castModes);
        this.castPairing = castModes.discovery;
        this.pairingHandler = new PairingWebHandler(castPairing);
        // An empty candidate list means "any free port": port 0 asks the operating system for an
        // ephemeral port.
        if (ports.length == 0) {
            this.ports = new int[]{0};
        } else {
            this.ports = new int[ports.length];
            for (int index = 0; index < ports.length; index++) {
                int candidate = ports[index];
                // Every candidate must fit an unsigned 16-bit port; for example {8080, 70000}
                // throws on the second entry and no server is created.
                if (candidate < 0 || candidate > 0xffff) {
                    throw new IllegalArgumentException(
                            "HTTP port must be in range 0..65535.");
                }
                this.ports[index] = candidate;
            }
        }
        // The first candidate becomes the nominal port, used by getPort and stop when no socket is
        // open.
        this.port = this.ports[0];
        this.fallbackEnabled = fallbackEnabled;
        // A missing logger is replaced by a new CastLog(false), so the rest of the class can call
        // log without null checks.
        this.log = log == null ? new CastLog(false) : log;
        socketFactory = new ControlService(6);

        // Every service is built with ImageConfig.EMPTY; only the cast-extension document appends
        // its label, after the built-in actions.
        ImageConfig empty = ImageConfig.EMPTY;
        services = new SessionDiagnostics[]{
                createService("avtransport", empty),
                createService("rendering", empty),
                createService("connection", empty),
                createService("unknown", empty)
        };
        // The cast-extension entry is wrapped in an outer SessionDiagnostics whose state holds the
        // cached service, which is why getScpd and writeResponse unwrap it through state.
        castExtensionService = new SessionDiagnostics(
                empty,
                createService("cast-extension", empty),
                false);
    }

    /**
     * Idempotent while running; otherwise it first tears down what a previous run left behind,
     * then binds, builds the pool and watchdog, and starts the accept thread. On any failure it
     * undoes partial setup, records startError and throws IllegalStateException wrapping the
     * cause.
     */
    public synchronized void start() {
        // A second call on a running server returns at once without rebinding or touching the
        // pool.
        if (running) {
            return;
        }
        // A server marked stopped without stop() still holds its socket, pool and watchdog.
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (Exception ignored) {
            }
            serverSocket = null;
        }
        // Its accept thread ends on the closed socket before running is set again.
        if (serverThread != null) {
            try {
                // Waits at most 300 ms for the old accept thread; an interrupt during the wait is
                // re-asserted on the current thread rather than swallowed.
                serverThread.join(300L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        serverThread = null;
        // Shuts down any pool and watchdog from a previous run before new ones are created, so two
        // generations never coexist.
        releaseResources();
        try {
            // Binding comes first so nothing else is created when no port can be had; the catch
            // block below handles the failure.
            serverSocket = bindServerSocket();
            // Set before the accept thread is created, so the flag is already true when that
            // thread first runs.
            running = true;
            if (deviceListener != null) {
                // The listener receives the actual bound port, which differs from the first
                // candidate when port 0 or the fallback was used.
                deviceListener.applyEnabled(serverSocket.getLocalPort(), true);
            }
            startError = "";
            // Core and maximum size are both 16, so the zero keep-alive never retires threads; the
            // bounded queue plus AbortPolicy rejects work instead of growing without limit.
            executor = new ThreadPoolExecutor(
                    MAX_ACTIVE_REQUESTS,
                    MAX_ACTIVE_REQUESTS,
                    0L,
                    TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<>(MAX_ACTIVE_REQUESTS),
                    new DaemonThreadFactory(1, "cast-dlna-http-client"),
                    new ThreadPoolExecutor.AbortPolicy());
            // The watchdog gets its own daemon thread factory, separate from the request threads,
            // so timers still fire while all 16 workers are busy.
            watchdog = new TaskScheduler(
                    new DaemonThreadFactory(1, "cast-dlna-http-watchdog"));
            log.debug("dlna-http", "start",
                    "requestedPorts=" + java.util.Arrays.toString(ports) +
                            " actualPort=" + serverSocket.getLocalPort() +
                            " fallbackEnabled=" + fallbackEnabled);
            // The accept thread is a daemon, so it does not keep the JVM alive after the rest of
            // the application exits.
            serverThread = new Thread(
                    new DispatchTask(25, this), "cast-dlna-http");
            serverThread.setDaemon(true);
            serverThread.start();
        } catch (Exception error) {
            // Rolls back in reverse: the flag first, then the pool and watchdog, then the socket,
            // leaving the server in the same state as after stop.
            running = false;
            releaseResources();
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (Exception ignored) {
                }
                serverSocket = null;
            }
            String message = error.getMessage();
            // A null exception message yields "ClassName: " with nothing after the colon, so
            // startError is never null.
            startError = error.getClass().getSimpleName() + ": " +
                    (message == null ? "" : message);
            log.log(4, "dlna-http", "start-failed",
                    "requestedPorts=" + java.util.Arrays.toString(ports) +
                            " fallbackEnabled=" + fallbackEnabled +
                            " error=" + error.getMessage(), error);
            throw new IllegalStateException("Failed to start DLNA HTTP server.", error);
        }
    }

    /**
     * Tries each candidate in order and returns the first socket that binds. A BindException is
     * rethrown at once when fallback is off or the candidate was 0; otherwise it is logged and the
     * next candidate is tried. Example: ports {8080, 8081} both busy with fallback on gives two
     * warnings and then an ephemeral port.
     */
    public ServerSocket bindServerSocket() {
        try {
            BindException lastBindError = null;
            for (int requestedPort : ports) {
                try {
                    return new ServerSocket(requestedPort);
                } catch (BindException bindError) {
                    // Port 0 lets the operating system choose, so a bind failure on it is not a
                    // busy-port case and is never skipped.
                    if (!fallbackEnabled || requestedPort == 0) {
                        throw bindError;
                    }
                    lastBindError = bindError;
                    log.warn("dlna-http", "candidate-port-busy",
                            "requestedPort=" + requestedPort);
                }
            }
            // Without fallback the last recorded bind error is rethrown, or a fresh BindException
            // when none was recorded.
            if (!fallbackEnabled) {
                throw lastBindError == null
                        ? new BindException("No DLNA HTTP port candidate.")
                        : lastBindError;
            }
            // Every candidate was busy and fallback is on: bind an ephemeral port and log which
            // one was chosen.
            ServerSocket fallback = new ServerSocket(0);
            log.warn("dlna-http", "port-fallback",
                    "requestedPorts=" + java.util.Arrays.toString(ports) +
                            " actualPort=" + fallback.getLocalPort());
            return fallback;
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    /**
     * Clears the flag first so isRunning turns false before resources go away. Closing the
     * ServerSocket makes a thread blocked in accept throw a SocketException; the accept thread
     * reference is dropped without waiting for it.
     */
    public synchronized void stop() {
        running = false;
        if (deviceListener != null) {
            // The listener is told the nominal first-candidate port, not the port read from the
            // socket.
            deviceListener.applyEnabled(port, false);
        }
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (Exception ignored) {
            }
            serverSocket = null;
        }
        // Unlike start, stop does not join the old accept thread; start later waits up to 300 ms
        // for it if the reference is still set.
        serverThread = null;
        releaseResources();
        log.debug("dlna-http", "stop", "stopped");
    }

    /** Debug fault: the server reports itself stopped and unhealthy until it is started again. */
    public synchronized void forceUnhealthy() {
        startError = "Debug fault forced HTTP server unhealthy.";
        running = false;
    }

    /**
     * Returns the live local port while a socket exists; for example with ports {0}, a running
     * server reports its OS-assigned port and a stopped one reports 0.
     */
    public synchronized int getPort() {
        return serverSocket == null ? port : serverSocket.getLocalPort();
    }

    /**
     * All four conditions must hold, so forceUnhealthy, a closed socket or a dead accept thread
     * each make this false even when the others still look healthy.
     */
    public synchronized boolean isRunning() {
        return running && serverSocket != null && !serverSocket.isClosed() &&
                serverThread != null && serverThread.isAlive();
    }

    /**
     * Parses one raw request, checks the user agent, routes it and returns a complete HTTP
     * response string for writeResponse. Exceptions thrown while routing become a generic 500;
     * parsing and the user-agent check run before that try block. Wall-clock durations for parse,
     * route, SOAP handling and response building feed the optional profile and access log lines.
     */
    public String handleRequest(String rawRequest,
                                String remoteAddress,
                                int remotePort,
                                String localAddress,
                                long readMs,
                                long bodyReadMs,
                                long requestId) {
        long requestStartedAtMs = System.currentTimeMillis();
        long parseMs = 0L;
        long routeMs = 0L;
        // These two stay -1 unless the SOAP control branch runs, marking those phases as not
        // reached in the profile log.
        long soapHandlerMs = -1L;
        long responseBuildMs = -1L;
        long parseStartedAtMs = System.currentTimeMillis();
        SsdpMessage request = SsdpMessage.parse(rawRequest);
        // Math.max clamps the elapsed time at 0 in case the wall clock steps backwards between the
        // two readings; the same clamp is used for every duration below.
        parseMs = Math.max(0L, System.currentTimeMillis() - parseStartedAtMs);
        // String.valueOf turns a missing header into "null", so the contains check needs no null
        // test; matching requests get 403 before any routing, logging or access check.
        if (String.valueOf(request.getHeader("user-agent"))
                .contains("CastReceiverWebPage/1")) {
            return new AppInfo(403, "Forbidden", "text/plain",
                    "Forbidden").build();
        }
        // Routing uses the path without its query string; the raw path, query included, is what
        // gets recorded and redacted for logs.
        String path = stripQuery((String) request.path);
        // The log line is only assembled when its event is enabled, so disabled logging costs no
        // string building per request.
        if (log.isEnabled("dlna-http", "route-start")) {
            StringBuilder builder = new StringBuilder();
            builder.append(requestIdPrefix(requestId))
                    .append("remote=").append(hostPort(remotePort, remoteAddress))
                    .append(" method=").append(request.method)
                    .append(" path=").append(redactedPath(request))
                    .append(" readMs=").append(readMs);
            ReceiverConstants.appendLong(builder, " bodyReadMs=", bodyReadMs, " parseMs=");
            log.debug("dlna-http", "route-start",
                    builder.append(parseMs).append(soapActionSuffix(request)).toString());
        }
        long routeStartedAtMs = System.currentTimeMillis();
        String response;
        try {
            // A HEAD request for "/" is answered 200 with an empty body before the pairing and
            // access checks.
            if ("HEAD".equals(request.method) && "/".equals(path)) {
                response = new AppInfo(200, "OK", "", "").build();
            } else if ("/pair".equals(path) || path.startsWith("/pair/")) {
                response = pairingHandler.handleRequest(request, remoteAddress, localAddress);
            } else {
                // V2 pairing paths are always reachable; otherwise the peer must pass the mode check.
                ModeController modes = (ModeController) castProtocol.delegate;
                String accessPath = stripQuery(path);
                boolean allowed;
                if (accessPath.startsWith("/pair/v2/")) {
                    allowed = true;
                } else {
                    // Mode values 1 and 2 admit every peer; any other mode requires the remote
                    // address to pass a check.
                    int mode = modes.currentMode();
                    if (mode == 1 || mode == 2) {
                        allowed = true;
                    } else {
                        // With a discovery object the peer must hold a lease keyed by both remote
                        // and local address; without one, the policy decides from the remote
                        // address alone.
                        AudioWatchdog discovery = modes.discovery;
                        if (discovery == null) {
                            allowed = modes.policy.isAllowed(remoteAddress);
                        } else {
                            allowed = discovery.isLeased(remoteAddress, localAddress);
                        }
                    }
                }
                // Refused peers get a plain 403 and none of the routes below, including the device
                // description, run.
                if (!allowed) {
                    response = new AppInfo(403, "Forbidden", "text/plain; charset=utf-8",
                            "Forbidden").build();
                } else if ("GET".equals(request.method) && "/device.xml".equals(path)) {
                    DeviceRequestStats stats = serviceStats;
                    if (stats != null) {
                        synchronized (stats) {
                            stats.deviceDescriptionRequests++;
                        }
                    }
                    String xml = device.buildDeviceDescription();
                    response = AppInfo.ok("text/xml; charset=utf-8", xml).build();
                } else if (path.startsWith("/debug/")) {
                    // Any method under "/debug/" goes to the debug handler with the live port;
                    // without a debug listener it is a 404.
                    response = deviceListener == null
                            ? AppInfo.notFound().build()
                            : deviceListener.handleDebugRequest(request, getPort());
                } else {
                    // Every request that reaches this point, including ones that end in 404,
                    // records its raw path and syncs the debug listener first.
                    if (deviceListener != null) {
                        DebugHttpHandler.recordRequestPath((String) request.path);
                        deviceListener.sync();
                    }
                    // getScpd returns the exact cached response instance, which lets writeResponse
                    // recognise it and send the pre-encoded bytes.
                    if ("GET".equals(request.method) && path.startsWith("/scpd/")) {
                        DeviceRequestStats stats = serviceStats;
                        if (stats != null) stats.countScpdRequest();
                        response = getScpd(path);
                    } else if ("POST".equals(request.method) && path.startsWith("/control/")) {
                        // The SOAPAction header may be missing; the null is passed through to the
                        // SOAP handler unchanged and logged as an empty string.
                        String soapAction = request.getHeader("soapaction");
                        if (log.isEnabled("dlna-http", "soap-start")) {
                            log.debug("dlna-http", "soap-start",
                                    requestIdPrefix(requestId) +
                                            "remote=" + hostPort(remotePort, remoteAddress) +
                                            " path=" + redactedPath(request) +
                                            " soapAction=" + (soapAction == null ? "" : soapAction));
                        }
                        long soapHandlerStartedAtMs = System.currentTimeMillis();
                        // The SOAP handler gets the request id and caller address along with the
                        // action and body; its result is a SOAP envelope or a fault, judged by
                        // SoapUtils.isFault.
                        String soapResponse = soapHandler.invokeWithContext(
                                requestId, soapAction, (String) request.body, remoteAddress);
                        soapHandlerMs = Math.max(0L, System.currentTimeMillis() - soapHandlerStartedAtMs);
                        // The field is copied to a local before the null check so the notifier
                        // cannot change between the check and the call.
                        AudioWatchdog soapNotifier = castPairing;
                        if (soapNotifier != null) {
                            soapNotifier.onUpnpAction(remoteAddress,
                                    localAddress,
                                    soapAction,
                                    SoapUtils.isFault(soapResponse));
                        }
                        DeviceRequestStats stats = serviceStats;
                        if (stats != null) {
                            // For faults, whitespace between tags is collapsed and the text cut to
                            // 180 characters, so "<a>\n  <b>" is stored as "<a><b>"; successful
                            // actions record an empty detail string.
                            stats.recordSoapRequest(soapAction,
                                    SoapUtils.isFault(soapResponse)
                                            ? soapResponse == null ? "" :
                                            truncate(180, soapResponse.replaceAll(">\\s+<", "><"))
                                            : "",
                                    SoapUtils.isFault(soapResponse));
                        }
                        long responseBuildStartedAtMs = System.currentTimeMillis();
                        // UPnP control answers a SOAP fault with HTTP status 500 and the fault
                        // envelope as the body; successful actions get 200 with the same content
                        // type.
                        if (SoapUtils.isFault(soapResponse)) {
                            response = new AppInfo(500, "Internal Server Error",
                                    "text/xml; charset=utf-8", soapResponse).build();
                        } else {
                            response = AppInfo.ok("text/xml; charset=utf-8", soapResponse).build();
                        }
                        responseBuildMs = Math.max(0L, System.currentTimeMillis() - responseBuildStartedAtMs);
                    } else if ("SUBSCRIBE".equals(request.method) && path.startsWith("/event/")) {
                        response = handleSubscribe(request);
                    } else if ("UNSUBSCRIBE".equals(request.method) && path.startsWith("/event/")) {
                        response = handleUnsubscribe(request);
                    } else {
                        response = AppInfo.notFound().build();
                    }
                }
            }
        } catch (Exception error) {
            // Any exception from routing becomes a 500 with a fixed body, so no error detail
            // reaches the client; the cause is logged with its stack trace and the timing logs
            // below still run.
            response = new AppInfo(500, "Internal Server Error",
                    "text/plain; charset=utf-8", "Internal Server Error").build();
            log.log(4, "dlna-http", "route-error",
                    "remote=" + hostPort(remotePort, remoteAddress) +
                            " method=" + request.method +
                            " path=" + redactedPath(request) +
                            " error=" + error.getMessage(),
                    error);
        }
        // routeMs covers everything after parsing, including the SOAP handler and response
        // building measured separately inside it.
        routeMs = Math.max(0L, System.currentTimeMillis() - routeStartedAtMs);
        if (log.isEnabled("dlna-http", "request-profile")) {
            StringBuilder builder = new StringBuilder();
            builder.append(requestIdPrefix(requestId))
                    .append("remote=").append(hostPort(remotePort, remoteAddress))
                    .append(" method=").append(request.method)
                    .append(" path=").append(redactedPath(request))
                    .append(" readMs=").append(readMs);
            ReceiverConstants.appendLong(builder, " bodyReadMs=", bodyReadMs, " parseMs=");
            builder.append(parseMs).append(" routeMs=").append(routeMs);
            ReceiverConstants.appendLong(builder, " soapHandlerMs=", soapHandlerMs, " responseBuildMs=");
            log.debug("dlna-http", "request-profile",
                    builder.append(responseBuildMs).append(soapActionSuffix(request)).toString());
        }
        if (log.isEnabled("dlna-http", "access")) {
            int status = 0;
            // The status code is read from the fixed-width status line: in "HTTP/1.1 404 Not
            // Found" characters 9 to 11 are "404". The length check guarantees that substring
            // exists; an unparseable code leaves status at 0.
            if (response != null && response.startsWith("HTTP/1.1 ") && response.length() >= 12) {
                try {
                    status = Integer.parseInt(response.substring(9, 12));
                } catch (Exception ignored) {
                }
            }
            // Measured as the response string's length in characters.
            int responseBytes = response == null ? 0 : response.length();
            long durationMs = Math.max(0L, System.currentTimeMillis() - requestStartedAtMs);
            String accessMessage = requestIdPrefix(requestId) +
                    "remote=" + hostPort(remotePort, remoteAddress) +
                    " method=" + request.method +
                    " path=" + redactedPath(request) +
                    " status=" + status +
                    " durationMs=" + durationMs +
                    " responseBytes=" + responseBytes +
                    " contentLength=" + getHeaderForLog(request, "content-length") +
                    " userAgent=" + truncate(120, getHeaderForLog(request, "user-agent")) +
                    " connection=" + getHeaderForLog(request, "connection") +
                    (readMs < 0L ? "" : " readMs=" + readMs);
            // Only control POSTs log their body, after two redaction passes (secrets, then
            // tokens), whitespace collapsing between tags and a 700-character cut; all header
            // values go through getHeaderForLog.
            if ("POST".equals(request.method) && stripQuery((String) request.path).startsWith("/control/")) {
                String redactedBody = Redaction.redact(
                        Redaction.redact((String) request.body, Redaction.BODY_SECRETS), Redaction.BODY_TOKENS);
                accessMessage += " soapAction=" + getHeaderForLog(request, "soapaction") +
                        " contentType=" + getHeaderForLog(request, "content-type") +
                        " body=" + (redactedBody == null ? "" :
                        truncate(700, redactedBody.replaceAll(">\\s+<", "><")));
            }
            log.debug("dlna-http", "access", accessMessage);
        }
        return response;
    }

    /**
     * Handles GENA SUBSCRIBE for both renewals (a SID header is present) and new subscriptions
     * (callback and NT headers). All reads and changes of the subscription list happen while
     * holding the publisher's lock, after expired entries are pruned. Success returns 200 with SID
     * and TIMEOUT headers; every refusal returns 412; without a publisher the answer is 404.
     */
    public String handleSubscribe(SsdpMessage request) {
        UpnpEventPublisher manager = eventManager;
        if (manager == null) {
            return AppInfo.notFound().build();
        }
        String servicePath = (String) request.path;
        String callbackHeader = request.getHeader("callback");
        String sidHeader = request.getHeader("sid");
        String notificationType = request.getHeader("nt");
        String timeoutHeader = request.getHeader("timeout");
        String sid;
        String timeout;
        // Pruning, lookup, the capacity check and insertion all run under the same lock, so two
        // concurrent subscribes cannot both pass the 32-entry limit.
        synchronized (manager) {
            manager.removeExpired();
            // An absent or empty TIMEOUT header becomes "Second-1800"; otherwise the trimmed
            // header is kept for the checks below.
            timeout = timeoutHeader == null || timeoutHeader.length() == 0
                    ? "Second-1800" : timeoutHeader.trim();
            // "infinite" and anything not starting with "second-" in any case are replaced by the
            // 1800-second default; for example "Second-300" is kept, "Infinite" and "300" are not.
            if ("infinite".equalsIgnoreCase(timeout) ||
                    !timeout.toLowerCase(Locale.ROOT).startsWith("second-")) {
                timeout = "Second-1800";
            }
            // A renewal is matched by SID alone: the request path is not compared with the
            // subscription's path, and callback and NT headers are ignored.
            if (sidHeader != null && sidHeader.length() > 0) {
                EventSubscription existing = null;
                for (EventSubscription candidate : manager.subscriptions) {
                    if (candidate.sid.equals(sidHeader)) {
                        existing = candidate;
                        break;
                    }
                }
                // An unknown SID, such as one already expired and pruned above, is refused with
                // 412 and nothing is created.
                if (existing == null) {
                    manager.log.warn("dlna-gena", "renew-miss", "path=" + servicePath + " sid=" + sidHeader);
                    return new AppInfo(412, "Precondition Failed",
                            "text/plain; charset=utf-8", "Precondition Failed").build();
                }
                // Only the expiry moves; callbacks, path and SID of the existing subscription stay
                // as they were.
                existing.expiryTime = UpnpEventPublisher.parseExpiry(timeout);
                manager.log.debug("dlna-gena", "renew", "path=" + existing.serviceType +
                        " sid=" + existing.sid +
                        " timeout=" + timeout);
                sid = existing.sid;
            } else {
                List<String> callbacks = new ArrayList<>();
                if (callbackHeader != null) {
                    String trimmed = callbackHeader.trim();
                    int index = 0;
                    // Each pass looks for the next '<' at or after index and its closing '>'; the
                    // loop stops at the first pair that cannot be completed.
                    while (index < trimmed.length()) {
                        int start = trimmed.indexOf('<', index);
                        int end = start < 0 ? -1 : trimmed.indexOf('>', start);
                        if (start < 0 || end <= start) {
                            break;
                        }
                        String callback = trimmed.substring(start + 1, end).trim();
                        if (callback.startsWith("http://")) {
                            callbacks.add(callback);
                        }
                        index = end + 1;
                    }
                    if (callbacks.isEmpty() && trimmed.startsWith("http://")) {
                        callbacks.add(trimmed);
                    }
                }
                // Refused when there is no callback or more than four, when the path contains none
                // of the four service names (case-insensitive), or when NT is not "upnp:event"; a
                // missing NT becomes the text "null" and fails the last test.
                if (callbacks.isEmpty() || callbacks.size() > 4 ||
                        !(UpnpEventPublisher.containsIgnoreCase(servicePath, "avtransport") ||
                                UpnpEventPublisher.containsIgnoreCase(servicePath, "rendering") ||
                                UpnpEventPublisher.containsIgnoreCase(servicePath, "connection") ||
                                UpnpEventPublisher.containsIgnoreCase(servicePath, "cast-extension")) ||
                        !"upnp:event".equalsIgnoreCase(String.valueOf(notificationType).trim())) {
                    manager.rejectedCount++;
                    manager.log.warn("dlna-gena", "subscribe-rejected",
                            "path=" + servicePath +
                                    " callbackCount=" + callbacks.size() +
                                    " nt=" + UpnpEventPublisher.sanitizeLine(notificationType) +
                                    " timeout=" + UpnpEventPublisher.sanitizeLine(timeoutHeader));
                    return new AppInfo(412, "Precondition Failed",
                            "text/plain; charset=utf-8", "Precondition Failed").build();
                }
                // At most 32 subscriptions exist at once across all services, counted after
                // expired ones were pruned.
                if (manager.subscriptions.size() >= 32) {
                    manager.rejectedCount++;
                    manager.log.warn("dlna-gena", "subscribe-capacity",
                            "path=" + servicePath + " subscriptions=" + manager.subscriptions.size() + " capacity=" + 32);
                    return new AppInfo(412, "Precondition Failed",
                            "text/plain; charset=utf-8", "Precondition Failed").build();
                }
                // A fresh random UUID, prefixed with "uuid:", identifies the subscription; the
                // callback list is copied into it.
                sid = "uuid:" + UUID.randomUUID();
                EventSubscription subscription = new EventSubscription(sid, servicePath, new ArrayList<String>(callbacks),
                        UpnpEventPublisher.parseExpiry(timeout));
                manager.subscriptions.add(subscription);
                manager.log.debug("dlna-gena", "subscribe", "path=" + servicePath + " sid=" + sid +
                        " callbackCount=" + callbacks.size() +
                        " timeout=" + timeout);
                // A notification for the new subscription is queued while the lock is still held,
                // so it is in the queue before any unsubscribe for this SID can run.
                manager.enqueueNotify(subscription);
            }
        }
        // Both success paths answer with the SID and the normalised timeout, which may differ from
        // what the client asked for.
        AppInfo response = new AppInfo(200, "OK", "", "");
        response.addHeader("SID", sid);
        response.addHeader("TIMEOUT", timeout);
        return response.build();
    }

    /**
     * Handles GENA UNSUBSCRIBE by exact SID match under the publisher's lock, after pruning
     * expired entries. A missing publisher, a missing SID header or an unknown SID all answer 412.
     */
    public String handleUnsubscribe(SsdpMessage request) {
        UpnpEventPublisher manager = eventManager;
        if (manager == null) {
            return new AppInfo(412, "Precondition Failed",
                    "text/plain; charset=utf-8", "Precondition Failed").build();
        }
        String sidHeader = request.getHeader("sid");
        // The same lock as handleSubscribe guards the subscription list and the notify queue.
        synchronized (manager) {
            manager.removeExpired();
            EventSubscription match = null;
            // candidate.sid.equals(null) is false, so a request without a SID header matches
            // nothing and falls through to 412.
            for (EventSubscription candidate : manager.subscriptions) {
                if (candidate.sid.equals(sidHeader)) {
                    match = candidate;
                    break;
                }
            }
            if (match == null) {
                manager.log.warn("dlna-gena", "unsubscribe-miss", "sid=" + UpnpEventPublisher.sanitizeLine(sidHeader));
                return new AppInfo(412, "Precondition Failed",
                        "text/plain; charset=utf-8", "Precondition Failed").build();
            } else {
                // The subscription is marked inactive before removal, then its queued
                // notifications are cancelled by SID.
                match.active = false;
                manager.subscriptions.remove(match);
                manager.notifyQueue.cancel(match.sid);
                manager.log.debug("dlna-gena", "unsubscribe", "sid=" + sidHeader);
            }
        }
        return new AppInfo(200, "OK", "", "").build();
    }

    /**
     * Arms two watchdog timers for one request: a refresh task after 2000 ms and a forced release
     * after 10,000 ms. Both are tracked in a TaskHandles registered with the scheduler. A
     * TaskHandles with a null scheduler is returned, and no timer is armed, when the watchdog is
     * gone, shut down, full or rejects a timer.
     */
    public TaskHandles scheduleRequest(long requestId,
                                       String remoteAddress,
                                       int remotePort,
                                       SsdpMessage request,
                                       AtomicBoolean finished,
                                       AtomicBoolean responseWriteStarted,
                                       Socket socket) {
        // The field is read once into a local, since stop or releaseResources may null it
        // concurrently.
        TaskScheduler scheduler = watchdog;
        if (scheduler == null) {
            return new TaskHandles(null);
        }
        RequestTask requestTask = new RequestTask(this, finished, requestId,
                remoteAddress, remotePort, request);
        ForceReleaseTask releaseTask = new ForceReleaseTask(this, finished,
                socket, requestId, remoteAddress, remotePort, responseWriteStarted,
                request);
        // Math.max keeps the delay non-negative if the constant is ever set below zero.
        long releaseDelayMs = Math.max(0L, BODY_READ_TIMEOUT_MS);
        TaskHandles handles;
        synchronized (scheduler) {
            // The pending-task limit bounds how many requests can hold watchdog handles; beyond it
            // requests run without timers and the rejection is counted.
            if (!scheduler.shutdown && scheduler.tasks.size() < scheduler.maxPending) {
                handles = new TaskHandles(scheduler);
                scheduler.tasks.add(handles);
                // taskCount mirrors the set size and must be updated whenever tasks changes.
                scheduler.taskCount = scheduler.tasks.size();
                long nowNanos = System.nanoTime();
                TimeUnit unit = TimeUnit.MILLISECONDS;
                long graceMs = Math.max(0L, REQUEST_WATCHDOG_GRACE_MS);
                // The forced release fires after the body timeout plus the grace period.
                long releaseDeadlineNanos = nowNanos + unit.toNanos(Math.max(0L, releaseDelayMs) + graceMs);
                try {
                    // The refresh timer runs on the scheduler's main pool, separate from the timer
                    // pool used for the forced release.
                    handles.refreshTask = scheduler.pool.schedule(
                            new TaskRunnable(7, scheduler, handles, requestTask),
                            Math.max(0L, REQUEST_WATCHDOG_GRACE_MS), unit);
                    // The delay is recomputed from the fixed deadline at this moment, so time
                    // spent scheduling the refresh task is subtracted: if 1 ms passed since
                    // nowNanos, the delay is 9,999 ms.
                    handles.timeoutTask = scheduler.timerPool.schedule(
                            new TaskRunnable(8, scheduler, handles, releaseTask),
                            Math.max(0L, releaseDeadlineNanos - System.nanoTime()),
                            TimeUnit.NANOSECONDS);
                    scheduler.updateCounts();
                } catch (RejectedExecutionException rejected) {
                    // A rejected timer undoes the registration through cancelTask, counts the
                    // rejection and hands back a detached TaskHandles.
                    scheduler.cancelTask(handles);
                    scheduler.rejectedCount += 1L;
                    handles = new TaskHandles(null);
                }
            } else {
                scheduler.rejectedCount += 1L;
                handles = new TaskHandles(null);
            }
        }
        return handles;
    }

    /**
     * Ends a request at most once per finished flag: whichever caller flips it first decrements
     * the active counter and logs; later calls for the same flag return without effect.
     * "connection-closed" is logged at debug level only when that event is enabled; every other
     * reason goes to warn.
     */
    public void finishRequest(long requestId, String remoteAddress, int remotePort,
                              AtomicBoolean finished, String reason, String detail) {
        int active = 0;
        // compareAndSet lets only the first caller for this flag through, so the counter is never
        // decremented twice for one request.
        if (!finished.compareAndSet(false, true)) {
            return;
        }
        // A compare-and-set loop that never takes the counter below zero: 3 becomes 2 and active=2
        // is logged, while at 0 nothing changes and active=0 is logged.
        while (true) {
            AtomicInteger counter = (AtomicInteger) requestSlots.buffer;
            int current = counter.get();
            if (current <= 0) {
                break;
            }
            int next = current - 1;
            if (counter.compareAndSet(current, next)) {
                active = next;
                break;
            }
        }
        // Routine closes skip message building entirely when that debug event is disabled.
        if ("connection-closed".equals(reason)) {
            if (!log.isEnabled("dlna-http", reason)) {
                return;
            }
        }
        String message = requestIdPrefix(requestId) +
                "remote=" + hostPort(remotePort, remoteAddress) +
                " active=" + active +
                " max=" + MAX_ACTIVE_REQUESTS +
                (detail == null || detail.length() == 0 ? "" : " " + detail);
        if ("connection-closed".equals(reason)) {
            log.debug("dlna-http", reason, message);
        } else {
            log.warn("dlna-http", reason, message);
        }
    }

    /**
     * Picks a cached SCPD response by substring of the request path, tested in a fixed order; for
     * example "/scpd/rendering.xml" returns the RenderingControl entry. Any path matching none of
     * the names gets the "Unknown" document instead of a 404.
     */
    public String getScpd(String path) {
        if (path.contains("avtransport")) return (String) services[0].owner;
        if (path.contains("rendering")) return (String) services[1].owner;
        if (path.contains("connection")) return (String) services[2].owner;
        // The cast-extension entry is unwrapped through castExtensionService.state, the same way
        // writeResponse reads it.
        if (path.contains("cast-extension")) {
            return (String) ((SessionDiagnostics) castExtensionService.state).owner;
        }
        return (String) services[3].owner;
    }

    /**
     * Builds the SCPD XML for one service, chosen by substring of type and tested in the order
     * AVTransport, RenderingControl, ConnectionManager, cast-extension. The document is wrapped
     * once in a complete 200 response and cached in a SessionDiagnostics. A type matching none of
     * them produces a service named "Unknown" with empty action and state lists.
     */
    public static SessionDiagnostics createService(String type, ImageConfig config) {
        String serviceType = "Unknown";
        String actionList = "";
        String stateTable = "";
        // Every relatedStateVariable named by an action argument below must also appear in this
        // service's state table, or the SCPD is inconsistent.
        if (type.contains("avtransport")) {
            serviceType = "AVTransport";
            actionList = buildAction("SetAVTransportURI",
                    buildArgument("InstanceID", "in", "A_ARG_TYPE_InstanceID"),
                    buildArgument("CurrentURI", "in", "AVTransportURI"),
                    buildArgument("CurrentURIMetaData", "in", "AVTransportURIMetaData")) +
                    buildAction("SetNextAVTransportURI",
                            buildArgument("InstanceID", "in", "A_ARG_TYPE_InstanceID"),
                            buildArgument("NextURI", "in", "AVTransportURI"),
                            buildArgument("NextURIMetaData", "in", "AVTransportURIMetaData")) +
                    buildAction("Play",
                            buildArgument("InstanceID", "in", "A_ARG_TYPE_InstanceID"),
                            buildArgument("Speed", "in", "TransportPlaySpeed")) +
                    buildAction("Pause",
                            buildArgument("InstanceID", "in", "A_ARG_TYPE_InstanceID")) +
                    buildAction("Stop",
                            buildArgument("InstanceID", "in", "A_ARG_TYPE_InstanceID")) +
                    buildAction("Seek",
                            buildArgument("InstanceID", "in", "A_ARG_TYPE_InstanceID"),
                            buildArgument("Unit", "in", "A_ARG_TYPE_SeekMode"),
                            buildArgument("Target", "in", "A_ARG_TYPE_SeekTarget")) +
                    buildAction("GetPositionInfo",
                            buildArgument("InstanceID", "in", "A_ARG_TYPE_InstanceID"),
                            buildArgument("Track", "out", "CurrentTrack"),
                            buildArgument("TrackDuration", "out", "CurrentTrackDuration"),
                            buildArgument("TrackMetaData", "out", "CurrentTrackMetaData"),
                            buildArgument("TrackURI", "out", "CurrentTrackURI"),
                            buildArgument("RelTime", "out", "RelativeTimePosition"),
                            buildArgument("AbsTime", "out", "AbsoluteTimePosition"),
                            buildArgument("RelCount", "out", "RelativeCounterPosition"),
                            buildArgument("AbsCount", "out", "AbsoluteCounterPosition")) +
                    buildAction("GetTransportInfo",
                            buildArgument("InstanceID", "in", "A_ARG_TYPE_InstanceID"),
                            buildArgument("CurrentTransportState", "out", "TransportState"),
                            buildArgument("CurrentTransportStatus", "out", "TransportStatus"),
                            buildArgument("CurrentSpeed", "out", "TransportPlaySpeed")) +
                    buildAction("GetMediaInfo",
                            buildArgument("InstanceID", "in", "A_ARG_TYPE_InstanceID"),
                            buildArgument("NrTracks", "out", "NumberOfTracks"),
                            buildArgument("MediaDuration", "out", "CurrentMediaDuration"),
                            buildArgument("CurrentURI", "out", "AVTransportURI"),
                            buildArgument("CurrentURIMetaData", "out", "AVTransportURIMetaData"),
                            buildArgument("NextURI", "out", "AVTransportURI"),
                            buildArgument("NextURIMetaData", "out", "AVTransportURIMetaData"),
                            buildArgument("PlayMedium", "out", "PlaybackStorageMedium"),
                            buildArgument("RecordMedium", "out", "RecordStorageMedium"),
                            buildArgument("WriteStatus", "out", "RecordMediumWriteStatus")) +
                    buildAction("GetTransportSettings",
                            buildArgument("InstanceID", "in", "A_ARG_TYPE_InstanceID"),
                            buildArgument("PlayMode", "out", "CurrentPlayMode"),
                            buildArgument("RecQualityMode", "out", "CurrentRecordQualityMode")) +
                    buildAction("GetDeviceCapabilities",
                            buildArgument("InstanceID", "in", "A_ARG_TYPE_InstanceID"),
                            buildArgument("PlayMedia", "out", "PossiblePlaybackStorageMedia"),
                            buildArgument("RecMedia", "out", "PossibleRecordStorageMedia"),
                            buildArgument("RecQualityModes", "out", "PossibleRecordQualityModes")) +
                    buildAction("GetCurrentTransportActions",
                            buildArgument("InstanceID", "in", "A_ARG_TYPE_InstanceID"),
                            buildArgument("Actions", "out", "CurrentTransportActions")) +
                    buildAction("Next",
                            buildArgument("InstanceID", "in", "A_ARG_TYPE_InstanceID")) +
                    buildAction("Previous",
                            buildArgument("InstanceID", "in", "A_ARG_TYPE_InstanceID")) +
                    buildAction("SetPlayMode",
                            buildArgument("InstanceID", "in", "A_ARG_TYPE_InstanceID"),
                            buildArgument("NewPlayMode", "in", "CurrentPlayMode")) +
                    buildAction("Record",
                            buildArgument("InstanceID", "in", "A_ARG_TYPE_InstanceID")) +
                    buildAction("SetRecordQualityMode",
                            buildArgument("InstanceID", "in", "A_ARG_TYPE_InstanceID"),
                            buildArgument("NewRecordQualityMode", "in", "CurrentRecordQualityMode"));
            // LastChange is the only evented variable here; TransportPlaySpeed defaults to "1" and
            // allows 0.75 to 2, and seek modes are limited to REL_TIME, ABS_TIME and TRACK_NR.
            stateTable = buildStateVariable("LastChange", "string", "", true) +
                    buildStateVariable("TransportState", "string", "STOPPED", false,
                            "STOPPED", "PLAYING", "PAUSED_PLAYBACK", "TRANSITIONING", "NO_MEDIA_PRESENT") +
                    buildStateVariable("TransportStatus", "string", "OK", false, "OK", "ERROR_OCCURRED") +
                    buildStateVariable("TransportPlaySpeed", "string", "1", false, "0.75", "1", "1.25", "1.5", "2") +
                    buildStateVariable("AVTransportURI", "string", "", false) +
                    buildStateVariable("AVTransportURIMetaData", "string", "", false) +
                    buildStateVariable("NumberOfTracks", "ui4", "0", false) +
                    buildStateVariable("CurrentMediaDuration", "string", "00:00:00", false) +
                    buildStateVariable("CurrentTrack", "ui4", "0", false) +
                    buildStateVariable("CurrentTrackDuration", "string", "00:00:00", false) +
                    buildStateVariable("CurrentTrackMetaData", "string", "", false) +
                    buildStateVariable("CurrentTrackURI", "string", "", false) +
                    buildStateVariable("RelativeTimePosition", "string", "00:00:00", false) +
                    buildStateVariable("AbsoluteTimePosition", "string", "00:00:00", false) +
                    buildStateVariable("RelativeCounterPosition", "i4", "0", false) +
                    buildStateVariable("AbsoluteCounterPosition", "i4", "0", false) +
                    buildStateVariable("CurrentPlayMode", "string", "NORMAL", false, "NORMAL") +
                    buildStateVariable("CurrentRecordQualityMode", "string", "NOT_IMPLEMENTED", false, "NOT_IMPLEMENTED") +
                    buildStateVariable("PlaybackStorageMedium", "string", "NETWORK", false, "NETWORK") +
                    buildStateVariable("RecordStorageMedium", "string", "NOT_IMPLEMENTED", false, "NOT_IMPLEMENTED") +
                    buildStateVariable("RecordMediumWriteStatus", "string", "NOT_IMPLEMENTED", false, "NOT_IMPLEMENTED") +
                    buildStateVariable("PossiblePlaybackStorageMedia", "string", "NETWORK", false, "NETWORK") +
                    buildStateVariable("PossibleRecordStorageMedia", "string", "NOT_IMPLEMENTED", false, "NOT_IMPLEMENTED") +
                    buildStateVariable("PossibleRecordQualityModes", "string", "NOT_IMPLEMENTED", false, "NOT_IMPLEMENTED") +
                    buildStateVariable("CurrentTransportActions", "string", "Play,Pause,Stop,Seek", false) +
                    buildStateVariable("A_ARG_TYPE_SeekMode", "string", "REL_TIME", false, "REL_TIME", "ABS_TIME", "TRACK_NR") +
                    buildStateVariable("A_ARG_TYPE_SeekTarget", "string", "00:00:00", false) +
                    buildStateVariable("A_ARG_TYPE_InstanceID", "ui4", "0", false);
        } else if (type.contains("rendering")) {
            // Only Master is allowed as a channel; volume defaults to 100 and mute to "0".
            serviceType = "RenderingControl";
            actionList = buildAction("GetVolume",
                    buildArgument("InstanceID", "in", "A_ARG_TYPE_InstanceID"),
                    buildArgument("Channel", "in", "A_ARG_TYPE_Channel"),
                    buildArgument("CurrentVolume", "out", "Volume")) +
                    buildAction("SetVolume",
                            buildArgument("InstanceID", "in", "A_ARG_TYPE_InstanceID"),
                            buildArgument("Channel", "in", "A_ARG_TYPE_Channel"),
                            buildArgument("DesiredVolume", "in", "Volume")) +
                    buildAction("GetMute",
                            buildArgument("InstanceID", "in", "A_ARG_TYPE_InstanceID"),
                            buildArgument("Channel", "in", "A_ARG_TYPE_Channel"),
                            buildArgument("CurrentMute", "out", "Mute")) +
                    buildAction("SetMute",
                            buildArgument("InstanceID", "in", "A_ARG_TYPE_InstanceID"),
                            buildArgument("Channel", "in", "A_ARG_TYPE_Channel"),
                            buildArgument("DesiredMute", "in", "Mute"));
            // LastChange carries rendering events; the other variables have sendEvents="no".
            stateTable = buildStateVariable("LastChange", "string", "", true) +
                    buildStateVariable("Volume", "ui2", "100", false) +
                    buildStateVariable("Mute", "boolean", "0", false) +
                    buildStateVariable("A_ARG_TYPE_InstanceID", "ui4", "0", false) +
                    buildStateVariable("A_ARG_TYPE_Channel", "string", "Master", false, "Master");
        } else if (type.contains("connection")) {
            serviceType = "ConnectionManager";
            actionList = buildAction("GetProtocolInfo",
                    buildArgument("Source", "out", "SourceProtocolInfo"),
                    buildArgument("Sink", "out", "SinkProtocolInfo")) +
                    buildAction("GetCurrentConnectionIDs",
                            buildArgument("ConnectionIDs", "out", "CurrentConnectionIDs")) +
                    buildAction("GetCurrentConnectionInfo",
                            buildArgument("ConnectionID", "in", "A_ARG_TYPE_ConnectionID"),
                            buildArgument("RcsID", "out", "A_ARG_TYPE_RcsID"),
                            buildArgument("AVTransportID", "out", "A_ARG_TYPE_AVTransportID"),
                            buildArgument("ProtocolInfo", "out", "A_ARG_TYPE_ProtocolInfo"),
                            buildArgument("PeerConnectionManager", "out", "A_ARG_TYPE_PeerConnectionManager"),
                            buildArgument("PeerConnectionID", "out", "A_ARG_TYPE_PeerConnectionID"),
                            buildArgument("Direction", "out", "A_ARG_TYPE_Direction"),
                            buildArgument("Status", "out", "A_ARG_TYPE_ConnectionStatus"));
            // No variable of this service is evented; PeerConnectionID defaults to -1 and the
            // current connection IDs default to "0".
            stateTable = buildStateVariable("SourceProtocolInfo", "string", "", false) +
                    buildStateVariable("SinkProtocolInfo", "string", "", false) +
                    buildStateVariable("CurrentConnectionIDs", "string", "0", false) +
                    buildStateVariable("A_ARG_TYPE_ConnectionID", "i4", "0", false) +
                    buildStateVariable("A_ARG_TYPE_AVTransportID", "i4", "0", false) +
                    buildStateVariable("A_ARG_TYPE_RcsID", "i4", "0", false) +
                    buildStateVariable("A_ARG_TYPE_ProtocolInfo", "string", "", false) +
                    buildStateVariable("A_ARG_TYPE_PeerConnectionManager", "string", "", false) +
                    buildStateVariable("A_ARG_TYPE_PeerConnectionID", "i4", "-1", false) +
                    buildStateVariable("A_ARG_TYPE_Direction", "string", "Input", false, "Input", "Output") +
                    buildStateVariable("A_ARG_TYPE_ConnectionStatus", "string", "OK", false,
                            "OK", "ContentFormatMismatch", "InsufficientBandwidth", "UnreliableChannel", "Unknown");
        } else if (type.contains("cast-extension")) {
            // The cast-extension actions share generic argument types (A_ARG_TYPE_String, _Count,
            // _Generation and others) instead of one state variable per argument.
            serviceType = "CastExtension";
            actionList = buildAction("GetProtocolInfo",
                    buildArgument("ProtocolInfo", "out", "A_ARG_TYPE_JSON")) +
                    buildAction("GetCapabilities",
                            buildArgument("Capabilities", "out", "A_ARG_TYPE_JSON")) +
                    buildAction("StartProjectionInvite",
                            buildArgument("AdmissionId", "in", "A_ARG_TYPE_String"),
                            buildArgument("AdmissionToken", "in", "A_ARG_TYPE_String"),
                            buildArgument("AdmissionBinding", "in", "A_ARG_TYPE_String"),
                            buildArgument("RequestId", "in", "A_ARG_TYPE_String"),
                            buildArgument("SenderId", "in", "A_ARG_TYPE_String"),
                            buildArgument("SenderName", "in", "A_ARG_TYPE_String"),
                            buildArgument("MediaType", "in", "A_ARG_TYPE_String"),
                            buildArgument("Title", "in", "A_ARG_TYPE_String"),
                            buildArgument("Transport", "in", "A_ARG_TYPE_String"),
                            buildArgument("SourceKind", "in", "A_ARG_TYPE_String"),
                            buildArgument("RouteHint", "in", "A_ARG_TYPE_String"),
                            buildArgument("RequiredPlayerRoute", "in", "A_ARG_TYPE_String"),
                            buildArgument("SessionId", "in", "A_ARG_TYPE_String"),
                            buildArgument("SenderGeneration", "in", "A_ARG_TYPE_Generation"),
                            buildArgument("MediaRevision", "in", "A_ARG_TYPE_Generation"),
                            buildArgument("MediaKind", "in", "A_ARG_TYPE_String"),
                            buildArgument("SessionControlUrl", "in", "A_ARG_TYPE_URI"),
                            buildArgument("SessionControlProtocol", "in", "A_ARG_TYPE_String"),
                            buildArgument("SessionControlToken", "in", "A_ARG_TYPE_String"),
                            buildArgument("SessionControlHeartbeatMs", "in", "A_ARG_TYPE_Count"),
                            buildArgument("LiveTransportStrategy", "in", "A_ARG_TYPE_String"),
                            buildArgument("UdpExperimentEnabled", "in", "A_ARG_TYPE_Boolean"),
                            buildArgument("TransportFallbackPolicy", "in", "A_ARG_TYPE_String"),
                            buildArgument("SystemAudioEnabled", "in", "A_ARG_TYPE_Boolean"),
                            buildArgument("ContentProfileVersion", "in", "A_ARG_TYPE_Count"),
                            buildArgument("ContentProfile", "in", "A_ARG_TYPE_String"),
                            buildArgument("LiveTransportDescriptor", "in", "A_ARG_TYPE_String"),
                            buildArgument("TimeoutMs", "in", "A_ARG_TYPE_Count"),
                            buildArgument("RequestId", "out", "A_ARG_TYPE_String"),
                            buildArgument("Status", "out", "A_ARG_TYPE_ProjectionStatus"),
                            buildArgument("Reason", "out", "A_ARG_TYPE_String"),
                            buildArgument("Message", "out", "A_ARG_TYPE_String"),
                            buildArgument("CanPreempt", "out", "A_ARG_TYPE_Boolean"),
                            buildArgument("ConflictId", "out", "A_ARG_TYPE_String"),
                            buildArgument("ConflictRevision", "out", "A_ARG_TYPE_Generation"),
                            buildArgument("ActiveMediaKind", "out", "A_ARG_TYPE_String"),
                            buildArgument("ActiveSenderName", "out", "A_ARG_TYPE_String"),
                            buildArgument("ExpiresAtMs", "out", "A_ARG_TYPE_Generation")) +
                    buildAction("GetCastSessionStatus",
                            buildArgument("SessionId", "in", "A_ARG_TYPE_String"),
                            buildArgument("SenderGeneration", "in", "A_ARG_TYPE_Generation"),
                            buildArgument("Status", "out", "A_ARG_TYPE_String"),
                            buildArgument("StartupConfirmed", "out", "A_ARG_TYPE_Boolean"),
                            buildArgument("TerminalReason", "out", "A_ARG_TYPE_String"),
                            buildArgument("ErrorCode", "out", "A_ARG_TYPE_String"),
                            buildArgument("ReceiverGeneration", "out", "A_ARG_TYPE_Generation"),
                            buildArgument("ReceiverEpochId", "out", "A_ARG_TYPE_String"),
                            buildArgument("MediaRevision", "out", "A_ARG_TYPE_Generation"),
                            buildArgument("LastEventSeq", "out", "A_ARG_TYPE_Generation"),
                            buildArgument("LastStateChangedElapsedMs", "out", "A_ARG_TYPE_Count")) +
                    buildAction("GetProjectionStatus",
                            buildArgument("RequestId", "in", "A_ARG_TYPE_String"),
                            buildArgument("RequestId", "out", "A_ARG_TYPE_String"),
                            buildArgument("Status", "out", "A_ARG_TYPE_ProjectionStatus"),
                            buildArgument("Reason", "out", "A_ARG_TYPE_String"),
                            buildArgument("Message", "out", "A_ARG_TYPE_String"),
                            buildArgument("CanPreempt", "out", "A_ARG_TYPE_Boolean"),
                            buildArgument("ConflictId", "out", "A_ARG_TYPE_String"),
                            buildArgument("ConflictRevision", "out", "A_ARG_TYPE_Generation"),
                            buildArgument("ActiveMediaKind", "out", "A_ARG_TYPE_String"),
                            buildArgument("ActiveSenderName", "out", "A_ARG_TYPE_String"),
                            buildArgument("ExpiresAtMs", "out", "A_ARG_TYPE_Generation")) +
                    buildAction("PrepareScreenAdmission",
                            buildArgument("AdmissionId", "in", "A_ARG_TYPE_String"),
                            buildArgument("AdmissionToken", "in", "A_ARG_TYPE_String"),
                            buildArgument("AdmissionBinding", "in", "A_ARG_TYPE_String"),
                            buildArgument("AdmissionStatus", "out", "A_ARG_TYPE_String"),
                            buildArgument("AdmissionError", "out", "A_ARG_TYPE_String"),
                            buildArgument("AdmissionVersion", "out", "A_ARG_TYPE_String"),
                            buildArgument("AdmissionId", "out", "A_ARG_TYPE_String"),
                            buildArgument("AdmissionToken", "out", "A_ARG_TYPE_String"),
                            buildArgument("AdmissionBinding", "out", "A_ARG_TYPE_String"),
                            buildArgument("OwnerRevision", "out", "A_ARG_TYPE_String"),
                            buildArgument("RemainingMs", "out", "A_ARG_TYPE_String"),
                            buildArgument("ActiveMediaKind", "out", "A_ARG_TYPE_String"),
                            buildArgument("ActiveSenderName", "out", "A_ARG_TYPE_String")) +
                    buildAction("ConfirmScreenAdmission",
                            buildArgument("AdmissionId", "in", "A_ARG_TYPE_String"),
                            buildArgument("AdmissionToken", "in", "A_ARG_TYPE_String"),
                            buildArgument("AdmissionBinding", "in", "A_ARG_TYPE_String"),
                            buildArgument("AdmissionStatus", "out", "A_ARG_TYPE_String"),
                            buildArgument("AdmissionError", "out", "A_ARG_TYPE_String"),
                            buildArgument("AdmissionVersion", "out", "A_ARG_TYPE_String"),
                            buildArgument("AdmissionId", "out", "A_ARG_TYPE_String"),
                            buildArgument("AdmissionToken", "out", "A_ARG_TYPE_String"),
                            buildArgument("AdmissionBinding", "out", "A_ARG_TYPE_String"),
                            buildArgument("OwnerRevision", "out", "A_ARG_TYPE_String"),
                            buildArgument("RemainingMs", "out", "A_ARG_TYPE_String"),
                            buildArgument("ActiveMediaKind", "out", "A_ARG_TYPE_String"),
                            buildArgument("ActiveSenderName", "out", "A_ARG_TYPE_String")) +
                    buildAction("CancelScreenAdmission",
                            buildArgument("AdmissionId", "in", "A_ARG_TYPE_String"),
                            buildArgument("AdmissionToken", "in", "A_ARG_TYPE_String"),
                            buildArgument("AdmissionBinding", "in", "A_ARG_TYPE_String"),
                            buildArgument("AdmissionStatus", "out", "A_ARG_TYPE_String"),
                            buildArgument("AdmissionError", "out", "A_ARG_TYPE_String"),
                            buildArgument("AdmissionVersion", "out", "A_ARG_TYPE_String"),
                            buildArgument("AdmissionId", "out", "A_ARG_TYPE_String"),
                            buildArgument("AdmissionToken", "out", "A_ARG_TYPE_String"),
                            buildArgument("AdmissionBinding", "out", "A_ARG_TYPE_String"),
                            buildArgument("OwnerRevision", "out", "A_ARG_TYPE_String"),
                            buildArgument("RemainingMs", "out", "A_ARG_TYPE_String"),
                            buildArgument("ActiveMediaKind", "out", "A_ARG_TYPE_String"),
                            buildArgument("ActiveSenderName", "out", "A_ARG_TYPE_String")) +
                    buildAction("ConfirmProjectionPreemption",
                            buildArgument("RequestId", "in", "A_ARG_TYPE_String"),
                            buildArgument("ConflictId", "in", "A_ARG_TYPE_String"),
                            buildArgument("ConflictRevision", "in", "A_ARG_TYPE_Generation"),
                            buildArgument("RequestId", "out", "A_ARG_TYPE_String"),
                            buildArgument("Status", "out", "A_ARG_TYPE_ProjectionStatus"),
                            buildArgument("Reason", "out", "A_ARG_TYPE_String"),
                            buildArgument("Message", "out", "A_ARG_TYPE_String"),
                            buildArgument("CanPreempt", "out", "A_ARG_TYPE_Boolean"),
                            buildArgument("ConflictId", "out", "A_ARG_TYPE_String"),
                            buildArgument("ConflictRevision", "out", "A_ARG_TYPE_Generation"),
                            buildArgument("ActiveMediaKind", "out", "A_ARG_TYPE_String"),
                            buildArgument("ActiveSenderName", "out", "A_ARG_TYPE_String"),
                            buildArgument("ExpiresAtMs", "out", "A_ARG_TYPE_Generation")) +
                    buildAction("CancelProjectionInvite",
                            buildArgument("RequestId", "in", "A_ARG_TYPE_String"),
                            buildArgument("RequestId", "out", "A_ARG_TYPE_String"),
                            buildArgument("Status", "out", "A_ARG_TYPE_ProjectionStatus"),
                            buildArgument("Reason", "out", "A_ARG_TYPE_String"),
                            buildArgument("Message", "out", "A_ARG_TYPE_String"),
                            buildArgument("CanPreempt", "out", "A_ARG_TYPE_Boolean"),
                            buildArgument("ConflictId", "out", "A_ARG_TYPE_String"),
                            buildArgument("ConflictRevision", "out", "A_ARG_TYPE_Generation"),
                            buildArgument("ActiveMediaKind", "out", "A_ARG_TYPE_String"),
                            buildArgument("ActiveSenderName", "out", "A_ARG_TYPE_String"),
                            buildArgument("ExpiresAtMs", "out", "A_ARG_TYPE_Generation")) +
                    buildAction("SetPlaybackOptions",
                            buildArgument("EndBehavior", "in", "A_ARG_TYPE_EndBehavior"),
                            buildArgument("Scope", "in", "A_ARG_TYPE_PlaybackOptionScope"),
                            buildArgument("EffectiveEndBehavior", "out", "A_ARG_TYPE_EndBehavior")) +
                    buildAction("SetLivePlaybackMode",
                            buildArgument("Mode", "in", "A_ARG_TYPE_LivePlaybackMode"),
                            buildArgument("PlaybackMode", "in", "A_ARG_TYPE_LivePlaybackMode"),
                            buildArgument("TargetLatencyMs", "in", "A_ARG_TYPE_Count"),
                            buildArgument("MinBufferMs", "in", "A_ARG_TYPE_Count"),
                            buildArgument("MaxBufferMs", "in", "A_ARG_TYPE_Count"),
                            buildArgument("ApplyTiming", "in", "A_ARG_TYPE_LiveModeApplyTiming"),
                            buildArgument("Applied", "out", "A_ARG_TYPE_Boolean"),
                            buildArgument("EffectiveMode", "out", "A_ARG_TYPE_LivePlaybackMode"),
                            buildArgument("EffectiveTiming", "out", "A_ARG_TYPE_LiveModeApplyTiming"),
                            buildArgument("MinBufferMs", "out", "A_ARG_TYPE_Count"),
                            buildArgument("MinBufferFloorMs", "out", "A_ARG_TYPE_Count"),
                            buildArgument("MaxBufferMs", "out", "A_ARG_TYPE_Count"),
                            buildArgument("BufferForPlaybackMs", "out", "A_ARG_TYPE_Count"),
                            buildArgument("BufferForPlaybackAfterRebufferMs", "out", "A_ARG_TYPE_Count")) +
                    buildAction("SetImageGroup",
                            buildArgument("ManifestURL", "in", "A_ARG_TYPE_URI"),
                            buildArgument("Manifest", "in", "A_ARG_TYPE_JSON"),
                            buildArgument("WindowCount", "in", "A_ARG_TYPE_WindowCount"),
                            buildArgument("GroupId", "out", "A_ARG_TYPE_String"),
                            buildArgument("WindowCount", "out", "A_ARG_TYPE_WindowCount"),
                            buildArgument("ItemCount", "out", "A_ARG_TYPE_Count"),
                            buildArgument("PageCount", "out", "A_ARG_TYPE_Count"),
                            buildArgument("CurrentPage", "out", "A_ARG_TYPE_Count"),
                            buildArgument("CurrentStartIndex", "out", "A_ARG_TYPE_Count")) +
                    buildAction("UpdateImageGroup",
                            buildArgument("GroupId", "in", "A_ARG_TYPE_String"),
                            buildArgument("ExpectedQueueRevision", "in", "A_ARG_TYPE_Generation"),
                            buildArgument("ManifestURL", "in", "A_ARG_TYPE_URI"),
                            buildArgument("Manifest", "in", "A_ARG_TYPE_JSON"),
                            buildArgument("WindowCount", "in", "A_ARG_TYPE_WindowCount"),
                            buildArgument("PositionPolicy", "in", "A_ARG_TYPE_String"),
                            buildArgument("CurrentItemId", "in", "A_ARG_TYPE_String"),
                            buildArgument("CurrentIndex", "in", "A_ARG_TYPE_Count"),
                            buildArgument("TargetFitMode", "in", "A_ARG_TYPE_ImageFitMode"),
                            buildArgument("GroupId", "out", "A_ARG_TYPE_String"),
                            buildArgument("QueueRevision", "out", "A_ARG_TYPE_Generation"),
                            buildArgument("ItemCount", "out", "A_ARG_TYPE_Count"),
                            buildArgument("CurrentStartIndex", "out", "A_ARG_TYPE_Count"),
                            buildArgument("CurrentItemId", "out", "A_ARG_TYPE_String"),
                            buildArgument("CanvasState", "out", "A_ARG_TYPE_JSON")) +
                    buildAction("SetImageGroupCurrentItem",
                            buildArgument("GroupId", "in", "A_ARG_TYPE_String"),
                            buildArgument("ImageId", "in", "A_ARG_TYPE_String"),
                            buildArgument("ExpectedCanvasRevision", "in", "A_ARG_TYPE_Generation"),
                            buildArgument("TargetFitMode", "in", "A_ARG_TYPE_ImageFitMode"),
                            buildArgument("AnchorPolicy", "in", "A_ARG_TYPE_ImagePageAnchorPolicy"),
                            buildArgument("GroupId", "out", "A_ARG_TYPE_String"),
                            buildArgument("QueueRevision", "out", "A_ARG_TYPE_Generation"),
                            buildArgument("CurrentStartIndex", "out", "A_ARG_TYPE_Count"),
                            buildArgument("CurrentItemId", "out", "A_ARG_TYPE_String"),
                            buildArgument("CanvasState", "out", "A_ARG_TYPE_JSON")) +
                    buildAction("GetImageGroupState",
                            buildArgument("HasImageGroup", "out", "A_ARG_TYPE_Boolean"),
                            buildArgument("GroupId", "out", "A_ARG_TYPE_String"),
                            buildArgument("QueueRevision", "out", "A_ARG_TYPE_Generation"),
                            buildArgument("WindowCount", "out", "A_ARG_TYPE_WindowCount"),
                            buildArgument("ItemCount", "out", "A_ARG_TYPE_Count"),
                            buildArgument("PageCount", "out", "A_ARG_TYPE_Count"),
                            buildArgument("CurrentPage", "out", "A_ARG_TYPE_Count"),
                            buildArgument("CurrentStartIndex", "out", "A_ARG_TYPE_Count"),
                            buildArgument("CurrentItemId", "out", "A_ARG_TYPE_String"),
                            buildArgument("CanvasState", "out", "A_ARG_TYPE_JSON")) +
                    buildAction("NextImagePage",
                            buildArgument("GroupId", "in", "A_ARG_TYPE_String"),
                            buildArgument("ExpectedCanvasRevision", "in", "A_ARG_TYPE_Generation"),
                            buildArgument("TargetFitMode", "in", "A_ARG_TYPE_ImageFitMode"),
                            buildArgument("AnchorPolicy", "in", "A_ARG_TYPE_ImagePageAnchorPolicy"),
                            buildArgument("GroupId", "out", "A_ARG_TYPE_String"),
                            buildArgument("QueueRevision", "out", "A_ARG_TYPE_Generation"),
                            buildArgument("WindowCount", "out", "A_ARG_TYPE_WindowCount"),
                            buildArgument("ItemCount", "out", "A_ARG_TYPE_Count"),
                            buildArgument("PageCount", "out", "A_ARG_TYPE_Count"),
                            buildArgument("CurrentPage", "out", "A_ARG_TYPE_Count"),
                            buildArgument("CurrentStartIndex", "out", "A_ARG_TYPE_Count"),
                            buildArgument("CurrentItemId", "out", "A_ARG_TYPE_String")) +
                    buildAction("SetImageWindowViewport",
                            buildArgument("WindowId", "in", "A_ARG_TYPE_String"),
                            buildArgument("ExpectedCanvasRevision", "in", "A_ARG_TYPE_Generation"),
                            buildArgument("BaseFitMode", "in", "A_ARG_TYPE_ImageFitMode"),
                            buildArgument("ZoomFactor", "in", "A_ARG_TYPE_Float"),
                            buildArgument("CenterX", "in", "A_ARG_TYPE_Float"),
                            buildArgument("CenterY", "in", "A_ARG_TYPE_Float"),
                            buildArgument("Applied", "out", "A_ARG_TYPE_Boolean"),
                            buildArgument("WindowId", "out", "A_ARG_TYPE_String"),
                            buildArgument("CanvasState", "out", "A_ARG_TYPE_JSON")) +
                    buildAction("FocusImageWindow",
                            buildArgument("WindowId", "in", "A_ARG_TYPE_String"),
                            buildArgument("ExpectedCanvasRevision", "in", "A_ARG_TYPE_Generation"),
                            buildArgument("Applied", "out", "A_ARG_TYPE_Boolean"),
                            buildArgument("WindowId", "out", "A_ARG_TYPE_String"),
                            buildArgument("CanvasState", "out", "A_ARG_TYPE_JSON")) +
                    buildAction("SetImageWindowFullscreen",
                            buildArgument("WindowId", "in", "A_ARG_TYPE_String"),
                            buildArgument("ExpectedCanvasRevision", "in", "A_ARG_TYPE_Generation"),
                            buildArgument("Fullscreen", "in", "A_ARG_TYPE_Boolean"),
                            buildArgument("Applied", "out", "A_ARG_TYPE_Boolean"),
                            buildArgument("WindowId", "out", "A_ARG_TYPE_String"),
                            buildArgument("CanvasState", "out", "A_ARG_TYPE_JSON")) +
                    buildAction("ResetImageWindowViewport",
                            buildArgument("WindowId", "in", "A_ARG_TYPE_String"),
                            buildArgument("ExpectedCanvasRevision", "in", "A_ARG_TYPE_Generation"),
                            buildArgument("Applied", "out", "A_ARG_TYPE_Boolean"),
                            buildArgument("WindowId", "out", "A_ARG_TYPE_String"),
                            buildArgument("CanvasState", "out", "A_ARG_TYPE_JSON")) +
                    buildAction("GetImageCanvasState",
                            buildArgument("HasImageCanvas", "out", "A_ARG_TYPE_Boolean"),
                            buildArgument("CanvasState", "out", "A_ARG_TYPE_JSON")) +
                    buildAction("ApplyMediaOperationV2",
                            buildArgument("ContractMajor", "in", "A_ARG_TYPE_Count"),
                            buildArgument("OperationId", "in", "A_ARG_TYPE_String"),
                            buildArgument("SessionId", "in", "A_ARG_TYPE_String"),
                            buildArgument("SenderGeneration", "in", "A_ARG_TYPE_Generation"),
                            buildArgument("MediaRevision", "in", "A_ARG_TYPE_Generation"),
                            buildArgument("MediaKind", "in", "A_ARG_TYPE_MediaKind"),
                            buildArgument("URI", "in", "A_ARG_TYPE_URI"),
                            buildArgument("Metadata", "in", "A_ARG_TYPE_String"),
                            buildArgument("Autoplay", "in", "A_ARG_TYPE_Boolean"),
                            buildArgument("ManifestURL", "in", "A_ARG_TYPE_URI"),
                            buildArgument("Manifest", "in", "A_ARG_TYPE_JSON"),
                            buildArgument("WindowCount", "in", "A_ARG_TYPE_WindowCount"),
                            buildArgument("Accepted", "out", "A_ARG_TYPE_Boolean"),
                            buildArgument("Idempotent", "out", "A_ARG_TYPE_Boolean"),
                            buildArgument("Found", "out", "A_ARG_TYPE_Boolean"),
                            buildArgument("ReceiverGeneration", "out", "A_ARG_TYPE_Generation"),
                            buildArgument("MediaKind", "out", "A_ARG_TYPE_MediaKind"),
                            buildArgument("Status", "out", "A_ARG_TYPE_MediaRenderStatus"),
                            buildArgument("Terminal", "out", "A_ARG_TYPE_Boolean"),
                            buildArgument("ReasonCode", "out", "A_ARG_TYPE_String")) +
                    buildAction("SeekMediaOperationV2",
                            buildArgument("ContractMajor", "in", "A_ARG_TYPE_Count"),
                            buildArgument("OperationId", "in", "A_ARG_TYPE_String"),
                            buildArgument("SessionId", "in", "A_ARG_TYPE_String"),
                            buildArgument("SenderGeneration", "in", "A_ARG_TYPE_Generation"),
                            buildArgument("MediaRevision", "in", "A_ARG_TYPE_Generation"),
                            buildArgument("ReceiverGeneration", "in", "A_ARG_TYPE_Generation"),
                            buildArgument("PositionMs", "in", "A_ARG_TYPE_Generation"),
                            buildArgument("Accepted", "out", "A_ARG_TYPE_Boolean"),
                            buildArgument("ContractMajor", "out", "A_ARG_TYPE_Count"),
                            buildArgument("OperationId", "out", "A_ARG_TYPE_String"),
                            buildArgument("SessionId", "out", "A_ARG_TYPE_String"),
                            buildArgument("SenderGeneration", "out", "A_ARG_TYPE_Generation"),
                            buildArgument("MediaRevision", "out", "A_ARG_TYPE_Generation"),
                            buildArgument("ReceiverGeneration", "out", "A_ARG_TYPE_Generation"),
                            buildArgument("PositionMs", "out", "A_ARG_TYPE_Generation")) +
                    buildAction("StopMediaOperationV2",
                            buildArgument("ContractMajor", "in", "A_ARG_TYPE_Count"),
                            buildArgument("OperationId", "in", "A_ARG_TYPE_String"),
                            buildArgument("SessionId", "in", "A_ARG_TYPE_String"),
                            buildArgument("SenderGeneration", "in", "A_ARG_TYPE_Generation"),
                            buildArgument("MediaRevision", "in", "A_ARG_TYPE_Generation"),
                            buildArgument("ReceiverGeneration", "in", "A_ARG_TYPE_Generation"),
                            buildArgument("Found", "out", "A_ARG_TYPE_Boolean"),
                            buildArgument("ReceiverGeneration", "out", "A_ARG_TYPE_Generation"),
                            buildArgument("MediaKind", "out", "A_ARG_TYPE_MediaKind"),
                            buildArgument("Status", "out", "A_ARG_TYPE_MediaRenderStatus"),
                            buildArgument("Terminal", "out", "A_ARG_TYPE_Boolean"),
                            buildArgument("ReasonCode", "out", "A_ARG_TYPE_String")) +
                    buildAction("GetMediaRenderStatusV2",
                            buildArgument("ContractMajor", "in", "A_ARG_TYPE_Count"),
                            buildArgument("OperationId", "in", "A_ARG_TYPE_String"),
                            buildArgument("SessionId", "in", "A_ARG_TYPE_String"),
                            buildArgument("SenderGeneration", "in", "A_ARG_TYPE_Generation"),
                            buildArgument("MediaRevision", "in", "A_ARG_TYPE_Generation"),
                            buildArgument("ReceiverGeneration", "in", "A_ARG_TYPE_Generation"),
                            buildArgument("Found", "out", "A_ARG_TYPE_Boolean"),
                            buildArgument("ReceiverGeneration", "out", "A_ARG_TYPE_Generation"),
                            buildArgument("MediaKind", "out", "A_ARG_TYPE_MediaKind"),
                            buildArgument("Status", "out", "A_ARG_TYPE_MediaRenderStatus"),
                            buildArgument("Terminal", "out", "A_ARG_TYPE_Boolean"),
                            buildArgument("ReasonCode", "out", "A_ARG_TYPE_String")) +
                    buildAction("PreflightWebPageV1",
                            buildArgument("URI", "in", "A_ARG_TYPE_URI"),
                            buildArgument("Status", "out", "A_ARG_TYPE_String"),
                            buildArgument("ReasonCode", "out", "A_ARG_TYPE_String"),
                            buildArgument("Retryable", "out", "A_ARG_TYPE_Boolean")) +
                    buildAction("StartInteractionChannelV1",
                            buildArgument("ContractMajor", "in", "A_ARG_TYPE_Count"),
                            buildArgument("ProtocolVersion", "in", "A_ARG_TYPE_Count"),
                            buildArgument("ModuleId", "in", "A_ARG_TYPE_String"),
                            buildArgument("OperationId", "in", "A_ARG_TYPE_String"),
                            buildArgument("SessionId", "in", "A_ARG_TYPE_String"),
                            buildArgument("SenderGeneration", "in", "A_ARG_TYPE_Generation"),
                            buildArgument("MediaRevision", "in", "A_ARG_TYPE_Generation"),
                            buildArgument("ReceiverGeneration", "in", "A_ARG_TYPE_Generation"),
                            buildArgument("SessionControlToken", "in", "A_ARG_TYPE_String"),
                            buildArgument("Endpoint", "in", "A_ARG_TYPE_URI"),
                            buildArgument("Token", "in", "A_ARG_TYPE_String"),
                            buildArgument("Accepted", "out", "A_ARG_TYPE_Boolean"),
                            buildArgument("ReasonCode", "out", "A_ARG_TYPE_String")) +
                    buildAction("StartPointerOverlay",
                            buildArgument("SessionId", "in", "A_ARG_TYPE_String"),
                            buildArgument("GenerationId", "in", "A_ARG_TYPE_Generation"),
                            buildArgument("ProtocolVersion", "in", "A_ARG_TYPE_Count"),
                            buildArgument("ContentKind", "in", "A_ARG_TYPE_String"),
                            buildArgument("SyncMode", "in", "A_ARG_TYPE_String"),
                            buildArgument("DisplayMode", "in", "A_ARG_TYPE_String"),
                            buildArgument("Endpoint", "in", "A_ARG_TYPE_URI"),
                            buildArgument("Token", "in", "A_ARG_TYPE_String"),
                            buildArgument("ContentRevision", "in", "A_ARG_TYPE_Generation"),
                            buildArgument("Accepted", "out", "A_ARG_TYPE_Boolean"),
                            buildArgument("Reason", "out", "A_ARG_TYPE_String"),
                            buildArgument("Status", "out", "A_ARG_TYPE_String"),
                            buildArgument("SessionId", "out", "A_ARG_TYPE_String"),
                            buildArgument("GenerationId", "out", "A_ARG_TYPE_Generation"),
                            buildArgument("Visible", "out", "A_ARG_TYPE_Boolean"),
                            buildArgument("LastSeq", "out", "A_ARG_TYPE_Generation")) +
                    buildAction("GetPointerOverlayStatus",
                            buildArgument("SessionId", "in", "A_ARG_TYPE_String"),
                            buildArgument("GenerationId", "in", "A_ARG_TYPE_Generation"),
                            buildArgument("Accepted", "out", "A_ARG_TYPE_Boolean"),
                            buildArgument("Reason", "out", "A_ARG_TYPE_String"),
                            buildArgument("Status", "out", "A_ARG_TYPE_String"),
                            buildArgument("SessionId", "out", "A_ARG_TYPE_String"),
                            buildArgument("GenerationId", "out", "A_ARG_TYPE_Generation"),
                            buildArgument("Visible", "out", "A_ARG_TYPE_Boolean"),
                            buildArgument("LastSeq", "out", "A_ARG_TYPE_Generation")) +
                    buildAction("StopPointerOverlay",
                            buildArgument("SessionId", "in", "A_ARG_TYPE_String"),
                            buildArgument("GenerationId", "in", "A_ARG_TYPE_Generation"),
                            buildArgument("Accepted", "out", "A_ARG_TYPE_Boolean"),
                            buildArgument("Reason", "out", "A_ARG_TYPE_String"),
                            buildArgument("Status", "out", "A_ARG_TYPE_String"),
                            buildArgument("SessionId", "out", "A_ARG_TYPE_String"),
                            buildArgument("GenerationId", "out", "A_ARG_TYPE_Generation"),
                            buildArgument("Visible", "out", "A_ARG_TYPE_Boolean"),
                            buildArgument("LastSeq", "out", "A_ARG_TYPE_Generation")) +
                    buildAction("StartImageInteractionStream",
                            buildArgument("SessionId", "in", "A_ARG_TYPE_String"),
                            buildArgument("GenerationId", "in", "A_ARG_TYPE_Generation"),
                            buildArgument("GroupId", "in", "A_ARG_TYPE_String"),
                            buildArgument("CanvasId", "in", "A_ARG_TYPE_String"),
                            buildArgument("ProtocolVersion", "in", "A_ARG_TYPE_Count"),
                            buildArgument("Endpoint", "in", "A_ARG_TYPE_URI"),
                            buildArgument("Token", "in", "A_ARG_TYPE_String"),
                            buildArgument("Accepted", "out", "A_ARG_TYPE_Boolean"),
                            buildArgument("Status", "out", "A_ARG_TYPE_String"),
                            buildArgument("Reason", "out", "A_ARG_TYPE_String"),
                            buildArgument("SessionId", "out", "A_ARG_TYPE_String"),
                            buildArgument("GenerationId", "out", "A_ARG_TYPE_Generation"),
                            buildArgument("LastReceivedSeq", "out", "A_ARG_TYPE_Generation"),
                            buildArgument("LastAppliedSeq", "out", "A_ARG_TYPE_Generation"),
                            buildArgument("DroppedCount", "out", "A_ARG_TYPE_Generation"),
                            buildArgument("CoalescedCount", "out", "A_ARG_TYPE_Generation"),
                            buildArgument("LastError", "out", "A_ARG_TYPE_String"),
                            buildArgument("OriginalDisconnectReason", "out", "A_ARG_TYPE_String"),
                            buildArgument("LatestHandshakeStage", "out", "A_ARG_TYPE_String"),
                            buildArgument("LatestHandshakeStatus", "out", "A_ARG_TYPE_Generation")) +
                    buildAction("GetImageInteractionStreamStatus",
                            buildArgument("SessionId", "in", "A_ARG_TYPE_String"),
                            buildArgument("GenerationId", "in", "A_ARG_TYPE_Generation"),
                            buildArgument("Accepted", "out", "A_ARG_TYPE_Boolean"),
                            buildArgument("Status", "out", "A_ARG_TYPE_String"),
                            buildArgument("Reason", "out", "A_ARG_TYPE_String"),
                            buildArgument("SessionId", "out", "A_ARG_TYPE_String"),
                            buildArgument("GenerationId", "out", "A_ARG_TYPE_Generation"),
                            buildArgument("LastReceivedSeq", "out", "A_ARG_TYPE_Generation"),
                            buildArgument("LastAppliedSeq", "out", "A_ARG_TYPE_Generation"),
                            buildArgument("DroppedCount", "out", "A_ARG_TYPE_Generation"),
                            buildArgument("CoalescedCount", "out", "A_ARG_TYPE_Generation"),
                            buildArgument("LastError", "out", "A_ARG_TYPE_String"),
                            buildArgument("OriginalDisconnectReason", "out", "A_ARG_TYPE_String"),
                            buildArgument("LatestHandshakeStage", "out", "A_ARG_TYPE_String"),
                            buildArgument("LatestHandshakeStatus", "out", "A_ARG_TYPE_Generation")) +
                    buildAction("StopImageInteractionStream",
                            buildArgument("SessionId", "in", "A_ARG_TYPE_String"),
                            buildArgument("GenerationId", "in", "A_ARG_TYPE_Generation"),
                            buildArgument("Accepted", "out", "A_ARG_TYPE_Boolean"),
                            buildArgument("Status", "out", "A_ARG_TYPE_String"),
                            buildArgument("Reason", "out", "A_ARG_TYPE_String"),
                            buildArgument("SessionId", "out", "A_ARG_TYPE_String"),
                            buildArgument("GenerationId", "out", "A_ARG_TYPE_Generation"),
                            buildArgument("LastReceivedSeq", "out", "A_ARG_TYPE_Generation"),
                            buildArgument("LastAppliedSeq", "out", "A_ARG_TYPE_Generation"),
                            buildArgument("DroppedCount", "out", "A_ARG_TYPE_Generation"),
                            buildArgument("CoalescedCount", "out", "A_ARG_TYPE_Generation"),
                            buildArgument("LastError", "out", "A_ARG_TYPE_String"),
                            buildArgument("OriginalDisconnectReason", "out", "A_ARG_TYPE_String"),
                            buildArgument("LatestHandshakeStage", "out", "A_ARG_TYPE_String"),
                            buildArgument("LatestHandshakeStatus", "out", "A_ARG_TYPE_Generation")) +
                    buildAction("PreviousImagePage",
                            buildArgument("GroupId", "in", "A_ARG_TYPE_String"),
                            buildArgument("ExpectedCanvasRevision", "in", "A_ARG_TYPE_Generation"),
                            buildArgument("TargetFitMode", "in", "A_ARG_TYPE_ImageFitMode"),
                            buildArgument("AnchorPolicy", "in", "A_ARG_TYPE_ImagePageAnchorPolicy"),
                            buildArgument("GroupId", "out", "A_ARG_TYPE_String"),
                            buildArgument("QueueRevision", "out", "A_ARG_TYPE_Generation"),
                            buildArgument("WindowCount", "out", "A_ARG_TYPE_WindowCount"),
                            buildArgument("ItemCount", "out", "A_ARG_TYPE_Count"),
                            buildArgument("PageCount", "out", "A_ARG_TYPE_Count"),
                            buildArgument("CurrentPage", "out", "A_ARG_TYPE_Count"),
                            buildArgument("CurrentStartIndex", "out", "A_ARG_TYPE_Count"),
                            buildArgument("CurrentItemId", "out", "A_ARG_TYPE_String")) +
                    config.label;
            // Four variables are evented: image group state, canvas group id, canvas revision and
            // playback options. Generations are declared as strings with default "0", while counts
            // use ui4.
            stateTable = buildStateVariable("ProtocolInfo", "string", "", false) +
                    buildStateVariable("Capabilities", "string", "", false) +
                    buildStateVariable("ImageGroupState", "string", "", true) +
                    buildStateVariable("ImageCanvasGroupId", "string", "", true) +
                    buildStateVariable("ImageCanvasRevision", "ui8", "0", true) +
                    buildStateVariable("PlaybackOptions", "string", "", true) +
                    buildStateVariable("A_ARG_TYPE_JSON", "string", "", false) +
                    buildStateVariable("A_ARG_TYPE_URI", "string", "", false) +
                    buildStateVariable("A_ARG_TYPE_String", "string", "", false) +
                    buildStateVariable("A_ARG_TYPE_Count", "ui4", "0", false) +
                    buildStateVariable("A_ARG_TYPE_Generation", "string", "0", false) +
                    buildStateVariable("A_ARG_TYPE_WindowCount", "ui4", "1", false) +
                    buildStateVariable("A_ARG_TYPE_Boolean", "boolean", "0", false) +
                    buildStateVariable("A_ARG_TYPE_Float", "string", "1.0", false) +
                    buildStateVariable("A_ARG_TYPE_ImageFitMode", "string", "fitInside", false,
                            "fitInside", "fitWidth", "fitHeight", "actualSize", "manual") +
                    buildStateVariable("A_ARG_TYPE_ImagePageAnchorPolicy", "string", "targetStart", false,
                            "targetStart", "readingContinuity") +
                    buildStateVariable("A_ARG_TYPE_ProjectionStatus", "string", "PREPARING_UI", false,
                            "ACCEPTED_PREPARING_UI", "WAITING_USER_CONFIRM", "WAITING_LEGAL_CONSENT",
                            "WAITING_PREEMPT_CONFIRM", "REJECTED_NOT_READY", "REJECTED_UNSUPPORTED_MEDIA",
                            "REJECTED_BUSY", "PREPARING_UI", "READY_TO_RECEIVE", "ACTIVE", "STOPPED",
                            "ENDED", "PREEMPTED", "FAILED", "CANCELLED", "EXPIRED", "UNKNOWN_REQUEST") +
                    buildStateVariable("A_ARG_TYPE_EndBehavior", "string", "auto", false,
                            "auto", "exitOnEnd", "stayOnLastFrame") +
                    buildStateVariable("A_ARG_TYPE_PlaybackOptionScope", "string", "currentMedia", false,
                            "currentMedia", "nextMedia", "currentSession") +
                    buildStateVariable("A_ARG_TYPE_LivePlaybackMode", "string", "default", false,
                            "default", "low_latency") +
                    buildStateVariable("A_ARG_TYPE_LiveModeApplyTiming", "string", "before_next_prepare", false,
                            "before_next_prepare", "immediate") +
                    buildStateVariable("A_ARG_TYPE_MediaKind", "string", "video", false,
                            "image", "imageGroup", "video", "hls", "rtsp", "audio") +
                    buildStateVariable("A_ARG_TYPE_MediaRenderStatus", "string", "pending", false,
                            "pending", "waitingForUi", "assetPulling", "decoding",
                            "playerPreparing", "receiverRendered", "firstFrameConfirmed",
                            "renderFailed", "stopped", "disconnected");
        }
        // The XML is produced once per service here, at construction time, not per request.
        String xml = buildScpd(serviceType, actionList, stateTable);
        AppInfo response = AppInfo.ok(
                "text/xml; charset=utf-8", xml);
        // The whole response string, headers included, is cached, and getScpd later returns this
        // same instance so writeResponse can match it by identity.
        String cachedXml = response.build();
        return new SessionDiagnostics(cachedXml);
    }

    /**
     * Produces one action element; arguments are concatenated in the order given. The argumentList
     * wrapper appears only when at least one argument is passed, so buildAction("Next") has no
     * argumentList at all.
     */
    public static String buildAction(String name, String... arguments) {
        StringBuilder builder = AirPlayStatusCodes.startBuilder(
                "<action><name>", name, "</name>");
        if (arguments.length > 0) {
            builder.append("<argumentList>");
            for (String argument : arguments) {
                builder.append(argument);
            }
            builder.append("</argumentList>");
        }
        return builder.append("</action>").toString();
    }

    /**
     * Direction is passed as the literal "in" or "out", and the related variable must name an
     * entry of the same service's state table.
     */
    public static String buildArgument(String name, String direction, String relatedStateVariable) {
        return ReceiverConstants.appendTwoAndGet(relatedStateVariable,
                "</relatedStateVariable></argument>",
                ReceiverConstants.builderOfFive(
                        "<argument><name>",
                        name,
                        "</name><direction>",
                        direction,
                        "</direction><relatedStateVariable>"));
    }

    /**
     * A negative id gives an empty prefix, so callers can always concatenate it; 42 gives
     * "requestId=42 " with a trailing space.
     */
    public static String requestIdPrefix(long requestId) {
        return requestId >= 0 ? "requestId=" + requestId + " " : "";
    }

    /**
     * Only POSTs to a "/control/" path carry a SOAP action suffix; every other request gets an
     * empty string.
     */
    public static String soapActionSuffix(SsdpMessage request) {
        if (!"POST".equals(request.method) ||
                !stripQuery((String) request.path).startsWith("/control/")) {
            return "";
        }
        return " soapAction=" + getHeaderForLog(request, "soapaction");
    }

    /**
     * A null host becomes "", and a port of 0 or less is left out: (5000, "h") gives "h:5000"
     * while (0, "h") gives "h".
     */
    public static String hostPort(int port, String host) {
        if (host == null) {
            host = "";
        }
        return port > 0 ? host + ":" + port : host;
    }

    /**
     * Assembles the fixed document frame: XML declaration, scpd root in the UPnP service-1-0
     * namespace, specVersion 1.0, then serviceType, actionList and serviceStateTable in that
     * order. serviceType is the short name passed in, such as "AVTransport".
     */
    public static String buildScpd(String serviceType,
                                   String actionList,
                                   String stateTable) {
        return ReceiverConstants.appendTwoAndGet(
                stateTable,
                "</serviceStateTable></scpd>",
                ReceiverConstants.builderOfFive(
                        "<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">" +
                                "<specVersion><major>1</major><minor>0</minor></specVersion>" +
                                "<serviceType>",
                        serviceType,
                        "</serviceType><actionList>",
                        actionList,
                        "</actionList><serviceStateTable>"));
    }

    /**
     * Builds one stateVariable element, with the default value element always present. Example:
     * ("Mute", "boolean", "0", false) gives <stateVariable
     * sendEvents="no"><name>Mute</name><dataType>boolean</dataType><defaultValue>0</defaultValue></stateVariable>.
     */
    public static String buildStateVariable(String name, String dataType,
                                            String defaultValue, boolean sendEvents,
                                            String... allowedValues) {
        StringBuilder builder = new StringBuilder();
        builder.append("<stateVariable sendEvents=\"")
                .append(sendEvents ? "yes" : "no")
                .append("\"><name>")
                .append(name).append("</name>")
                .append("<dataType>").append(dataType).append("</dataType>")
                .append("<defaultValue>").append(defaultValue).append("</defaultValue>");
        // allowedValueList is written only when at least one allowed value is passed, in the order
        // given.
        if (allowedValues.length > 0) {
            builder.append("<allowedValueList>");
            for (String allowedValue : allowedValues) {
                builder.append("<allowedValue>").append(allowedValue).append("</allowedValue>");
            }
            builder.append("</allowedValueList>");
        }
        return builder.append("</stateVariable>").toString();
    }

    /**
     * Returns a header value for logging, hiding credential-bearing headers. Missing headers and
     * empty values give "", sensitive ones with content give "[REDACTED]", and all others come
     * back unchanged.
     */
    public static String getHeaderForLog(SsdpMessage request, String name) {
        String value = request.getHeader(name);
        if (value != null) {
            String lowerCaseName = name.trim().toLowerCase(Locale.ROOT);
            // The header name is trimmed and lower-cased before comparison, so "Cookie" and "
            // cookie " are both treated as sensitive.
            if (!"authorization".equals(lowerCaseName) &&
                    !"proxy-authorization".equals(lowerCaseName) &&
                    !"cookie".equals(lowerCaseName) &&
                    !"set-cookie".equals(lowerCaseName) &&
                    !"sessioncontroltoken".equals(lowerCaseName) &&
                    !"pointer-token".equals(lowerCaseName)) {
                return value;
            }
            // An empty sensitive value is logged as "" rather than "[REDACTED]".
            if (value.length() != 0) {
                return "[REDACTED]";
            }
        }
        return "";
    }

    /**
     * Redacts secrets in the raw path, query string included, for log output only; routing never
     * sees this value.
     */
    public static String redactedPath(SsdpMessage request) {
        String path = (String) request.path;
        if (path == null || path.length() == 0) {
            return "";
        }
        // Without a single match the original path is returned unchanged, avoiding the buffer
        // copy.
        Matcher matcher = Redaction.PATH_SECRETS.matcher(path);
        if (!matcher.find()) {
            return path;
        }
        StringBuffer output = new StringBuffer(path.length());
        do {
            // Each match is replaced by its first capture group followed by "[REDACTED]";
            // quoteReplacement keeps any '$' or '\' in that group literal instead of treating it
            // as a group reference.
            matcher.appendReplacement(output, Matcher.quoteReplacement(
                    matcher.group(1) + "[REDACTED]"));
        } while (matcher.find());
        matcher.appendTail(output);
        return output.toString();
    }

    /**
     * Returns the value of the first Content-Length line, matched case-insensitively. Missing,
     * negative or unparseable values all give 0: "Content-Length: 12" gives 12, "-5" gives 0,
     * "abc" gives 0.
     */
    public static int contentLength(String headers) {
        String[] lines = headers.split("\\r?\\n");
        for (String line : lines) {
            if (line.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
                try {
                    // A value beyond the int range fails to parse and is caught below, giving 0
                    // rather than an exception.
                    return Math.max(0,
                            Integer.parseInt(line.substring(line.indexOf(':') + 1).trim()));
                } catch (Exception ignored) {
                    return 0;
                }
            }
        }
        return 0;
    }

    /**
     * A null path becomes ""; "/a?b=1" becomes "/a", and a path without '?' is returned as is.
     */
    public static String stripQuery(String path) {
        String value = path == null ? "" : path;
        int queryIndex = value.indexOf('?');
        return queryIndex < 0 ? value : value.substring(0, queryIndex);
    }

    /**
     * Never returns null. Output over the limit is cut to maxLength characters plus "...", so it
     * can be up to maxLength + 3 long: truncate(5, "abcdefg") gives "abcde...".
     */
    public static String truncate(int maxLength, String text) {
        if (text == null) {
            return "";
        }
        // CR and LF become spaces and the ends are trimmed before measuring, so a log value never
        // spans lines.
        text = text.replace('\r', ' ').replace('\n', ' ').trim();
        return text.length() <= maxLength ?
                text : text.substring(0, maxLength) + "...";
    }

    /**
     * Reads exactly length bytes unless the stream ends first, in which case only the bytes
     * received are decoded.
     */
    public static String readBody(BufferedInputStream reader, int length) throws IOException {
        // The size check comes before allocation, so a large declared Content-Length cannot force
        // a large buffer.
        if (length > MAX_BODY_BYTES) {
            throw new IOException("HTTP body is too large.");
        }
        // A negative length makes this allocation throw NegativeArraySizeException; contentLength
        // never returns a negative value.
        byte[] buffer = new byte[length];
        int readTotal = 0;
        // read may return fewer bytes than asked, so the loop keeps going until the count is
        // reached or read reports end of stream with -1.
        while (readTotal < length) {
            int bytesRead = reader.read(buffer, readTotal, length - readTotal);
            if (bytesRead < 0) {
                break;
            }
            readTotal += bytesRead;
        }
        // The body is decoded as UTF-8, unlike the headers, which are read as ISO-8859-1.
        return new String(buffer, 0, readTotal, "UTF-8");
    }

    /**
     * Reads the header block one byte at a time so no body byte is consumed; whatever follows the
     * blank line stays in the stream for readBody. Reading stops at CRLFCRLF, at two bare LFs, or
     * at end of stream.
     */
    public static ProjectionRequest readHeaders(BufferedInputStream reader) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int current;
        int window = 0;
        // End of stream before a blank line ends the loop with whatever was read, possibly
        // nothing.
        while ((current = reader.read()) >= 0) {
            buffer.write(current);
            // The limit is 65,536 bytes; reading byte 65,537 throws before the terminator check.
            if (buffer.size() > 65536) {
                throw new IOException("HTTP header is too large.");
            }
            // The int keeps the last four bytes read, oldest in the high byte: after '\r', '\n',
            // '\r', '\n' it equals 0x0d0a0d0a.
            window = (window << 8) | current;
            if (buffer.size() >= 4 && window == 0x0d0a0d0a) {
                break;
            }
            // The low 16 bits catch two consecutive LFs, which also ends "\r\n\n".
            if (buffer.size() >= 2 && (window & 0xffff) == 0x0a0a) {
                break;
            }
        }
        // ISO-8859-1 maps every byte to one character, so decoding never fails and character
        // positions equal byte positions.
        String headers = new String(buffer.toByteArray(), "ISO-8859-1");
        // CRLFCRLF is preferred as the separator; only when it is absent is a bare "\n\n" used,
        // and the trailing blank line is cut off.
        int separator = headers.contains("\r\n\r\n") ? headers.indexOf("\r\n\r\n") : headers.indexOf("\n\n");
        if (separator >= 0) {
            headers = headers.substring(0, separator);
        }
        return new ProjectionRequest(headers, 5);
    }

    /**
     * Writes a response to the socket stream, preferring cached pre-encoded bytes over re-encoding
     * the string.
     */
    public void writeResponse(OutputStream out, String response) throws IOException {
        // Cached SCPD documents are matched by identity and written from their pre-encoded bytes.
        SessionDiagnostics selectedService = (SessionDiagnostics) castExtensionService.state;
        // The comparison uses != and ==, not equals, so only the exact instances handed out by
        // getScpd match; an equal string built elsewhere takes the encoding path below. The
        // cast-extension entry is checked first, then the four services in order.
        if ((String) selectedService.owner != response) {
            selectedService = null;
            for (SessionDiagnostics service : services) {
                if ((String) service.owner == response) {
                    selectedService = service;
                    break;
                }
            }
        }
        if (selectedService != null) {
            out.write((byte[]) selectedService.state);
            out.flush();
            return;
        }

        // Other responses are encoded as UTF-8 and flushed. The writer is not closed, because
        // closing it would also close the socket's output stream.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
        writer.write(response);
        writer.flush();
    }

    /**
     * Shuts down and forgets the request pool and watchdog; safe to call repeatedly because each
     * field is checked and nulled. Being synchronized, it re-enters the lock already held when
     * start or stop call it.
     */
    public synchronized void releaseResources() {
        if (executor != null) {
            // shutdownNow interrupts running workers and drops queued requests instead of waiting
            // for them to finish.
            executor.shutdownNow();
            executor = null;
        }
        if (watchdog != null) {
            // With watchdog null, scheduleRequest returns detached handles instead of arming
            // timers on a stopped scheduler.
            watchdog.shutdownAll();
            watchdog = null;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so the compiler accepts the cast
        // while the original throwable, checked or not, propagates unchanged. The RuntimeException
        // return type lets callers write "throw rethrow(error)" so the compiler sees the path end.
        throw (T) thrown;
    }

}
