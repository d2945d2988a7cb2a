/*
 * Holds one of several unrelated field sets in six untyped fields, chosen by constructor: pending
 * atomic references and counters, DIDL item properties, dialog views, caption properties, or
 * runtime-owner session collaborators. For session creation, handleCreateRequest parses and
 * validates the message, replays or rejects a repeated request id from the reply cache, and
 * otherwise calls createOwnerSession. That method opens a LAN listener, asks the runtime core to
 * create the session, registers an owner bootstrap carrying two fresh tokens, and caches the
 * accepted reply; a failed registration triggers rollbackOwnerSession. For DIDL items, fromDidl
 * classifies the media and resolveMedia builds a MediaSource2, starting a background MIME probe
 * when nothing identifies the media.
 */
package app.access;

import app.playback.DummyPlayerComponents;

import app.task.ListenerAdapter;

import app.cache.net.ReceiverQueue;

import app.runtime.control.BusinessSession;
import app.runtime.control.ErrorCode;
import app.runtime.control.RequestContext;
import app.runtime.control.RuntimeCommand;

import R.RuntimeCoreHandler;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvilia.receiver.airplay.MdnsStepper;
import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;
import com.pelvilia.receiver.screenruntime.composition.ScreenRuntimeProductComposition;

import app.cast.CaptionStyle;
import app.cast.CastLog;

import java.io.IOException;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import app.cache.media.LruMap;
import app.cast.timer.DispatchTask;
import app.cast.timer.TaskRunnable;

import cast.extension.CacheEntry;
import cast.extension.CancelableTask;
import cast.extension.DlnaTask;
import cast.extension.DlnaUtils;
import cast.extension.MediaHint;
import cast.extension.MediaProbe;
import cast.extension.SoapUtils;
import cast.extension.SsdpExecutor;

import org.json.JSONException;
import org.json.JSONObject;

import app.capability.MediaMetadata2;
import app.capability.MediaSource2;
import app.capability.MediaSourceBuilder;
import app.capability.MediaType;

public final class CastSessionOwner {
    /**
     * Allowed clock difference between sender and receiver when checking the created, deadline and
     * expiry times of a create request.
     */
    private static final long CREATE_SKEW_MS = 30_000L;
    /**
     * Lower and upper bounds for bootstrapTtlMs, 5 s and 120 s.
     */
    private static final long CREATE_MIN_CONTROL_TTL_MS = 5_000L;
    private static final long CREATE_MAX_CONTROL_TTL_MS = 120_000L;
    /**
     * Upper bound for resumeTtlMs: 2,592,000,000 ms is 30 days.
     */
    private static final long CREATE_MAX_RESUME_TTL_MS = 2_592_000_000L;
    /**
     * Profile tag a create request must carry, also written into every reply body.
     */
    private static final String OWNER_CREATE_PROFILE = "runtime-owner-session-create/1";
    private static final String RECEIVER_SESSION_PROTOCOL = "cast-session/1";
    private static final String OWNER_BOOTSTRAP_PROFILE = "runtime-controller-owner-bootstrap/1";
    /**
     * Written as the ingressKind of each route created for an accepted session.
     */
    private static final String INGRESS_LAN_DIRECT = "LAN_DIRECT";

    // The meaning of each field depends on the constructor used: session-owner collaborators,
    // DIDL item properties, dialog views, danmaku properties, or pending references and counters.
    public final Object core;
    public final Object listenerHost;
    public final Object ownerAuthority;
    public final Object clock;
    public final Object tokenSource;
    public final Object replies;

    /**
     * Fills core and listenerHost with empty AtomicReferences and the other fields with
     * AtomicLongs at zero; createStepper reads this layout.
     */
    public CastSessionOwner() {
        core = new AtomicReference<>();
        listenerHost = new AtomicReference<>();
        new AtomicBoolean();
        new AtomicLong();
        ownerAuthority = new AtomicLong();
        clock = new AtomicLong();
        tokenSource = new AtomicLong();
        replies = new AtomicLong();
    }

