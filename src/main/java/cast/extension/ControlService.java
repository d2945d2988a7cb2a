/*
 * Serves the cast-extension session control request, plus helpers for a UDP socket, an HTML page
 * and SOAP replies. handleSessionRequest runs a request body through a fixed chain of checks:
 * module lookup, protocol version, sender identity and control token, stored session state, then
 * endpoint and token format. Only a request that passes every check reaches the module's
 * startChannel. Every outcome, including each rejection, goes out through buildAcceptedResponse.
 * The provider interface methods give fixed answers: NOT_FOUND results, an empty snapshot and a
 * null receiver status.
 */
package cast.extension;

import app.cast.OperationKey;
import app.cast.OperationResult;
import app.cast.ProjectionSession;
import app.cast.ReceiverEndpoint;
import app.cast.ReceiverReadiness;
import app.cast.SenderHandle;
import app.cast.SessionStore;
import app.cast.StatusProvider;
import app.capability.ServiceModule;
import app.capability.TrackInfo;
import app.player.ui.PlaybackControlHolder;
import app.playback.TimedSink;
import app.update.MediaItemCard;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.concurrent.ConcurrentHashMap;

public final class ControlService implements StatusProvider, SnapshotSource, SessionGateway {

    /**
     * Read only by the two status switches.
     */
    public final int mode;

    public ControlService(int mode) {

        this.mode = mode;
    }


    /**
     * Creates the socket unbound so that address reuse is switched on before bind takes effect,
     * and port 0 lets the system pick a free port on the interface's address. The bound socket is
     * wrapped in a CastHandler with code 0.
     */
    public static CastHandler bindReusableSocket(LocalInterface iface) throws SocketException {

        DatagramSocket socket = new DatagramSocket(null);

        try {

            socket.setReuseAddress(true);

            socket.bind(new InetSocketAddress(iface.address, 0));

        } catch (SocketException | RuntimeException e) {

            // Closes the half-set-up socket before rethrowing, so a failed bind does not leave it
            // open.
            socket.close();

            throw e;
        }

        return new CastHandler(0, socket);
    }


    /**
     * Builds a self-contained, mobile-width page with inline styles. The title parameter is
     * escaped and appears only in the h1 heading. bodyHtml is appended as is, so callers must
     * escape any text inside it themselves.
     */
    public static String buildHtmlPage(String title, String bodyHtml) {

        StringBuilder sb = new StringBuilder();

        sb.append("<!doctype html><html lang=\"zh-CN\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>Demo Receiver</title><style>");

        sb.append("body{font-family:sans-serif;margin:0;padding:32px 20px;color:#15171a}");

        sb.append("main{max-width:520px;margin:0 auto}h1{font-size:24px}p{line-height:1.6;color:#4c525b}");

        sb.append("button{box-sizing:border-box;display:block;width:100%;min-height:48px;margin-top:18px;padding:13px 16px;border:0;border-radius:6px;text-align:center;font-size:16px;background:#1677ff;color:#fff}");

        sb.append("</style></head><body><main><h1>").append(SoapUtils.escapeXml(title)).append("</h1>").append(bodyHtml).append("</main></body></html>");

        return sb.toString();
    }


    /**
     * Only the exact string "accepted" yields Accepted 1 with an empty ReasonCode. Any other value
     * yields Accepted 0 with that value XML-escaped as the reason, so "unsupported" gives
     * <Accepted>0</Accepted><ReasonCode>unsupported</ReasonCode>.
     */
    public static String buildAcceptedResponse(String controlKey, String decision) {

        boolean accepted = "accepted".equals(decision);

        return SoapUtils.buildResponse(controlKey, "urn:schemas-pelvilia-com:service:CastExtension:2", "<Accepted>" + (accepted ? "1" : "0") + "</Accepted><ReasonCode>" + (accepted ? "" : SoapUtils.escapeXml(decision)) + "</ReasonCode>");
    }


