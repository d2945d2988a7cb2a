/*
 * Runs an SSDP responder for one local network interface, combining a periodic ssdp:alive
 * announcer with an M-SEARCH listener on a single thread. start launches a daemon thread with an
 * ActionTask. receiveLoop alternates between two jobs: it sends NOTIFY batches through the
 * notifier whenever the alive interval has passed, and it receives datagrams, answering M-SEARCH
 * requests with unicast 200 OK replies built from SessionDiagnostics.searchTargets(). The gate
 * decides whether alives go out and whether a given requester may receive replies. The volatile
 * status fields are written on the receive thread and read by getStatus; stop clears running and
 * closes the socket to end the loop.
 */
package cast.extension;

import app.cast.CastLog;
import com.pelvilia.receiver.player.exolegacy.CastReceiverSupport;
import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;
import discovery.FinderConfig;
import options.SendOptions;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

/**
 * Per-interface SSDP responder with optional alive refresh.
 */
public final class SsdpResponder {
    /**
     * Loop condition for receiveLoop; start sets it before launching the thread and stop clears
     * it, so the receive thread sees the change through the volatile read.
     */
    public volatile boolean running;
    public volatile MulticastSocket socket;
    public Thread thread;
    /**
     * Starts at 0, so the first pass of receiveLoop finds the interval elapsed and announces at
     * once; only the receive thread writes it.
     */
    public long lastAliveMillis;
    public volatile boolean started;
    public volatile boolean receiving;
    /**
     * Set after each allowed M-SEARCH reply, whether or not the send itself succeeded.
     */
    public volatile long lastResponseMillis;
    public final Random random = new Random();
    public volatile String lastAliveSummary = "";
    public volatile String lastSearchSummary = "";
    public volatile String lastRemoteEndpoint = "";
    /**
     * Passed unchanged into every DiscoveryStatus snapshot.
     */
    public final ControlService stats = new ControlService(15);
    public final LocalInterface endpoint;
    public final String uuid;
    public final int httpPort;
    public final CastLog logger;
    public final SendOptions config;
    public final CastReceiverSupport notifier;
    public final ControlService sockets;
    public final ModeController gate;

    /**
     * Null logger, config, notifier and gate are replaced with defaults, and a default notifier is
     * built from the resolved config so both use the same settings; endpoint and uuid are stored
     * as given and later dereferenced without checks.
     */
    public SsdpResponder(LocalInterface endpoint, String uuid, int httpPort, CastLog logger, SendOptions config, CastReceiverSupport notifier, ModeController gate) {
        this.endpoint = endpoint;
        this.uuid = uuid;
        this.httpPort = httpPort;
        this.logger = logger == null ? new CastLog(false) : logger;
        SendOptions cfg = config == null ? SendOptions.defaults() : config;
        this.config = cfg;
        this.notifier = notifier == null ? new CastReceiverSupport(cfg) : notifier;
        this.sockets = new ControlService();
        this.gate = gate == null ? ModeController.createDefault() : gate;
    }

    /**
     * Produces a space-free token for key=value log lines, e.g. " cold start " becomes
     * "cold-start", while null or blank becomes "unknown".
     */
    public static String toToken(String s) {
        if (s == null || s.trim().length() == 0) return "unknown";
        return s.trim().replace(' ', '-');
    }

    /**
     * Builds the LOCATION URL advertised in both NOTIFY and reply messages from the interface
     * address, httpPort and the /device.xml path.
     */
    public String getDescriptionUrl() {
        StringBuilder fb = new StringBuilder();
        fb.append("http://").append(endpoint.address.getHostAddress()).append(":");
        return ReceiverConstants.appendIntAndGet(fb, httpPort, "/device.xml");
    }

    /**
     * The combined health flag is true only when running, started and receiving are all true; the
     * address is empty when there is no endpoint.
     */
    public DiscoveryStatus getStatus() {
        return new DiscoveryStatus(getInterfaceName(), endpoint == null ? "" : endpoint.address.getHostAddress(), running && started && receiving, started, receiving,
                lastAliveSummary, lastSearchSummary, lastResponseMillis, lastRemoteEndpoint, stats);
    }