    /**
     * Null input is treated as an empty string. The title comes from "title", or from "dc:title"
     * when that is missing or empty.
     */
    public static CastSessionOwner fromDidl(String didl) {
        String safe = didl == null ? "" : didl.trim();

        String title = DlnaUtils.extractXmlElement(safe, "title");
        if (title == null || title.length() <= 0) {
            title = DlnaUtils.extractXmlElement(safe, "dc:title");
        }
        String protocolInfo = DlnaUtils.extractXmlAttribute(safe, "protocolInfo");
        String duration = DlnaUtils.extractXmlAttribute(safe, "duration");

        String mime = "";
        if (protocolInfo != null && protocolInfo.length() != 0) {
            // Limit 4 keeps colons inside the fourth field together. Example:
            // "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3" gives parts[2] "audio/mpeg", so the type
            // becomes AUDIO; a "*" third field leaves mime empty.
            String[] parts = protocolInfo.split(":", 4);
            if (parts.length >= 3 && !"*".equals(parts[2])) {
                mime = parts[2];
            }
        }


        String upnpClass = DlnaUtils.extractXmlElement(safe, "class");
        MediaType mediaType = null;

        // Use protocolInfo MIME as primary signal
        if (mime != null) {
            String lower = mime.toLowerCase(Locale.ROOT);
            if (lower.startsWith("image/")) {
                mediaType = MediaType.IMAGE;
            } else if (lower.contains("mpegurl") || lower.contains("m3u8")) {
                mediaType = MediaType.HLS;
            } else if (lower.startsWith("audio/")) {
                mediaType = MediaType.AUDIO;
            }
        }

        // Fallback to UPnP class when MIME is inconclusive
        if (mediaType == null) {
            if (upnpClass != null) {
                String lowerClass = upnpClass.toLowerCase(Locale.ROOT);
                if (lowerClass.contains("imageitem") || lowerClass.contains("photo")) {
                    mediaType = MediaType.IMAGE;
                } else if (lowerClass.contains("audioitem") || lowerClass.contains("musictrack") || lowerClass.contains("audiobroadcast")) {
                    mediaType = MediaType.AUDIO;
                }
            }
        }

        // Stores the trimmed DIDL so resolveMedia can read the artist, album and art fields later.
        return new CastSessionOwner(safe, title, mime, protocolInfo, duration, mediaType);
    }

    /**
     * Every null string becomes "", so resolveMedia can call length() and trim() on these fields
     * without null checks; only mediaType may stay null.
     */
    public CastSessionOwner(String didl, String title, String mime, String protocolInfo, String duration, MediaType mediaType) {
        this.core = didl == null ? "" : didl;
        this.listenerHost = title == null ? "" : title;
        this.ownerAuthority = mime == null ? "" : mime;
        this.clock = protocolInfo == null ? "" : protocolInfo;
        this.tokenSource = duration == null ? "" : duration;
        this.replies = mediaType;
    }

    public CastSessionOwner(LinearLayout layout, TextView positiveButton, TextView negativeButton,
                            TextView titleView, TextView contentView, ListenerAdapter listener) {
        // Comparing references also rejects two null buttons, so two null buttons fail the same
        // way.
        if (positiveButton == negativeButton) {
            throw new IllegalArgumentException("Two distinct confirmation buttons and content are required");
        }

        this.core = layout;
        this.listenerHost = positiveButton;
        this.ownerAuthority = negativeButton;
        this.clock = titleView;
        this.tokenSource = contentView;
        this.replies = listener;
    }

    /**
     * Every stored field except replies must be non-null and non-empty, or an
     * IllegalArgumentException names it. The casts of owner, font and timing throw
     * ClassCastException when those hold something other than a String.
     */
    public CastSessionOwner(CaptionStyle danmaku) {
        requireNonEmpty("danmaku", "type");
        String messageId = danmaku.id;
        requireNonEmpty(messageId, "messageId");
        this.core = messageId;
        String content = danmaku.text;
        requireNonEmpty(content, "content");
        this.listenerHost = content;
        String mode = danmaku.scrollMode;
        requireNonEmpty(mode, "mode");
        this.ownerAuthority = mode;
        String color = danmaku.foregroundColor;
        requireNonEmpty(color, "color");
        this.clock = color;
        String fontSize = (String) danmaku.owner;
        requireNonEmpty(fontSize, "fontSize");
        this.tokenSource = fontSize;
        // The font value is checked under the name "userId" but is not stored; the timing value
        // stored in replies is not checked and may be null.
        requireNonEmpty((String) danmaku.font, "userId");
        this.replies = (String) danmaku.timing;
    }

    /**
     * core handles createSession and the END rollback command, tokenSource issues bootstrap and
     * resume tokens, and replies is the reply cache keyed by request id, holding MediaProgress
     * entries.
     */
    public CastSessionOwner(RuntimeCoreHandler core, DummyPlayerComponents listenerHost,
                            DummyPlayerComponents ownerAuthority) {
        DummyPlayerComponents clock = new DummyPlayerComponents(12);
        TokenGenerator tokens = new TokenGenerator();
        this.replies = new LruMap(1, (byte) 0);
        this.core = core;
        this.listenerHost = listenerHost;
        this.ownerAuthority = ownerAuthority;
        this.clock = clock;
        this.tokenSource = tokens;
    }

    // Only hands out a stepper while no reference is pending.
    public MdnsStepper createStepper() {
        // Both fields must hold AtomicReferences, as the no-argument constructor sets them; with
        // any other constructor the cast fails, and a set reference also ends in a
        // ClassCastException.
        if (((AtomicReference) listenerHost).get() != null) throw new ClassCastException();
        if (((AtomicReference) core).get() != null) throw new ClassCastException();
        return new MdnsStepper();
    }