    /**
     * Each failed check returns at once with a reason code. The code is unsupported for the module
     * or version, staleIdentity for the sender or session state, and invalidEndpoint for the
     * WebSocket endpoint or token. The string the module returns becomes the reply.
     */
    public static String handleSessionRequest(String controlKey, String body, CastHandler registry, SessionStore store, ProjectionSession provider) {

        String moduleId = DlnaUtils.extractXmlElement(body, "ModuleId");

        // A missing ModuleId is looked up as the empty key, because ConcurrentHashMap.get throws
        // on a null key.
        String moduleKey = moduleId == null ? "" : moduleId;

        ServiceModule module = ((ConcurrentHashMap<String, ServiceModule>) registry.payload).get(moduleKey);

        if (module == null || !module.controlAvailable()) return buildAcceptedResponse(controlKey, "unsupported");

        String protocolVersion = DlnaUtils.extractXmlElement(body, "ProtocolVersion");

        // The version must match as exact decimal text: a module at version 2 accepts "2" but not
        // "02" or a missing element.
        if (!Integer.toString(module.protocolVersion()).equals(protocolVersion)) return buildAcceptedResponse(controlKey, "unsupported");

        TimedSink operation = DlnaUtils.parseContractRequest(body);

        ReceiverEndpoint claim = provider.getCurrentRequest();

        String controlToken = DlnaUtils.extractXmlElement(body, "SessionControlToken");

        OperationKey key = (OperationKey) operation.target;

        // The parsed key must be bound and must agree with the current request on session id,
        // generation and TTL fields. The control token must be non-empty, at most 1024 characters,
        // and byte-equal in UTF-8 to the claim's token. MessageDigest.isEqual takes the same time
        // wherever the bytes first differ.
        if (!key.isBound() || claim == null || !claim.isValid() || !key.sessionId.equals(claim.appId)

                || key.senderGeneration != claim.connectTimeoutMillis || key.ttlMillis != claim.readTimeoutMillis

                || controlToken == null || controlToken.isEmpty() || controlToken.length() > 1024 || claim.token == null

                || !MessageDigest.isEqual(controlToken.getBytes(Charset.forName("UTF-8")), claim.token.getBytes(Charset.forName("UTF-8")))) {

            return buildAcceptedResponse(controlKey, "staleIdentity");
        }

        SenderHandle current = store.findSession(key, operation.timeOffset);

        OperationResult stored = store.findByKey(key, operation.timeOffset);

        // ACTIVE is compared by reference. A handle that is ACTIVE, is not live or lacks sender
        // info is treated as stale, as is one whose stored message has a media kind the module
        // rejects.
        if (current == SenderHandle.ACTIVE || !current.isLive() || current.senderInfo == null || !module.supportsMediaKind(stored.message)) {

            return buildAcceptedResponse(controlKey, "staleIdentity");
        }

        String webSocketUrl = DlnaUtils.extractXmlElement(body, "Endpoint");

        String sessionToken = DlnaUtils.extractXmlElement(body, "Token");

        // The endpoint is checked against SoapUtils.currentExtra(). The token must be 32 to 256
        // characters of letters, digits, underscore or hyphen.
        if (!DlnaUtils.isValidWsUrl(webSocketUrl, SoapUtils.currentExtra()) || sessionToken == null || !sessionToken.matches("[a-zA-Z0-9_-]{32,256}")) {

            return buildAcceptedResponse(controlKey, "invalidEndpoint");
        }

        module.protocolVersion();

        long ttl = key.ttlMillis;

        String senderId = key.operationId;

        String operationId = key.sessionId;

        long senderGeneration = key.senderGeneration;

        long deadlineEpochMillis = operation.timeOffset;

        // The remaining fields come from the already validated key and from the request's time
        // offset.
        TrackInfo config = new TrackInfo(moduleId, operationId, senderGeneration, ttl, senderId, deadlineEpochMillis, webSocketUrl, sessionToken);

        // The module's decision string is passed through unchanged, so only an "accepted" from
        // startChannel produces Accepted 1.
        String decision = module.startChannel(config, current.senderInfo, current.resolve());

        return buildAcceptedResponse(controlKey, decision);
    }


    @Override
    public ReceiverReadiness getSenderStatus() {

        switch (mode) {

        case 0:

            return ReceiverReadiness.create();

        case 2:

            return ReceiverReadiness.create();

        default:

            return ReceiverReadiness.create();
        }
    }


    @Override
    public ReceiverReadiness getReceiverStatus() {

        switch (mode) {

        case 0:

            return null;

        case 2:

            return null;

        default:

            return null;
        }
    }


    /**
     * Always a holder with code 4 and NOT_FOUND, whatever the item.
     */
    @Override
    public PlaybackControlHolder getCurrentMediaUrl(MediaItemCard item) {

        return new PlaybackControlHolder(4, OperationResult.NOT_FOUND);
    }


    @Override
    public OperationResult getProjectionPayload(MediaItemCard item, long timeOffset) {

        return OperationResult.NOT_FOUND;
    }


    @Override
    public OperationResult startSession(OperationKey key, long senderGeneration, String contract, String operation, String mediaGeneration, String aliveToken) {

        return OperationResult.NOT_FOUND;
    }


    @Override
    public Budget currentSnapshot() {

        return Budget.EMPTY;
    }


    @Override
    public OperationResult pollSessionState(OperationKey key, long senderGeneration) {

        return OperationResult.NOT_FOUND;
    }


    public ControlService() {

        this.mode = 17;

        new ControlService(16);
    }
}