    /**
     * Any exception from the lookup, including a null endpoint, yields an empty name so status and
     * log building never fail here.
     */
    public String getInterfaceName() {
        try { return endpoint.networkInterface == null ? "" : endpoint.networkInterface.getName(); } catch (Exception e) { return ""; }
    }

    /**
     * Blank or null ST gives an empty list, an exact "ssdp:all" gives every target, and anything
     * else keeps targets whose uuidOrDefault(uuid) equals it ignoring case.
     */
    public ArrayList<DeviceIdentity> findDevices(String st) {
        ArrayList<DeviceIdentity> infos = new ArrayList<>();
        String kind = st == null ? "" : st.trim();
        if (kind.length() == 0) return infos;
        if ("ssdp:all".equals(kind)) { infos.addAll(SessionDiagnostics.searchTargets()); return infos; }
        for (DeviceIdentity info : SessionDiagnostics.searchTargets()) {
            if (kind.equalsIgnoreCase(info.uuidOrDefault(uuid))) infos.add(info);
        }
        return infos;
    }

    /**
     * The alive check runs only between receives, so a socket read timeout is what lets
     * announcements fire on schedule when no traffic arrives; other IOExceptions, such as the one
     * raised when stop closes the socket, leave this method.
     */
    public void receiveLoop(MulticastSocket sock) throws IOException {
        byte[] buf = new byte[8192];
        while (running && !sock.isClosed()) {
            if (gate.isNormal()) {
                long now = System.currentTimeMillis();
                // With aliveIntervalMs of 30000 and lastAliveMillis 0, the first pass always
                // fires, and later passes fire once 30 s have passed since the previous attempt.
                if (now - lastAliveMillis >= config.aliveIntervalMs) {
                    // The gate is checked again just before building messages; if it fails here,
                    // lastAliveMillis is still advanced below, so the next try waits a full
                    // interval.
                    if (gate.isNormal()) {
                        String nts = "ssdp:alive";
                        ArrayList<String> messages = new ArrayList<>();
                        // One NOTIFY per search target, with NT taken from uuidOrDefault(uuid) and
                        // USN from toUsn(uuid); because nts is ssdp:alive, each message also
                        // carries CACHE-CONTROL, LOCATION and SERVER.
                        for (DeviceIdentity info : SessionDiagnostics.searchTargets()) {
                            StringBuilder msg = new StringBuilder("NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\n");
                            if ("ssdp:alive".equals(nts)) {
                                msg.append("CACHE-CONTROL: max-age=").append(config.maxAgeSeconds)
                                        .append("\r\nLOCATION: ").append(getDescriptionUrl())
                                        .append("\r\nSERVER: Android/4.4 UPnP/1.0 PelviLia/0.1\r\n");
                            }
                            messages.add(msg.append("NT: ").append(info.uuidOrDefault(uuid)).append("\r\nNTS: ").append(nts)
                                    .append("\r\nUSN: ").append(info.toUsn(uuid)).append("\r\n\r\n").toString());
                        }
                        // The returned FetchResult fields are reused under log names: location as
                        // the reason, deviceId as subtype, statusCode as send attempts,
                        // sizeOrCount as successes, errorCount as failures.
                        FetchResult result = notifier.sendSsdpSearch(endpoint, messages, nts, toToken("periodic"), config.repeatCount, config.repeatDelayMs);
                        // Takes a snapshot of the shared socket so the null and closed flags in
                        // the log describe one consistent object.
                        MulticastSocket current = socket;
                        String elapsed = result.location;
                        String up = "unknown";
                        // isUp can throw, and so can a null networkInterface, so the value stays
                        // "unknown" in those cases.
                        try {
                            up = String.valueOf(endpoint.networkInterface.isUp());
                        } catch (Exception e) { }
                        String statusMsg = new StringBuilder().append("reason=").append(toToken(elapsed))
                                .append(" interface=").append(getInterfaceName()).append(" address=").append(endpoint.address.getHostAddress())
                                .append(" location=").append(getDescriptionUrl())
                                .append(" resources=").append(SessionDiagnostics.searchTargets().size())
                                .append(" repeat=").append(config.repeatCount)
                                .append(" socketNull=").append(current == null)
                                .append(" socketClosed=").append(current != null && current.isClosed())
                                .append(" interfaceUp=").append(up)
                                .append(" running=").append(running)
                                .append(" subtype=").append(result.deviceId)
                                .append(" sendAttempts=").append(result.statusCode)
                                .append(" sendSuccess=").append(result.sizeOrCount)
                                .append(" sendFailure=").append(result.errorCount)
                                .append(" durationMs=").append(result.elapsedMs).toString();
                        // There are three outcomes: a fromCache result is logged as skipped with
                        // its body as the reason, a usable result is logged at debug, and anything
                        // else is logged as a warning with the exception class and message.
                        if (result.fromCache) ReceiverConstants.appendAndLog(ReceiverConstants.builderOf(statusMsg, " skipReason="), result.body, logger, "dlna-ssdp", "alive-skipped");
                        else if (result.isUsable()) logger.debug("dlna-ssdp", "alive-refresh", statusMsg);
                        else logger.warn("dlna-ssdp", "alive-failed", ReceiverConstants.builderOf(statusMsg, " exceptionClass=").append(result.exceptionName()).append(" message=").append(result.exceptionMessage()).toString());
                    }
                    // Advanced after every attempt whatever its outcome, so a failed alive is not
                    // retried before the next interval.
                    lastAliveMillis = now;
                }
            }
            // A fresh packet per pass resets the receivable length to the full 8192 bytes of the
            // shared buffer; longer datagrams are truncated.
            DatagramPacket packet = new DatagramPacket(buf, 8192);
            try {
                sock.receive(packet);
            } catch (SocketTimeoutException ignored) {
                // A timeout just returns to the loop head so running and the alive schedule are
                // rechecked.
                continue;
            }
            String remote = packet.getAddress() == null ? "" : packet.getAddress().getHostAddress();

            // Cheap check before decoding: the first 8 bytes must read "M-SEARCH" (ASCII, case-insensitive).
            byte[] data = packet.getData();
            int offset = packet.getOffset();
            int length = packet.getLength();
            boolean isSearch = false;
            // The bounds check keeps both the 8-byte scan and the later UTF-8 decode inside the
            // packet's buffer.
            if (data != null && offset >= 0 && length >= 8 && offset <= data.length - length) {
                isSearch = true;
                for (int idx = 0; idx < 8; idx++) {
                    int ch = data[offset + idx] & 0xff;
                    // ASCII lowercase letters 97 to 122 are shifted by 32 to uppercase, e.g. 'm'
                    // (109) becomes 'M' (77); '-' is left as is.
                    if (ch >= 97 && ch <= 122) {
                        ch -= 32;
                    }
                    if (ch != "M-SEARCH".charAt(idx)) {
                        isSearch = false;
                        break;
                    }
                }
            }
            // Anything that is not an M-SEARCH, such as other devices' NOTIFY traffic, is dropped
            // without logging.
            if (!isSearch) continue;

            // Splitting on an optional CR accepts both CRLF and bare LF line endings.
            String[] lines = new String(data, offset, length, "UTF-8").split("\\r?\\n");
            FinderConfig request;
            if (lines.length != 0 && lines[0].toUpperCase(Locale.ROOT).startsWith("M-SEARCH")) {
                HashMap<String, String> headers = new HashMap<>();
                for (int idx = 1; idx < lines.length; idx++) {
                    // Lines without a colon, or starting with one, are ignored; names are
                    // lowercased and values trimmed, and a repeated header keeps its last value.
                    int colon = lines[idx].indexOf(':');
                    if (colon > 0) {
                        headers.put(lines[idx].substring(0, colon).trim().toLowerCase(Locale.ROOT), lines[idx].substring(colon + 1).trim());
                    }
                }
                String man = headers.get("man");
                // Quotes are stripped, so both "ssdp:discover" with quotes and ssdp:discover
                // without them count as a discover request.
                boolean discover = man != null && man.replace("\"", "").equalsIgnoreCase("ssdp:discover");
                String searchTarget = headers.get("st");
                String mx = headers.get("mx");
                int mxSeconds = 0;
                try {
                    // A missing or non-numeric MX leaves 0, and a negative one is clamped to 0,
                    // e.g. "3" gives 3 and "-2" gives 0.
                    mxSeconds = Math.max(0, Integer.parseInt(mx == null ? "0" : mx.trim()));
                } catch (Exception e) { }
                // The MX seconds, ST and discover flag are read back below through the active,
                // jitter and source fields.
                request = new FinderConfig(mxSeconds, searchTarget, discover);
            } else {
                request = new FinderConfig(0, "", false);
            }

            ArrayList<String> responses = new ArrayList<>();
            if (request.active) {
                for (DeviceIdentity info : findDevices((String) request.source)) {
                    String st = info.uuidOrDefault(uuid);
                    // Each matched target is looked up again by its own ST, with a blank ST
                    // falling back to upnp:rootdevice; the first match supplies the final ST and
                    // USN.
                    ArrayList<DeviceIdentity> matches = findDevices(st != null && st.trim().length() != 0 ? st : "upnp:rootdevice");
                    DeviceIdentity match = matches.isEmpty() ? null : matches.get(0);
                    if (match == null) {
                        if (st == null || st.length() == 0) {
                            st = "upnp:rootdevice";
                        }
                    } else {
                        st = match.uuidOrDefault(uuid);
                    }
                    // Without a match the USN is composed directly, e.g. uuid abc and st
                    // upnp:rootdevice give "uuid:abc::upnp:rootdevice".
                    String usn = match == null ? "uuid:" + uuid + "::" + st : match.toUsn(uuid);
                    responses.add("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=" + config.maxAgeSeconds + "\r\nEXT:\r\nLOCATION: "
                            + getDescriptionUrl() + "\r\nSERVER: Android/4.4 UPnP/1.0 PelviLia/0.1\r\nST: " + st + "\r\nUSN: " + usn
                            + "\r\n\r\n");
                }
            }

            String searchTarget = request.source == null ? "" : (String) request.source;
            if (!responses.isEmpty()) {
                String localAddress = endpoint.address.getHostAddress();
                // Mode 1 allows every requester; otherwise a lease check on the remote and local
                // address decides when gate.discovery exists, and gate.policy decides when it does
                // not.
                boolean allowed = gate.currentMode() == 1
                        || (gate.discovery == null ? gate.policy.isAllowed(remote) : gate.discovery.isLeased(remote, localAddress));
                if (allowed) {
                    // Random delay up to MX seconds (capped by config) as required for M-SEARCH replies.
                    int jitterUpper = Math.min(config.maxJitterMs, Math.max(0, request.jitter) * 1000);
                    if (jitterUpper > 0) {
                        long delay = random.nextInt(jitterUpper + 1);
                        // The sleep runs on the receive thread, so other requests wait behind it;
                        // an interrupt is re-flagged so the thread's owner can still see it.
                        try { Thread.sleep(Math.max(0L, delay)); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                    }
                    InetAddress target = packet.getAddress();
                    int port = packet.getPort();
                    FetchResult result;
                    if (endpoint != null && endpoint.address != null) {
                        if (responses.isEmpty()) {
                            result = FetchResult.success("m-search-response", searchTarget, "no-messages");
                        } else if (target != null && port > 0 && port <= 65535) {
                            long sendStart = System.currentTimeMillis();
                            CastHandler channel = null;
                            int attempts = 0;
                            int sent = 0;
                            try {
                                // Each batch uses its own socket bound to the interface, which is
                                // closed in finally, and sends unicast to the requester's address
                                // and port.
                                channel = ControlService.bindReusableSocket(endpoint);
                                for (String message : responses) {
                                    attempts++;
                                    byte[] bytes = message.getBytes("UTF-8");
                                    ((DatagramSocket) channel.payload).send(new DatagramPacket(bytes, bytes.length, target, port));
                                    sent++;
                                }
                                result = new FetchResult("m-search-response", searchTarget, attempts, sent, attempts - sent,
                                        Math.max(0L, System.currentTimeMillis() - sendStart), false, "", null);
                            } catch (Exception e) {
                                // The message that threw counts as an attempt but not a send, e.g.
                                // three replies failing on the second give attempts 2, sent 1,
                                // failure 1.
                                result = new FetchResult("m-search-response", searchTarget, attempts, sent, attempts - sent,
                                        Math.max(0L, System.currentTimeMillis() - sendStart), false, "", e);
                            } finally {
                                if (channel != null) {
                                    ((DatagramSocket) channel.payload).close();
                                }
                            }
                        } else {
                            result = FetchResult.success("m-search-response", searchTarget, "invalid-remote-endpoint");
                        }
                    } else {
                        result = FetchResult.success("m-search-response", searchTarget, "no-network-interface");
                    }
                    // Recorded for every allowed request that had replies, including failed sends.
                    lastResponseMillis = System.currentTimeMillis();
                    lastRemoteEndpoint = remote + ":" + packet.getPort();
                    String statusMsg = new StringBuilder().append("interface=").append(getInterfaceName())
                            .append(" address=").append(endpoint.address.getHostAddress())
                            .append(" remote=").append(remote)
                            .append(":").append(packet.getPort())
                            .append(" st=").append(searchTarget)
                            .append(" responses=").append(responses.size())
                            .append(" sendAttempts=").append(result.statusCode)
                            .append(" sendSuccess=").append(result.sizeOrCount)
                            .append(" sendFailure=").append(result.errorCount)
                            .append(" location=").append(getDescriptionUrl()).toString();
                    if (result.isUsable()) logger.debug("dlna-ssdp", "m-search-response", statusMsg);
                    else logger.warn("dlna-ssdp", "m-search-response-failed", ReceiverConstants.builderOf(statusMsg, " skipReason=").append(result.body).append(" exceptionClass=").append(result.exceptionName()).append(" message=").append(result.exceptionMessage()).toString());
                    // Skips the hidden-request log below, which is meant only for refused
                    // requesters.
                    continue;
                }
            }
            // Reached only when replies existed but the gate refused the requester, so only the
            // interface, remote endpoint and ST are logged.
            if (!responses.isEmpty()) {
                ReceiverConstants.appendAndLog(new StringBuilder().append("interface=").append(getInterfaceName())
                        .append(" remote=").append(remote)
                        .append(":").append(packet.getPort())
                        .append(" st="), searchTarget, logger, "dlna-ssdp", "m-search-hidden");
            }
        }
    }

    /**
     * Does nothing while already running; running is set before the thread starts so the loop
     * condition holds from its first check. The thread is a daemon named after the interface
     * address.
     */
    public synchronized void start(String reason) {
        if (running) return;
        running = true;
        String safeReason = toToken(reason);
        NetworkInterface ni = endpoint.networkInterface;
        logger.debug("dlna-ssdp", "start", "reason=" + safeReason + " interface=" + getInterfaceName()
                + " address=" + endpoint.address.getHostAddress() + " location=" + getDescriptionUrl());
        thread = new Thread(new ActionTask(this, safeReason), "cast-ssdp-" + endpoint.address.getHostAddress());
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Clearing running before closing the socket makes a pending receive fail and the loop exit
     * instead of repeating. The join is limited to 300 ms and skipped when stop runs on the
     * receive thread itself, which cannot join itself.
     */
    public synchronized void stop(String reason) {
        running = false;
        MulticastSocket s = socket;
        Thread t = thread;
        if (s != null) s.close();
        socket = null;
        thread = null;
        if (t != null && t != Thread.currentThread()) {
            try { t.join(300L); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }
}