    /**
     * An id must be non-blank, at most 128 characters, and free of whitespace anywhere. Example:
     * "op 1" fails at index 2, and a 129-character id fails the length check.
     */
    public static void requireValidId(String value, String name) {
        requireNotBlank(value, name);
        if (value.length() > 128 || !value.equals(value)) {
            throw new IllegalArgumentException(name + " is invalid");
        }
        for (int index = 0; index < value.length(); index++) {
            if (Character.isWhitespace(value.charAt(index))) {
                throw new IllegalArgumentException(name + " is invalid");
            }
        }
    }

    /**
     * Blank means null, or only characters that trim() removes, which are those at or below
     * U+0020.
     */
    public static void requireNotBlank(String value, String name) {
        if (value == null || value.trim().length() == 0) {
            throw new IllegalArgumentException(name + " must not be empty");
        }
    }

    /**
     * Caps the sum at Long.MAX_VALUE instead of wrapping. Example: saturatedAdd(Long.MAX_VALUE -
     * 5, 10) gives Long.MAX_VALUE, because 10 exceeds the remaining headroom of 5.
     */
    public static long saturatedAdd(long left, long right) {
        return right <= Long.MAX_VALUE - left ? left + right : Long.MAX_VALUE;
    }

    /**
     * Rejection body: accepted false, lanPort 0 and the error code. requestId is "" when the
     * message could not be parsed far enough to read one. JSONException becomes
     * IllegalStateException, so callers need not declare it.
     */
    public static String rejectedCreateReply(String requestId, String senderSessionId, long senderGeneration,
                                               long receiverGeneration, String receiverEpochId,
                                               long mediaRevision, long critical, String code) {
        try {
            JSONObject reply = new JSONObject();
            reply.put("profile", OWNER_CREATE_PROFILE);
            reply.put("requestId", requestId);
            reply.put("accepted", false);
            reply.put("lanPort", 0);
            reply.put("errorCode", code);
            return buildCreateReply(requestId, senderSessionId, senderGeneration, receiverGeneration,
                    receiverEpochId, mediaRevision, critical, reply).toString();
        } catch (JSONException cause) {
            throw new IllegalStateException("Owner create rejection serialization failed", cause);
        }
    }

    /**
     * Unlike requireNotBlank, a whitespace-only value passes here; only null or zero length fails.
     */
    public static void requireNonEmpty(String value, String name) {
        if (value == null || value.length() == 0) {
            throw new IllegalArgumentException(name.concat(" is required."));
        }
    }

    /**
     * Shared by accepted, rejected and replayed replies. It echoes the caller's session and
     * generation values, turns a null epoch id into "", sends critical as eventSeq, and nests the
     * reply body.
     */
    public static JSONObject buildCreateReply(String requestId, String senderSessionId, long senderGeneration,
                                            long receiverGeneration, String receiverEpochId, long mediaRevision,
                                            long critical, JSONObject reply) throws JSONException {
        JSONObject envelope = new JSONObject();
        envelope.put("type", "runtime_owner_session_create_result");
        envelope.put("protocol", RECEIVER_SESSION_PROTOCOL);
        envelope.put("sessionId", senderSessionId);
        envelope.put("senderGeneration", senderGeneration);
        envelope.put("receiverGeneration", receiverGeneration);
        envelope.put("receiverEpochId", receiverEpochId == null ? "" : receiverEpochId);
        envelope.put("mediaRevision", mediaRevision);
        envelope.put("eventSeq", critical);
        envelope.put("requestId", requestId);
        envelope.put("reply", reply);
        return envelope;
    }

    /**
     * The outer message must carry the create type and protocol and the session id, generation and
     * request id the caller treats as current. requestId comes from the inner body, so the outer
     * and inner ids must match. A missing key throws JSONException, which handleCreateRequest maps
     * to invalid_request.
     */
    public static void checkEnvelope(JSONObject request, String requestId, String senderSessionId,
                                      long senderGeneration) throws JSONException {
        if (!"runtime_owner_session_create".equals(request.getString("type"))
                || !RECEIVER_SESSION_PROTOCOL.equals(request.getString("protocol"))
                || !senderSessionId.equals(request.getString("sessionId"))
                || senderGeneration != request.getLong("senderGeneration")
                || !requestId.equals(request.getString("requestId"))) {
            throw new IllegalArgumentException("Owner create envelope is not current");
        }
    }

    /**
     * Example with now = 1,000,000: createdAt may be at most 1,030,000, and the deadline and
     * expiry must exceed 970,000 and createdAt. Guarding on now > CREATE_SKEW_MS keeps that lower
     * bound at 0 instead of negative when the clock value is tiny. resumeTtlMs must lie between
     * bootstrapTtlMs and 30 days.
     */
    public static void validateCreateRequest(JSONObject create, long receiverGeneration, long now)
            throws JSONException {
        if (!OWNER_CREATE_PROFILE.equals(create.getString("profile"))
                || receiverGeneration <= 0
                || create.getLong("receiverGeneration") != receiverGeneration
                || create.getLong("deadlineEpochMs") <= create.getLong("createdAtEpochMs")
                || create.getLong("expiresAtEpochMs") <= create.getLong("createdAtEpochMs")
                || create.getLong("createdAtEpochMs") > saturatedAdd(now, CREATE_SKEW_MS)
                || create.getLong("deadlineEpochMs") <= (now > CREATE_SKEW_MS ? now - CREATE_SKEW_MS : 0L)
                || create.getLong("expiresAtEpochMs") <= (now > CREATE_SKEW_MS ? now - CREATE_SKEW_MS : 0L)
                || create.getLong("bootstrapTtlMs") < CREATE_MIN_CONTROL_TTL_MS
                || create.getLong("bootstrapTtlMs") > CREATE_MAX_CONTROL_TTL_MS
                || create.getLong("resumeTtlMs") < create.getLong("bootstrapTtlMs")
                || create.getLong("resumeTtlMs") > CREATE_MAX_RESUME_TTL_MS) {
            throw new IllegalArgumentException("Owner create request is invalid");
        }
        // requestId is checked again here together with the other ids the core request and
        // bootstrap rely on.
        for (String name : new String[] {"requestId", "operationId", "eventId", "businessSessionId",
                "publisherId", "ownerSubjectId", "ownerControllerId"}) {
            requireValidId(create.getString(name), name);
        }
    }

    public String createOwnerSession(JSONObject create, String requestId, String canonicalCreate,
                                      String senderSessionId, long senderGeneration,
                                      long receiverGeneration, String receiverEpochId, long mediaRevision,
                                      long critical, long now) throws JSONException {
        int port;
        try {
            // Port 0 lets the system choose a free port. Any IOException or runtime failure
            // becomes a lan_listener_unavailable rejection before the core is contacted.
            port = ScreenRuntimeProductComposition.startLanListener("0.0.0.0", 0);
        } catch (IOException | RuntimeException cause) {
            return rejectedCreateReply(requestId, senderSessionId, senderGeneration, receiverGeneration,
                    receiverEpochId, mediaRevision, critical, "lan_listener_unavailable");
        }
        if (port <= 0 || port > 65535) {
            return rejectedCreateReply(requestId, senderSessionId, senderGeneration, receiverGeneration,
                    receiverEpochId, mediaRevision, critical, "lan_listener_unavailable");
        }
        // Rebases the sender's times onto the receiver clock while keeping their intervals.
        // Example: sender createdAt 1,000, deadline 6,000 and expiry 61,000 with receiver now
        // 2,500 give 2,500, 7,500 and 62,500.
        long originalNow = create.getLong("createdAtEpochMs");
        // Copies through toString, so the caller's create object stays unchanged for the canonical
        // text and for rollback.
        JSONObject coreCreate = new JSONObject(create.toString());
        coreCreate.put("createdAtEpochMs", now);
        coreCreate.put("deadlineEpochMs", saturatedAdd(now, create.getLong("deadlineEpochMs") - originalNow));
        coreCreate.put("expiresAtEpochMs", saturatedAdd(now, create.getLong("expiresAtEpochMs") - originalNow));
        // Only these ids and times reach the core; profile, requestId and the two TTLs stay local.
        JSONObject coreRequest = new JSONObject();
        coreRequest.put("operationId", coreCreate.get("operationId"));
        coreRequest.put("eventId", coreCreate.get("eventId"));
        coreRequest.put("businessSessionId", coreCreate.get("businessSessionId"));
        coreRequest.put("publisherId", coreCreate.get("publisherId"));
        coreRequest.put("ownerSubjectId", coreCreate.get("ownerSubjectId"));
        coreRequest.put("ownerControllerId", coreCreate.get("ownerControllerId"));
        coreRequest.put("receiverGeneration", coreCreate.get("receiverGeneration"));
        coreRequest.put("createdAtEpochMs", coreCreate.get("createdAtEpochMs"));
        coreRequest.put("deadlineEpochMs", coreCreate.get("deadlineEpochMs"));
        coreRequest.put("expiresAtEpochMs", coreCreate.get("expiresAtEpochMs"));
        // The rebased deadline is also passed to the command itself.
        ReceiverQueue admission = ((RuntimeCoreHandler) core).handle(new RuntimeCommand(new RequestContext(
                coreCreate.getLong("receiverGeneration"), 1L, coreCreate.getString("eventId"),
                "runtime.core.v2", coreCreate.getString("operationId"),
                coreCreate.getString("businessSessionId")), "runtime.core.createSession.v2",
                coreCreate.getLong("deadlineEpochMs"), coreRequest.toString()));
        // When isBusy() is false, the queue field is read as an ErrorCode; its reason becomes the
        // error code, or core_rejected when the reason is empty.
        if (!admission.isBusy()) {
            ErrorCode error = (ErrorCode) admission.queue;
            return rejectedCreateReply(requestId, senderSessionId, senderGeneration, receiverGeneration,
                    receiverEpochId, mediaRevision, critical, error.reason.length() > 0 ? error.reason : "core_rejected");
        }
        // Each expiry is the earlier of the request expiry and the fresh wall time plus its TTL.
        // Example: wall 10,000, expiry 40,000 and bootstrapTtl 60,000 give 40,000; resumeTtl
        // 3,600,000 also gives 40,000.
        long wallMs = System.currentTimeMillis();
        long bootstrapExpiresAt = Math.min(coreCreate.getLong("expiresAtEpochMs"),
                saturatedAdd(wallMs, coreCreate.getLong("bootstrapTtlMs")));
        long resumeExpiresAt = Math.min(coreCreate.getLong("expiresAtEpochMs"),
                saturatedAdd(wallMs, coreCreate.getLong("resumeTtlMs")));
        JSONObject route = new JSONObject();
        // Each accepted create gets a new random route id at generation 1.
        route.put("routeId", "lan-owner-" + UUID.randomUUID().toString());
        route.put("routeGeneration", 1L);
        route.put("ingressKind", INGRESS_LAN_DIRECT);
        JSONObject bootstrap = new JSONObject();
        TokenGenerator tokens = (TokenGenerator) tokenSource;
        // Both tokens come from the same generator. Equal tokens throw IllegalStateException,
        // which handleCreateRequest does not catch.
        String ownerBootstrapToken = tokens.nextToken();
        String ownerResumeToken = tokens.nextToken();
        if (ownerBootstrapToken.equals(ownerResumeToken)) {
            throw new IllegalStateException("Owner bootstrap tokens must be distinct");
        }
        bootstrap.put("profile", OWNER_BOOTSTRAP_PROFILE);
        bootstrap.put("route", route);
        bootstrap.put("businessSessionId", coreCreate.getString("businessSessionId"));
        bootstrap.put("receiverGeneration", coreCreate.getLong("receiverGeneration"));
        bootstrap.put("controllerId", coreCreate.getString("ownerControllerId"));
        bootstrap.put("subjectId", coreCreate.getString("ownerSubjectId"));
        bootstrap.put("bootstrapToken", ownerBootstrapToken);
        bootstrap.put("resumeToken", ownerResumeToken);
        bootstrap.put("expiresAtEpochMs", bootstrapExpiresAt);
        bootstrap.put("resumeExpiresAtEpochMs", resumeExpiresAt);
        try {
            // The result must parse as JSON with ok true. Otherwise the session the core just
            // created is ended through rollbackOwnerSession before the rejection is returned.
            String bootstrapResult = ScreenRuntimeProductComposition.registerOwnerBootstrapJson(bootstrap.toString());
            if (!new JSONObject(bootstrapResult).optBoolean("ok", false)) {
                rollbackOwnerSession(create);
                return rejectedCreateReply(requestId, senderSessionId, senderGeneration, receiverGeneration,
                        receiverEpochId, mediaRevision, critical, "owner_authority_rejected");
            }
        } catch (JSONException | RuntimeException cause) {
            // A thrown failure is reported as owner_authority_unavailable rather than
            // owner_authority_rejected, so the sender can tell the two cases apart.
            rollbackOwnerSession(create);
            return rejectedCreateReply(requestId, senderSessionId, senderGeneration, receiverGeneration,
                    receiverEpochId, mediaRevision, critical, "owner_authority_unavailable");
        }
        // The accepted body carries the listener port and the full bootstrap, including both
        // tokens.
        JSONObject reply = new JSONObject();
        reply.put("profile", OWNER_CREATE_PROFILE);
        reply.put("requestId", requestId);
        reply.put("accepted", true);
        reply.put("lanPort", port);
        reply.put("ownerBootstrap", bootstrap);
        reply.put("errorCode", "");
        String envelope = buildCreateReply(requestId, senderSessionId, senderGeneration,
                receiverGeneration, receiverEpochId, mediaRevision, critical, reply).toString();
        // Only the inner reply is cached, together with the canonical request text. A replay
        // re-wraps it with the envelope values of the repeated call.
        String cachedReply = new JSONObject(envelope).getJSONObject("reply").toString();
        ((LruMap) replies).put(requestId, new MediaProgress(canonicalCreate, cachedReply));
        return envelope;
    }

    /**
     * Synchronized, so a cache lookup and the session creation it leads to cannot interleave with
     * another call for the same request id. Failures before a request id is read are answered with
     * an empty id; later ones echo the id.
     */
    public synchronized String handleCreateRequest(String requestBody, String senderSessionId, long senderGeneration, long receiverGeneration, String receiverEpochId, long mediaRevision, long critical) {
        JSONObject request;
        JSONObject create;
        String requestId;
        try {
            requireNotBlank(requestBody, "message");
            request = new JSONObject(requestBody);
            create = request.getJSONObject("request");
            requestId = create.getString("requestId");
            requireValidId(requestId, "requestId");
        } catch (JSONException | IllegalArgumentException cause) {
            return rejectedCreateReply("", senderSessionId, senderGeneration, receiverGeneration,
                    receiverEpochId, mediaRevision, critical, "invalid_request");
        }
        try {
            checkEnvelope(request, requestId, senderSessionId, senderGeneration);
            long now = System.currentTimeMillis();
            validateCreateRequest(create, receiverGeneration, now);
            String canonical = create.toString();
            // The cache is consulted only after envelope and body validation, so a repeated but
            // invalid message gets invalid_request instead of a replay.
            MediaProgress prior = (MediaProgress) ((LruMap) replies).get(requestId);
            // A repeated request id replays the cached reply only for the identical request.
            if (prior != null) {
                // An identical body replays without calling the core again. A different body under
                // the same id gets request_id_conflict, and the cached reply is kept.
                return prior.canonicalRequest.equals(canonical)
                        ? buildCreateReply(requestId, senderSessionId, senderGeneration, receiverGeneration,
                        receiverEpochId, mediaRevision, critical, new JSONObject(prior.reply)).toString()
                        : rejectedCreateReply(requestId, senderSessionId, senderGeneration, receiverGeneration,
                        receiverEpochId, mediaRevision, critical, "request_id_conflict");
            }
            return createOwnerSession(create, requestId, canonical, senderSessionId, senderGeneration,
                    receiverGeneration, receiverEpochId, mediaRevision, critical, now);
        } catch (JSONException | IllegalArgumentException cause) {
            return rejectedCreateReply(requestId, senderSessionId, senderGeneration, receiverGeneration,
                    receiverEpochId, mediaRevision, critical, "invalid_request");
        }
    }

    /**
     * Ends the session only if the core still reports it as active, acting as the owner controller
     * at generation 1. The END command carries the snapshot revision as expectedRevision, fresh
     * random operation and event ids, and a 10 s deadline.
     */
    public void rollbackOwnerSession(JSONObject create) {
        RuntimeCoreHandler handler = (RuntimeCoreHandler) core;
        try {
            String businessSessionId = create.getString("businessSessionId");
            BusinessSession snapshot = handler.readSnapshot(businessSessionId);
            if (!snapshot.isActive()) {
                return;
            }
            long wallMs = System.currentTimeMillis();
            String operationId = UUID.randomUUID().toString();
            JSONObject actor = new JSONObject();
            actor.put("subjectId", create.getString("ownerSubjectId"));
            actor.put("controllerId", create.getString("ownerControllerId"));
            actor.put("controllerGeneration", 1L);
            JSONObject end = new JSONObject();
            end.put("operationId", operationId);
            end.put("eventId", UUID.randomUUID().toString());
            end.put("businessSessionId", businessSessionId);
            end.put("actor", actor);
            end.put("receiverGeneration", create.getLong("receiverGeneration"));
            end.put("expectedRevision", snapshot.revision);
            end.put("nowEpochMs", wallMs);
            end.put("deadlineEpochMs", saturatedAdd(wallMs, 10_000L));
            end.put("command", new JSONObject().put("type", "END"));
            handler.handle(new RuntimeCommand(new RequestContext(create.getLong("receiverGeneration"), 1L,
                    end.getString("eventId"), "runtime.core.v2", operationId,
                    businessSessionId), "runtime.core.execute.v2",
                    end.getLong("deadlineEpochMs"), end.toString()));
            // Reached only when the END command was sent without throwing; an inactive session
            // returns earlier and skips this removal.
            ScreenRuntimeProductComposition.removeOwnerSessionJson(businessSessionId);
        } catch (JSONException | RuntimeException ignored) {
            // Rollback is best effort.
        }
    }

    /**
     * Reads the DIDL-item layout from fromDidl or the six-argument constructor; the casts fail on
     * any other layout. The original uri is passed to the builder, and the lower-cased copy is
     * used only for matching.
     */
    public MediaSource2 resolveMedia(String uri) {
        boolean queued = false;
        String mime = (String) ownerAuthority;
        MediaType mediaType = (MediaType) replies;
        Locale locale = Locale.ROOT;
        String lower = uri.toLowerCase(locale);
        int queryIndex = lower.indexOf('?');
        int fragmentIndex = lower.indexOf('#');
        int end = lower.length();
        if (queryIndex >= 0) {
            end = Math.min(end, queryIndex);
        }
        // Path without query and fragment, used for extension checks.
        String path = lower.substring(0, fragmentIndex >= 0 ? Math.min(end, fragmentIndex) : end);
        CancelableTask evicted = null;
        MediaHint hint;
        // rtsp and .m3u8 override the declared MIME in every case; rtsp supplies no MIME, so a
        // declared MIME is kept with the RTSP type.
        if (path.startsWith("rtsp://")) {
            hint = new MediaHint("", MediaType.RTSP, false);
        } else if (path.endsWith(".m3u8")) {
            hint = new MediaHint("application/vnd.apple.mpegurl", MediaType.HLS, false);
        } else {
            // Only the part before ';' counts. Example: "video/mp4; codecs=avc1" gives
            // "video/mp4", which is not generic.
            String declared = mime.split(";", 2)[0].trim().toLowerCase(locale);
            boolean genericMime = declared.length() == 0 || "*".equals(declared)
                    || "application/octet-stream".equals(declared);
            // .mpd and .flv are hinted only when the declared MIME is generic; every later
            // extension overrides any declared MIME.
            if (genericMime && path.endsWith(".mpd")) {
                hint = new MediaHint("application/dash+xml", MediaType.VIDEO, false);
            } else if (genericMime && path.endsWith(".flv")) {
                hint = new MediaHint("video/x-flv", MediaType.VIDEO, false);
            } else if (path.endsWith(".jpg") || path.endsWith(".jpeg")) {
                hint = new MediaHint("image/jpeg", MediaType.IMAGE, false);
            } else if (path.endsWith(".png")) {
                hint = new MediaHint("image/png", MediaType.IMAGE, false);
            } else if (path.endsWith(".webp")) {
                hint = new MediaHint("image/webp", MediaType.IMAGE, false);
            } else if (path.endsWith(".mp3")) {
                hint = new MediaHint("audio/mpeg", MediaType.AUDIO, false);
            } else if (path.endsWith(".m4a")) {
                hint = new MediaHint("audio/mp4", MediaType.AUDIO, false);
            } else if (path.endsWith(".aac")) {
                hint = new MediaHint("audio/aac", MediaType.AUDIO, false);
            } else if (path.endsWith(".wav")) {
                hint = new MediaHint("audio/wav", MediaType.AUDIO, false);
            } else if (path.endsWith(".flac")) {
                hint = new MediaHint("audio/flac", MediaType.AUDIO, false);
            } else if (path.endsWith(".mp4")) {
                hint = new MediaHint("video/mp4", MediaType.VIDEO, false);
            } else if (path.endsWith(".mkv")) {
                hint = new MediaHint("video/x-matroska", MediaType.VIDEO, false);
            } else if (path.endsWith(".mov")) {
                hint = new MediaHint("video/quicktime", MediaType.VIDEO, false);
            } else if (path.endsWith(".ts")) {
                hint = new MediaHint("video/MP2T", MediaType.VIDEO, false);
            } else {
                // No recognised extension: the declared MIME and the type from fromDidl are kept
                // as they are.
                hint = new MediaHint("", null, false);
            }
        }
        if (((String) hint.mime).length() > 0) {
            mime = (String) hint.mime;
        }
        MediaType hintedType = (MediaType) hint.type;
        if (hintedType != null) {
            mediaType = hintedType;
        }
        MediaSourceBuilder builder = new MediaSourceBuilder();
        builder.uri = uri;
        // Empty strings are passed to the builder as null, never as "".
        builder.mimeType = mime.length() == 0 ? null : mime;
        builder.title = ((String) listenerHost).length() == 0 ? null : (String) listenerHost;
        builder.userAgent = ((String) clock).length() == 0 ? null : (String) clock;
        // Duration is "H:MM:SS(.fff)".
        String durationText = ((String) tokenSource).trim();
        // Example: "1:02:03.5" gives 2 × 60,000 + 1 × 3,600,000 + 3,500 = 3,723,500 ms. Any other
        // part count, a negative part, or an unparsable part leaves 0.
        long durationMs = 0L;
        if (durationText.length() != 0) {
            String[] parts = durationText.split(":");
            if (parts.length == 3) {
                try {
                    long hours = Long.parseLong(parts[0]);
                    long minutes = Long.parseLong(parts[1]);
                    double seconds = Double.parseDouble(parts[2]);
                    if (hours >= 0L && minutes >= 0L && !(seconds < 0.0)) {
                        durationMs = minutes * 60000L + hours * 3600000L + Math.round(seconds * 1000.0);
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        builder.durationMs = durationMs;
        // A null type leaves the builder's own default, which the probe check below compares with
        // UNKNOWN.
        if (mediaType != null) {
            builder.type = mediaType;
        }
        // Each field prefers the plain element, then its prefixed form. The title falls back to
        // the stored title, which may itself be empty.
        if (mediaType == MediaType.AUDIO) {
            String didl = (String) core;
            String fallbackTitle = (String) listenerHost;
            String title = DlnaUtils.extractXmlElement(didl, "title");
            String dcTitle = DlnaUtils.extractXmlElement(didl, "dc:title");
            if (title == null || title.length() <= 0) {
                title = dcTitle;
            }
            String displayTitle = title != null && title.length() > 0 ? title : fallbackTitle;
            String artist = DlnaUtils.extractXmlElement(didl, "artist");
            String upnpArtist = DlnaUtils.extractXmlElement(didl, "upnp:artist");
            String displayArtist = artist == null || artist.length() <= 0 ? upnpArtist : artist;
            String album = DlnaUtils.extractXmlElement(didl, "album");
            String upnpAlbum = DlnaUtils.extractXmlElement(didl, "upnp:album");
            String displayAlbum = album == null || album.length() <= 0 ? upnpAlbum : album;
            String artUri = DlnaUtils.extractXmlElement(didl, "albumArtURI");
            String upnpArtUri = DlnaUtils.extractXmlElement(didl, "upnp:albumArtURI");
            String displayArtUri = artUri == null || artUri.length() <= 0 ? upnpArtUri : artUri;
            builder.options = new MediaMetadata2(displayTitle, displayArtist, displayAlbum, displayArtUri);
        }
        MediaSource2 source = builder.build();
        // Nothing identifies the media: probe it in the background.
        if (source.type == MediaType.UNKNOWN && mime.length() == 0 && mediaType == null) {
            // The probe runs only when config enables it and the uri is http(s), and it never
            // changes the source returned below.
            CastLog probeLog = MediaProbe.log;
            String prefix = SoapUtils.requestIdPrefix();
            CastLog.ensureInstalled();
            if (CastLog.instance.config.isMediaProbeEnabled()) {
                if (!MediaProbe.isHttpUrl(uri)) {
                    MediaProbe.log.debug("dlna-media-probe", "probe-async-skip",
                            ReceiverConstants.prefixed(prefix, "reason=non-network uri=").append(MediaProbe.truncateForLog(uri))
                            .toString());
                } else {
                    // Results are keyed by the normalised uri. An expired entry is removed and
                    // treated as a miss.
                    String key = MediaProbe.normalizeUri(uri);
                    ConcurrentHashMap results = MediaProbe.mimeCache;
                    CacheEntry entry = (CacheEntry) results.get(key);
                    if (entry != null) {
                        if (System.currentTimeMillis() > entry.expiresAtMs) {
                            results.remove(key);
                            entry = null;
                        }
                    } else {
                        entry = null;
                    }
                    // A fresh cache hit is only logged; this call returns the source it already
                    // built.
                    if (entry != null) {
                        MediaProbe.log.debug("dlna-media-probe", "probe-async-cache-hit",
                                ReceiverConstants.prefixed(prefix, "mime=").append(entry.mime)
                                .append(" success=").append(entry.mime.length() > 0 ? true : queued).append(" uri=")
                                .append(MediaProbe.truncateForLog(uri)).toString());
                    } else if (MediaProbe.probeHistory.putIfAbsent(key, Boolean.TRUE) != null) {
                        MediaProbe.log.debug("dlna-media-probe", "probe-async-dedup",
                                ReceiverConstants.prefixed(prefix, "uri=").append(MediaProbe.truncateForLog(uri)).toString());
                    } else {
                        MediaProbe.log.debug("dlna-media-probe", "probe-async-start",
                                ReceiverConstants.prefixed(prefix, "uri=").append(MediaProbe.truncateForLog(uri)).toString());
                        SsdpExecutor executor = MediaProbe.probeExecutor;
                        DispatchTask probe = new DispatchTask(uri, prefix, key);
                        DispatchTask onCancel = new DispatchTask(26, key);
                        CancelableTask task = new CancelableTask(new DlnaTask(executor, probe, 4), onCancel);
                        // Counters and queue changes happen under the executor lock; a shut-down
                        // executor counts a rejection and queues nothing.
                        synchronized (executor.lock) {
                            if (executor.executor.isShutdown()) {
                                executor.rejectedCount += 1L;
                            } else {
                                Runnable head;
                                // A full queue drops its oldest task to make room.
                                if (executor.executor.getQueue().remainingCapacity() == 0
                                        && (head = executor.executor.getQueue().poll()) instanceof CancelableTask) {
                                    evicted = (CancelableTask) head;
                                    executor.droppedCount += 1L;
                                } else {
                                    evicted = null;
                                }
                                try {
                                    executor.executor.execute(task);
                                    executor.queuedTasks = executor.executor.getQueue().size();
                                    // Clearing task marks the hand-off, so the cancel below runs
                                    // only for a task the executor refused.
                                    task = null;
                                    queued = true;
                                } catch (RejectedExecutionException e) {
                                    executor.rejectedCount += 1L;
                                }
                            }
                        }
                        // Cancellation runs after the lock is released, so cancel callbacks do not
                        // hold the executor lock.
                        if (evicted != null) {
                            evicted.cancel();
                        }
                        if (task != null) {
                            task.cancel();
                        }
                        // A warning is logged for a shut-down executor as well as for a rejected
                        // execute call.
                        if (!queued) {
                            MediaProbe.log.warn("dlna-media-probe", "probe-async-rejected",
                                    ReceiverConstants.prefixed(prefix, "uri=").append(MediaProbe.truncateForLog(uri)).toString());
                        }
                    }
                }
            }
        }
        // Returned right away; any probe started above runs in the background.
        return source;
    }

}
