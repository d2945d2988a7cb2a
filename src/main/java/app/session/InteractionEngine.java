package app.session;

import app.access.TokenGenerator;
import app.cache.net.ReceiverQueue;
import R.RuntimeCoreHandler;
import app.playback.DummyPlayerComponents;
import app.playback.RuntimeEnums;
import app.runtime.control.AudienceRoute;
import app.runtime.control.BusinessSession;
import app.runtime.control.CapabilityCategory;
import app.runtime.control.CapabilityDescriptor;
import app.runtime.control.CapabilityKind;
import app.runtime.control.CommandOptions;
import app.runtime.control.ControllerAccess;
import app.runtime.control.ErrorCode;
import app.runtime.control.InteractionCapability;
import app.runtime.control.Participant;
import app.runtime.control.ParticipantRole;
import app.runtime.control.Permission;
import app.runtime.control.RequestContext;
import app.runtime.control.RuntimeCommand;
import app.runtime.control.SessionHandoff;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InteractionEngine implements InteractionCapability, AutoCloseable {
    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    public static final Pattern COMPONENT_KEY_PATTERN = Pattern.compile("[a-z][A-Za-z0-9._-]{0,63}");

    public static final Pattern LOCALE_PATTERN = Pattern.compile("[A-Za-z0-9]+(?:-[A-Za-z0-9]+)*");
    /** Controller, participant and Experience ids: 1 to 128 characters without whitespace, as requireControllerId checks. */
    public static final Pattern ID_PATTERN = Pattern.compile("\\S{1,128}");

    public final RuntimeCoreHandler businessSessions;
    public final DummyPlayerComponents commandLimiter;
    public final TokenGenerator idGenerator;
    public final TokenGenerator tokenGenerator;

    public final LinkedHashMap sessionStates = new LinkedHashMap();
    public String handoffSessionId = "";
    public boolean closed;

    public InteractionEngine(RuntimeCoreHandler businessSessions, DummyPlayerComponents commandLimiter,
                                   TokenGenerator idGenerator, TokenGenerator tokenGenerator) {
        this.businessSessions = businessSessions;
        this.commandLimiter = commandLimiter;
        this.idGenerator = idGenerator;
        this.tokenGenerator = tokenGenerator;
    }

    /** Creates an engine whose id and token generators share one SecureRandom. */
    public static InteractionEngine create(RuntimeCoreHandler businessSessions) {
        SecureRandom secureRandom = new SecureRandom();
        return new InteractionEngine(businessSessions, new DummyPlayerComponents(18), new TokenGenerator(secureRandom), new TokenGenerator(secureRandom));
    }

    public final synchronized CapabilityDescriptor descriptor(CommandOptions options) {
        EnumMap capabilities = new EnumMap(CapabilityKind.class);
        capabilities.put(CapabilityKind.INTERACTION, this);
        return new CapabilityDescriptor("runtime.interaction.v2", CapabilityCategory.INTERACTION, closed ? 1 : 3,
                Collections.singletonList("runtime.core.v2"), closed || options == null ? CommandOptions.DEFAULT : options,
                closed ? Collections.emptyMap() : capabilities);
    }

    @Override
    public final synchronized ReceiverQueue handle(RuntimeCommand command) {
        if (closed) {
            return ReceiverQueue.unavailable((RequestContext) command.data);
        }
        long now = System.currentTimeMillis();
        if (command.isDueAt(now)) {
            return rejection((RequestContext) command.data, 4, "deadlineExpired",
                    "Interaction command deadline expired");
        }
        ReceiverQueue rejection = checkPreconditions((RequestContext) command.data);
        if (rejection != null) {
            return rejection;
        }
        try {
            JSONObject payload = new JSONObject((String) command.text);
            switch ((String) command.value) {
                case "runtime.interaction.createHandoff.v2":
                    return createHandoff(command, payload, now);
                case "runtime.interaction.revokeHandoff.v2":
                    return revokeHandoff(command, payload);
                case "runtime.interaction.exchangeToken.v2":
                    return exchangeToken(command, payload, now);
                case "runtime.interaction.reattachController.v2":
                    return reattachController(command, payload);
                case "runtime.interaction.leaveController.v2":
                    return detachController(command, payload);
                case "runtime.interaction.changeExperienceRole.v2":
                    return changeExperienceRole(command, payload);
                case "runtime.interaction.publishSchema.v2":
                    return publishSchema(command, payload);
                case "runtime.interaction.input.v2":
                    return submitInput(command, payload, now);
                case "runtime.interaction.publishFeedback.v2":
                    return publishFeedback(command, payload);
                default:
                    return rejection((RequestContext) command.data, 3, "unsupportedCommand",
                            "Unsupported Interaction command");
            }
        } catch (JSONException | IllegalArgumentException error) {
            return rejection((RequestContext) command.data, 3, "invalidPayload",
                    error.getMessage() == null ? "Interaction payload is invalid" : error.getMessage());
        } catch (RuntimeException error) {
            return rejection((RequestContext) command.data, 6, "interactionFailure",
                    "Interaction reducer failed");
        }
    }

    @Override
    public final synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        Iterator<SessionIndex> iterator = sessionStates.values().iterator();
        while (iterator.hasNext()) {
            iterator.next().reset();
        }
        sessionStates.clear();
        handoffSessionId = "";
    }

    public final synchronized ReceiverQueue resumeFromAccessGrant(RuntimeCommand command, String grantJson) {
        if (closed) {
            return ReceiverQueue.unavailable((RequestContext) command.data);
        }
        ReceiverQueue rejection = checkPreconditions((RequestContext) command.data);
        if (rejection != null) {
            return rejection;
        }
        RequestContext category = (RequestContext) command.data;
        try {
            JSONObject grant = new JSONObject(grantJson);
            JSONObject grantPolicy = grant.getJSONObject("grantPolicy");
            String businessSessionId = getRequiredText(grant, "businessSessionId");
            long receiverGeneration = grant.getLong("receiverGeneration");
            String controllerId = getRequiredText(grant, "controllerId");
            String subjectId = getRequiredText(grant, "subjectId");
            String participantId = getRequiredText(grant, "participantId");
            String experienceId = getRequiredText(grantPolicy, "experienceId");
            ParticipantRole role = parseRole(getRequiredText(grantPolicy, "experienceRole"));
            ControllerAccess access = businessSessions.readController(businessSessionId, controllerId);
            if (!businessSessionId.equals(category.businessSessionId) || receiverGeneration != category.receiverGeneration
                    || !access.isActive() || !subjectId.equals(access.subjectId)
                    || !getRequiredText(grantPolicy, "coreAccessRole")
                    .equals(RuntimeEnums.getRoleName(access.accessRole))) {
                return rejection(category, 3, "resumeCoreIdentityMismatch",
                        "Persisted Core controller does not match the Access Link grant");
            }
            SessionIndex cursor = (SessionIndex) sessionStates.get(businessSessionId);
            if (cursor == null) {
                cursor = new SessionIndex(receiverGeneration, businessSessionId);
                sessionStates.put(businessSessionId, cursor);
            }
            PeerSession peer = (PeerSession) cursor.peers.get(controllerId);
            String key = compositeKey(experienceId, controllerId);
            Attachment attachment = (Attachment) cursor.channels.get(key);
            if (peer == null && attachment == null) {
                if (cursor.peers.size() < 8
                        && (cursor.pendingIds.size() < 64 || cursor.pendingIds.contains(participantId))) {
                    cursor.peers.put(controllerId, new PeerSession(controllerId, participantId));
                    cursor.channels.put(key, new Attachment(experienceId, controllerId, participantId, role));
                    cursor.pendingIds.add(participantId);
                    incrementRevision(cursor, experienceId);
                    return accepted(category);
                }
                return rejection(category, 3, "resumeCapacity", "Resume capacity reached");
            }
            return peer != null && attachment != null && peer.routeId.equals(participantId)
                    && attachment.type.equals(participantId) && attachment.endpoint == role
                    ? accepted(category)
                    : rejection(category, 3, "resumeBindingConflict",
                    "Persisted Experience binding conflicts with the grant");
        } catch (JSONException | IllegalArgumentException error) {
            return rejection(category, 3, "invalidAccessGrant",
                    error.getMessage() == null ? "Interaction payload is invalid" : error.getMessage());
        }
    }

    public final synchronized ReceiverQueue attachFromAccessLink(RuntimeCommand command, String grantJson,
                                                                 RuntimeCommand coreAttach) {
        if (closed) {
            return ReceiverQueue.unavailable((RequestContext) command.data);
        }
        ReceiverQueue rejection = checkPreconditions((RequestContext) command.data);
        if (rejection != null) {
            return rejection;
        }
        RequestContext category = (RequestContext) command.data;
        try {
            JSONObject grant = new JSONObject(grantJson);
            JSONObject grantPolicy = grant.getJSONObject("grantPolicy");
            String businessSessionId = getRequiredText(grant, "businessSessionId");
            long receiverGeneration = grant.getLong("receiverGeneration");
            String controllerId = getRequiredText(grant, "controllerId");
            String participantId = getRequiredText(grant, "participantId");
            String experienceId = getRequiredText(grantPolicy, "experienceId");
            ParticipantRole role = parseRole(getRequiredText(grantPolicy, "experienceRole"));
            if (!businessSessionId.equals(category.businessSessionId) || receiverGeneration != category.receiverGeneration) {
                return rejection(category, 3, "accessGrantScopeMismatch",
                        "Access Link grant does not match the active BusinessSession");
            }
            SessionIndex cursor = (SessionIndex) sessionStates.get(businessSessionId);
            boolean created = cursor == null;
            if (created) {
                cursor = new SessionIndex(receiverGeneration, businessSessionId);
            } else if (cursor.epoch != receiverGeneration) {
                return rejection(category, 3, "staleReceiverGeneration",
                        "Interaction state generation does not match");
            }
            PeerSession peer = (PeerSession) cursor.peers.get(controllerId);
            if (peer != null && !peer.routeId.equals(participantId)) {
                return rejection(category, 3, "controllerIdentityConflict",
                        "Controller identity belongs to another participant");
            }
            if (peer != null || cursor.channels.containsKey(compositeKey(experienceId, controllerId))) {
                return rejection(category, 3, "experienceBindingConflict",
                        "Access Link attach requires a new Controller binding");
            }
            if (cursor.peers.size() >= 8) {
                return rejection(category, 3, "controllerLimit", "Controller limit reached");
            }
            if (cursor.pendingIds.size() >= 64 && !cursor.pendingIds.contains(participantId)) {
                return rejection(category, 3, "participantLimit", "Participant limit reached");
            }
            if (!hasFactCapacity(cursor)) {
                return factQueueFullRejection(category);
            }
            PeerSession newPeer = new PeerSession(controllerId, participantId);
            Attachment attachment = new Attachment(experienceId, controllerId, participantId, role);
            long bindingRevision = cursor.subscribers.containsKey(experienceId)
                    ? (Long) cursor.subscribers.get(experienceId) + 1L
                    : 1L;
            JSONObject event = new JSONObject();
            event.put("controllerId", controllerId);
            event.put("participantId", participantId);
            event.put("experienceId", experienceId);
            event.put("role", role.name());
            event.put("bindingRevision", bindingRevision);
            event.put("connectionGeneration", 1L);
            event.put("state", "ATTACHED");
            // The Runtime Core must accept the attach before any local state changes.
            if (!coreAttach.attachController().isBusy()) {
                return rejection(category, 3, "coreAttachRejected",
                        "Runtime Core rejected the Access Link controller attach");
            }
            if (created) {
                sessionStates.put(businessSessionId, cursor);
            }
            cursor.peers.put(controllerId, newPeer);
            cursor.channels.put(compositeKey(experienceId, controllerId), attachment);
            cursor.pendingIds.add(participantId);
            cursor.subscribers.put(experienceId, bindingRevision);
            enqueueFact(cursor, new Participant(category, "runtime.interaction.controller.v2", false,
                    event.toString()));
            return accepted(category);
        } catch (JSONException | IllegalArgumentException error) {
            return rejection(category, 3, "invalidAccessGrant",
                    error.getMessage() == null ? "Interaction payload is invalid" : error.getMessage());
        } catch (RuntimeException error) {
            return rejection(category, 6, "accessGrantAttachFailure", "Access Link attach failed");
        }
    }

    public final synchronized int migrateLegacyBindings(String businessSessionId, String experienceId,
                                                        String migrationJson) {
        if (closed) {
            throw new IllegalStateException("Interaction engine is closed");
        }
        String sessionId = trimOrEmpty(businessSessionId);
        String experience = trimOrEmpty(experienceId);
        if (sessionId.length() == 0 || experience.length() == 0) {
            throw new IllegalArgumentException("Legacy binding migration scope is invalid");
        }
        BusinessSession session = businessSessions.readSnapshot(sessionId);
        if (!session.isActive()) {
            throw new IllegalArgumentException("Legacy binding session is not active");
        }
        try {
            JSONObject root = new JSONObject(migrationJson);
            JSONObject migration = root.optJSONObject("migration");
            JSONArray hints = (migration != null ? migration : root).getJSONArray("experienceBindingHints");
            ArrayList peers = new ArrayList();
            int migrated = 0;
            for (int index = 0; index < hints.length(); index++) {
                JSONObject hint = hints.getJSONObject(index);
                if (sessionId.equals(getRequiredText(hint, "businessSessionId"))) {
                    String participantId = getRequiredText(hint, "participantId");
                    ParticipantRole role = parseRole(getRequiredText(hint, "explicitRole"));
                    JSONArray controllerIds = hint.getJSONArray("controllerIds");
                    for (int i = 0; i < controllerIds.length(); i++) {
                        peers.add(new Peer(participantId, requireControllerId(controllerIds, i), role));
                    }
                }
            }
            SessionIndex cursor = (SessionIndex) sessionStates.get(sessionId);
            if (cursor == null) {
                cursor = new SessionIndex(session.generation, sessionId);
            }
            validateLegacyMigration(cursor, experience, peers);
            sessionStates.put(sessionId, cursor);
            Iterator<Peer> iterator = peers.iterator();
            while (iterator.hasNext()) {
                Peer peer = iterator.next();
                String key = compositeKey(experience, peer.label);
                if (cursor.channels.containsKey(key)) {
                    continue;
                }
                if ((PeerSession) cursor.peers.get(peer.label) == null) {
                    cursor.peers.put(peer.label, new PeerSession(peer.label, peer.host));
                }
                cursor.channels.put(key, new Attachment(experience, peer.label, peer.host, peer.endpoint));
                cursor.pendingIds.add(peer.host);
                incrementRevision(cursor, experience);
                migrated++;
            }
            return migrated;
        } catch (JSONException error) {
            throw new IllegalArgumentException("Legacy binding migration JSON is invalid", error);
        }
    }

    public final synchronized AudienceRoute findBinding(String sessionId, String experienceId, String controllerId) {
        SessionIndex cursor = (SessionIndex) sessionStates.get(trimOrEmpty(sessionId));
        if (closed || cursor == null) {
            return AudienceRoute.NONE;
        }
        PeerSession peer = (PeerSession) cursor.peers.get(trimOrEmpty(controllerId));
        String experience = trimOrEmpty(experienceId);
        Attachment attachment = (Attachment) cursor.channels.get(compositeKey(experience, trimOrEmpty(controllerId)));
        Long revision = (Long) cursor.subscribers.get(experience);
        if (peer != null && attachment != null && revision != null && revision > 0L) {
            return new AudienceRoute(cursor.owner, attachment.name, peer.sessionId, peer.routeId, attachment.endpoint,
                    revision, peer.generation);
        }
        return AudienceRoute.NONE;
    }

    public final synchronized List listBindings(String sessionId) {
        SessionIndex cursor = (SessionIndex) sessionStates.get(sessionId.trim());
        if (closed || cursor == null || cursor.channels.isEmpty()) {
            return Collections.emptyList();
        }
        ArrayList bindings = new ArrayList(cursor.channels.size());
        Iterator<Attachment> iterator = cursor.channels.values().iterator();
        while (iterator.hasNext()) {
            Attachment attachment = iterator.next();
            PeerSession peer = (PeerSession) cursor.peers.get(attachment.path);
            Long revision = (Long) cursor.subscribers.get(attachment.name);
            if (peer != null && revision != null && revision > 0L) {
                bindings.add(new AudienceRoute(cursor.owner, attachment.name, peer.sessionId, peer.routeId,
                        attachment.endpoint, revision.longValue(), peer.generation));
            }
        }
        return Collections.unmodifiableList(bindings);
    }

    public final ReceiverQueue createHandoff(RuntimeCommand command, JSONObject command2, long now) throws JSONException {
        String payload = getRequiredText(command2, "publisherId");
        String sender = getRequiredText(command2, "runtimeEndpoint");
        String recipient = getRequiredText(command2, "experienceId");
        long timestamp = command2.optLong("ttlMs", 60_000L);
        RequestContext category = (RequestContext) command.data;
        if (timestamp <= 0L || timestamp > 300_000L) {
            return rejection(category, 3, "invalidHandoffTtl", "Handoff TTL is invalid");
        }
        JSONArray signalArray = command2.getJSONArray("allowedRoles");
        if (signalArray.length() <= 0 || signalArray.length() > ParticipantRole.values().length) {
            throw new IllegalArgumentException("allowedRoles is invalid");
        }
        ArrayList roleList = new ArrayList();
        for (int index = 0; index < signalArray.length(); index++) {
            ParticipantRole candidate = parseRole(signalArray.getString(index));
            if (roleList.contains(candidate)) {
                throw new IllegalArgumentException("allowedRoles is duplicated");
            }
            roleList.add(candidate);
        }
        List allowedRoles = Collections.unmodifiableList(roleList);
        Iterator<ParticipantRole> iterator = allowedRoles.iterator();
        while (iterator.hasNext()) {
            if (iterator.next() == ParticipantRole.HOST) {
                return rejection(category, 3, "privilegedRoleRequiresApproval",
                        "Session QR cannot grant a privileged role");
            }
        }
        SessionIndex cursor = sessionState(category);
        Iterator<Map.Entry<String, Message2>> iterator2 = cursor.routes.entrySet().iterator();
        while (iterator2.hasNext()) {
            Map.Entry<String, Message2> routeEntry = iterator2.next();
            Message2 routeValue = routeEntry.getValue();
            if (routeValue.ackRequired || routeValue.redelivered || now >= routeValue.timestamp) {
                iterator2.remove();
                if (routeEntry.getKey().equals(cursor.lastPayload)) {
                    cursor.lastPayload = "";
                }
            }
        }
        if (cursor.routes.size() >= 16) {
            throw new IllegalArgumentException("handoff limit reached");
        }
        if (!hasFactCapacity(cursor)) {
            return factQueueFullRejection(category);
        }
        String messageId = idGenerator.createPrefixedToken("handoff");
        String handoffId = newHexToken(tokenGenerator.random);
        if (handoffId == null || handoffId.length() < 16 || handoffId.length() > 256) {
            throw new IllegalStateException("token source returned an invalid token");
        }
        long timestamp2 = now + timestamp;
        // Only the SHA-256 digest of the one-time token is kept.
        cursor.routes.put(messageId, new Message2(messageId, sha256(handoffId), timestamp2, recipient, allowedRoles, payload, sender));
        SessionHandoff handoff = new SessionHandoff("runtime-session-join/2", messageId, cursor.owner,
                recipient, timestamp2, allowedRoles, payload, sender);
        handoffSessionId = cursor.owner;
        cursor.lastPayload = messageId;
        enqueueFact(cursor, new Participant(category, "runtime.interaction.handoff.v2", false,
                handoffJson(handoff, false).toString()));
        return accepted(category);
    }

    public final ReceiverQueue revokeHandoff(RuntimeCommand command, JSONObject command2) throws JSONException {
        RequestContext category = (RequestContext) command.data;
        SessionIndex cursor = sessionState(category);
        Message2 handoff = (Message2) cursor.routes.get(getRequiredText(command2, "handoffId"));
        if (handoff == null) {
            return accepted(category);
        }
        if (!hasFactCapacity(cursor)) {
            return factQueueFullRejection(category);
        }
        handoff.redelivered = true;
        if (handoff.messageId.equals(cursor.lastPayload) && cursor.owner.equals(handoffSessionId)) {
            handoffSessionId = "";
        }
        enqueueFact(cursor, new Participant(category, "runtime.interaction.handoff.v2", false,
                handoffJson(new SessionHandoff("runtime-session-join/2", handoff.messageId, cursor.owner,
                        handoff.sender, handoff.timestamp, handoff.headers,
                        handoff.contentType, handoff.checksum), true).toString()));
        return accepted(category);
    }

    public final ReceiverQueue exchangeToken(RuntimeCommand command, JSONObject command2, long now) throws JSONException {
        RequestContext category = (RequestContext) command.data;
        SessionIndex cursor = sessionState(category);
        String runtimeEndpoint = getRequiredText(command2, "handoffId");
        Message2 handoff = (Message2) cursor.routes.get(runtimeEndpoint);
        ParticipantRole role = parseRole(getRequiredText(command2, "requestedRole"));
        if (handoff == null || handoff.redelivered || handoff.ackRequired || now >= handoff.timestamp
                || !MessageDigest.isEqual(handoff.payload, sha256(getRequiredText(command2, "oneTimeToken")))) {
            return rejection(category, 3, "invalidOrExpiredToken",
                    "Session join token is invalid, expired, consumed, or revoked");
        }
        if (!handoff.headers.contains(role)) {
            return rejection(category, 3, "roleNotAllowed", "Requested role is not allowed");
        }
        String experienceId = command2.optString("controllerId", "").trim();
        if (experienceId.length() == 0) {
            experienceId = idGenerator.createPrefixedToken("controller");
        }
        String authorization = command2.optString("participantId", "").trim();
        if (authorization.length() == 0) {
            authorization = idGenerator.createPrefixedToken("participant");
        }
        if (cursor.peers.size() >= 8 && !cursor.peers.containsKey(experienceId)) {
            return rejection(category, 3, "controllerLimit", "Controller limit reached");
        }
        if (cursor.pendingIds.size() >= 64 && !cursor.pendingIds.contains(authorization)) {
            return rejection(category, 3, "participantLimit", "Participant limit reached");
        }
        PeerSession challenge = (PeerSession) cursor.peers.get(experienceId);
        if (challenge != null && !challenge.routeId.equals(authorization)) {
            return rejection(category, 3, "controllerIdentityConflict",
                    "Controller identity belongs to another participant");
        }
        String key = compositeKey(handoff.sender, experienceId);
        if (cursor.channels.containsKey(key)) {
            return rejection(category, 3, "experienceBindingConflict",
                    "Controller is already bound to this experience");
        }
        if (!hasFactCapacity(cursor)) {
            return factQueueFullRejection(category);
        }
        handoff.ackRequired = true;
        if (handoff.messageId.equals(cursor.lastPayload) && cursor.owner.equals(handoffSessionId)) {
            handoffSessionId = "";
        }
        if (challenge == null) {
            challenge = new PeerSession(experienceId, authorization);
        }
        challenge.active = true;
        cursor.peers.put(experienceId, challenge);
        cursor.channels.put(key, new Attachment(handoff.sender, experienceId, authorization, role));
        cursor.pendingIds.add(authorization);
        incrementRevision(cursor, handoff.sender);
        enqueueFact(cursor, new Participant(category, "runtime.interaction.controller.v2", false,
                controllerEvent(cursor, challenge, (Attachment) cursor.channels.get(key), "ATTACHED").toString()));
        return accepted(category);
    }

    public final ReceiverQueue submitInput(RuntimeCommand command, JSONObject command2, long now) throws JSONException {
        RequestContext category = (RequestContext) command.data;
        SessionIndex cursor = sessionState(category);
        String experienceId = getRequiredText(command2, "controllerId");
        PeerSession tag = (PeerSession) cursor.peers.get(experienceId);
        String experience = getRequiredText(command2, "experienceId");
        Attachment attachment = tag == null ? null
                : (Attachment) cursor.channels.get(compositeKey(experience, tag.sessionId));
        if (tag == null || !tag.active || attachment == null
                || !tag.routeId.equals(getRequiredText(command2, "participantId"))) {
            return rejection(category, 3, "controllerNotAttached",
                    "Controller is not attached");
        }
        if (command2.getLong("connectionGeneration") != tag.generation) {
            return rejection(category, 3, "staleConnectionGeneration",
                    "Controller generation is stale");
        }
        String key = getRequiredText(command2, "eventId");
        long size = command2.getLong("sequence");
        if (tag.pendingIds.contains(key)) {
            return accepted(category);
        }
        if (size != tag.lastSeen + 1L) {
            return rejection(category, 3, "inputSequenceGap",
                    "Input sequence must be contiguous");
        }
        if (now >= command2.getLong("deadlineEpochMs")) {
            return rejection(category, 4, "inputExpired", "Input deadline expired");
        }
        Snapshot generation = (Snapshot) cursor.waiters.get(getRequiredText(command2, "schemaId"));
        if (generation == null || generation.size != command2.getLong("schemaRevision")) {
            return rejection(category, 3, "schemaNotFound",
                    "Input schema revision is unavailable");
        }
        String string = getRequiredText(command2, "key");
        Binding binding = (Binding) generation.entries.get(string);
        String kindName = getRequiredText(command2, "kind");
        int kind;
        try {
            kind = RuntimeEnums.parseInputKind(kindName);
        } catch (IllegalArgumentException error) {
            throw new IllegalArgumentException("invalid input kind");
        }
        if (binding == null || binding.generation != kind) {
            return rejection(category, 3, "componentMismatch",
                    "Input component does not match schema");
        }
        if (!businessSessions.readController(category.businessSessionId, tag.sessionId).hasPermission(Permission.INTERACTION_SUBMIT)
                || attachment.endpoint != binding.endpoint && attachment.endpoint != ParticipantRole.HOST) {
            return rejection(category, 3, "permissionDenied",
                    "Controller role cannot use component");
        }
        Object opt = command2.opt("payload");
        String eventId = opt == null || opt == JSONObject.NULL ? "" : String.valueOf(opt);
        ReceiverQueue outcome = null;
        if (eventId.length() > 65536) {
            outcome = rejection(category, 3, "payloadTooLarge",
                    "Input payload exceeds the size limit");
        } else if (kind == 6 && eventId.length() > binding.flags) {
            outcome = rejection(category, 3, "textTooLong",
                    "Text input exceeds the schema limit");
        } else if ((kind == 2 || kind == 4 || kind == 8)
                && !binding.tags.isEmpty() && !binding.tags.contains(eventId)) {
            outcome = rejection(category, 3, "optionNotAllowed",
                    "Input option is not allowed");
        } else if (kind == 3 || kind == 5) {
            if (!(opt instanceof JSONArray)) {
                outcome = rejection(category, 3, "optionListRequired",
                        "Input must be an option list");
            } else {
                JSONArray value = (JSONArray) opt;
                HashSet choice = new HashSet();
                if (value.length() == 0 || value.length() > 32) {
                    outcome = rejection(category, 3, "optionListInvalid",
                            "Input option list is invalid");
                } else {
                    for (int bufferSize = 0; bufferSize < value.length(); bufferSize++) {
                        String name = value.optString(bufferSize, "");
                        if (name.length() == 0 || !choice.add(name)
                                || !binding.tags.isEmpty() && !binding.tags.contains(name)) {
                            outcome = rejection(category, 3, "optionNotAllowed",
                                    "Input option is not allowed");
                            break;
                        }
                    }
                }
            }
        }
        if (outcome != null) {
            return outcome;
        }
        // Inputs are counted per second, with a separate budget for high-frequency kinds.
        int limit = RuntimeEnums.isTerminalState(kind) ? 60 : 20;
        long current = now / 1_000L;
        if (tag.lastSequence != current) {
            tag.lastSequence = current;
            tag.retries = 0;
            tag.maxRetries = 0;
        }
        int initialCapacity = RuntimeEnums.isTerminalState(kind) ? ++tag.maxRetries : ++tag.retries;
        if (initialCapacity > limit) {
            return rejection(category, 3, "rateLimited",
                    "Controller input rate limit reached");
        }
        boolean terminalState = RuntimeEnums.isTerminalState(kind);
        if (terminalState ? cursor.inbox.size() >= 256 : !hasFactCapacity(cursor)) {
            return terminalState
                    ? rejection(category, 3, "dataPlaneFull",
                    "Interaction high-frequency data plane is full")
                    : factQueueFullRejection(category);
        }
        tag.lastSeen = size;
        tag.pendingIds.add(key);
        while (tag.pendingIds.size() > 64) {
            tag.pendingIds.remove(tag.pendingIds.iterator().next());
        }
        Participant notification = new Participant(category, "runtime.interaction.input.v2", false,
                command2.toString());
        if (terminalState) {
            cursor.inbox.addLast(notification);
        } else {
            enqueueFact(cursor, notification);
        }
        return accepted(category);
    }

    public final ReceiverQueue reattachController(RuntimeCommand command, JSONObject command2) throws JSONException {
        RequestContext category = (RequestContext) command.data;
        SessionIndex cursor = sessionState(category);
        PeerSession token = (PeerSession) cursor.peers.get(getRequiredText(command2, "controllerId"));
        long generation = command2.getLong("previousConnectionGeneration");
        if (token == null || !token.routeId.equals(getRequiredText(command2, "participantId"))
                || token.generation != generation) {
            return rejection(category, 3, "reattachIdentityMismatch",
                    "Controller reattach identity does not match");
        }
        ArrayList updated = bindingsForController(cursor, token.sessionId);
        if (updated.size() < 0 || cursor.outbox.size() + updated.size() > 256) {
            return factQueueFullRejection(category);
        }
        token.generation++;
        token.active = true;
        token.lastSeen = 0L;
        token.pendingIds.clear();
        Iterator<Attachment> iterator = updated.iterator();
        while (iterator.hasNext()) {
            enqueueFact(cursor, new Participant(category, "runtime.interaction.controller.v2", false,
                    controllerEvent(cursor, token, iterator.next(), "REATTACHED").toString()));
        }
        return accepted(category);
    }

    public final ReceiverQueue detachController(RuntimeCommand command, JSONObject command2) throws JSONException {
        RequestContext category = (RequestContext) command.data;
        SessionIndex cursor = sessionState(category);
        PeerSession listener = (PeerSession) cursor.peers.get(getRequiredText(command2, "controllerId"));
        if (listener == null) {
            return accepted(category);
        }
        ArrayList reference = bindingsForController(cursor, listener.sessionId);
        if (reference.size() < 0 || cursor.outbox.size() + reference.size() > 256) {
            return factQueueFullRejection(category);
        }
        listener.active = false;
        Iterator<Attachment> iterator = reference.iterator();
        while (iterator.hasNext()) {
            enqueueFact(cursor, new Participant(category, "runtime.interaction.controller.v2", false,
                    controllerEvent(cursor, listener, iterator.next(), "DETACHED").toString()));
        }
        return accepted(category);
    }

    public final ReceiverQueue publishSchema(RuntimeCommand command, JSONObject command2) throws JSONException {
        RequestContext category = (RequestContext) command.data;
        SessionIndex cursor = sessionState(category);
        Snapshot metadata = parseSchema(command2);
        Snapshot duplicate = (Snapshot) cursor.waiters.get(metadata.label);
        if (duplicate != null && metadata.size < duplicate.size) {
            return rejection(category, 3, "staleSchemaRevision", "Schema revision is stale");
        }
        if (duplicate != null && metadata.size == duplicate.size) {
            return duplicate.mimeType.equals(metadata.mimeType)
                    ? accepted(category)
                    : rejection(category, 3, "schemaRevisionConflict",
                    "Schema revision was reused with different content");
        }
        if (duplicate == null && cursor.waiters.size() >= 32) {
            return rejection(category, 3, "schemaLimit", "Schema limit reached");
        }
        if (!hasFactCapacity(cursor)) {
            return factQueueFullRejection(category);
        }
        cursor.waiters.put(metadata.label, metadata);
        enqueueFact(cursor, new Participant(category, "runtime.interaction.schema.v2", false, command2.toString()));
        return accepted(category);
    }

    public final ReceiverQueue changeExperienceRole(RuntimeCommand command, JSONObject command2) throws JSONException {
        RequestContext category = (RequestContext) command.data;
        SessionIndex cursor = sessionState(category);
        String payload = getRequiredText(command2, "experienceId");
        PeerSession tag = (PeerSession) cursor.peers.get(getRequiredText(command2, "actorControllerId"));
        PeerSession buffer = (PeerSession) cursor.peers.get(getRequiredText(command2, "targetControllerId"));
        Attachment runtimeEndpoint = tag == null ? null : (Attachment) cursor.channels.get(compositeKey(payload, tag.sessionId));
        Attachment checksum = buffer == null ? null : (Attachment) cursor.channels.get(compositeKey(payload, buffer.sessionId));
        ParticipantRole contentType = parseRole(getRequiredText(command2, "role"));
        String messageId = tag == null ? "" : tag.sessionId;
        ControllerAccess access = businessSessions.readController(category.businessSessionId, messageId);
        // A controller may promote itself to HOST only while the experience has no active HOST.
        boolean sender = false;
        if (tag != null && tag == buffer && contentType == ParticipantRole.HOST) {
            sender = true;
            Iterator<Attachment> iterator = cursor.channels.values().iterator();
            while (iterator.hasNext()) {
                Attachment entry = iterator.next();
                PeerSession tokenValue = (PeerSession) cursor.peers.get(entry.path);
                if (tokenValue != null && tokenValue.active && entry.name.equals(payload)
                        && entry.endpoint == ParticipantRole.HOST) {
                    sender = false;
                    break;
                }
            }
        }
        if (tag == null || runtimeEndpoint == null || !tag.active
                || !access.hasPermission(Permission.EXPERIENCE_CONTROL)
                || runtimeEndpoint.endpoint != ParticipantRole.HOST && !sender) {
            return rejection(category, 3, "permissionDenied",
                    "Experience HOST and EXPERIENCE_CONTROL permission are required");
        }
        if (buffer == null || checksum == null) {
            return rejection(category, 3, "controllerNotFound",
                    "Target controller was not found");
        }
        if (!hasFactCapacity(cursor)) {
            return factQueueFullRejection(category);
        }
        checksum.endpoint = contentType;
        incrementRevision(cursor, payload);
        enqueueFact(cursor, new Participant(category, "runtime.interaction.controller.v2", false,
                controllerEvent(cursor, buffer, checksum, "ROLE_CHANGED").toString()));
        return accepted(category);
    }

    public final ReceiverQueue publishFeedback(RuntimeCommand command, JSONObject command2) throws JSONException {
        RequestContext category = (RequestContext) command.data;
        SessionIndex cursor = sessionState(category);
        PeerSession listener = (PeerSession) cursor.peers.get(getRequiredText(command2, "controllerId"));
        String participantId = getRequiredText(command2, "participantId");
        if (listener == null || !listener.routeId.equals(participantId)) {
            return rejection(category, 3, "controllerNotAttached",
                    "Feedback target is not attached");
        }
        if (!"PARTICIPANT_PRIVATE".equals(getRequiredText(command2, "visibility"))) {
            return rejection(category, 3, "feedbackVisibilityInvalid",
                    "Interaction feedback must be participant-private");
        }
        getRequiredText(command2, "feedbackId");
        Object payload = command2.opt("payload");
        String command3 = payload == null || payload == JSONObject.NULL ? "" : String.valueOf(payload);
        if (command3.length() > 65536) {
            return rejection(category, 3, "payloadTooLarge",
                    "Feedback payload exceeds the size limit");
        }
        if (!hasFactCapacity(cursor)) {
            return factQueueFullRejection(category);
        }
        enqueueFact(cursor, new Participant(category, "runtime.interaction.feedback.v2", false, command2.toString()));
        return accepted(category);
    }

    public final ReceiverQueue checkPreconditions(RequestContext category) {
        if (!"runtime.interaction.v2".equals(category.capabilityId)) {
            return rejection(category, 3, "capabilityMismatch",
                    "Interaction capability does not match");
        }
        BusinessSession field = businessSessions.readSnapshot(category.businessSessionId);
        if (!field.isActive()) {
            return rejection(category, 3, "businessSessionNotActive",
                    "BusinessSession is not active");
        }
        if (field.generation != category.receiverGeneration) {
            return rejection(category, 3, "staleReceiverGeneration",
                    "Receiver generation is stale");
        }
        if (!sessionStates.containsKey(category.businessSessionId) && sessionStates.size() >= 8) {
            return rejection(category, 3, "sessionLimit", "Interaction session limit reached");
        }
        return null;
    }

    public final SessionIndex sessionState(RequestContext receiverInput) {
        SessionIndex buffer = (SessionIndex) sessionStates.get(receiverInput.businessSessionId);
        if (buffer == null) {
            buffer = new SessionIndex(receiverInput.receiverGeneration, receiverInput.businessSessionId);
            sessionStates.put(buffer.owner, buffer);
        } else if (buffer.epoch != receiverInput.receiverGeneration) {
            throw new IllegalArgumentException("Interaction state generation does not match");
        }
        return buffer;
    }

    public static void requireKnownFields(JSONObject rootValue, String... requiredValues) {
        HashSet requiredFields = new HashSet(Arrays.asList(requiredValues));
        Iterator<String> fieldNames = rootValue.keys();
        while (fieldNames.hasNext()) {
            String enumType = fieldNames.next();
            if (!requiredFields.contains(enumType)) {
                throw new IllegalArgumentException("unsupported declarative field: " + enumType);
            }
        }
    }

    public static String requireControllerId(JSONArray controllerIds, int index) throws JSONException {
        String controllerId = controllerIds.getString(index).trim();
        if (controllerId.length() == 0 || controllerId.length() > 128) {
            throw new IllegalArgumentException("controllerId is invalid");
        }
        for (int i = 0; i < controllerId.length(); i++) {
            if (Character.isWhitespace(controllerId.charAt(i))) {
                throw new IllegalArgumentException("controllerId is invalid");
            }
        }
        return controllerId;
    }

    /** A business session id as the core keys it: trimmed, 1 to 128 characters without spaces. */
    public static String normalizeSessionId(String sessionId) {
        String id = sessionId == null ? "" : sessionId.trim();
        if (!ID_PATTERN.matcher(id).matches()) {
            throw new IllegalArgumentException("business session id is invalid");
        }
        return id;
    }

    public static Snapshot parseSchema(JSONObject command) throws JSONException {
        requireKnownFields(command, "schemaId", "revision", "profile", "orientation", "defaultLocale", "components");
        if (command.toString().length() > 65536) {
            throw new IllegalArgumentException("schema payload exceeds the size limit");
        }
        String checksum = command.optString("profile", "STANDARD");
        if (!"STANDARD".equals(checksum) && !"GAMEPAD".equals(checksum)) {
            throw new IllegalArgumentException("declarative enum is invalid");
        }
        checksum = command.optString("orientation", "AUTO");
        if (!"AUTO".equals(checksum) && !"PORTRAIT".equals(checksum) && !"LANDSCAPE".equals(checksum)) {
            throw new IllegalArgumentException("declarative enum is invalid");
        }
        validateLocale(command.optString("defaultLocale", "und"));
        String mimeType = getRequiredText(command, "schemaId");
        long size = command.getLong("revision");
        if (size <= 0L) {
            throw new IllegalArgumentException("schema revision must be positive");
        }
        JSONArray flags = command.getJSONArray("components");
        if (flags.length() <= 0 || flags.length() > 64) {
            throw new IllegalArgumentException("schema component count is invalid");
        }
        LinkedHashMap remaining = new LinkedHashMap();
        for (int index = 0; index < flags.length(); index++) {
            JSONObject candidate = flags.getJSONObject(index);
            requireKnownFields(candidate, "key", "kind", "label", "requiredRole", "options",
                    "maxTextLength", "accessibilityLabel", "accessibilityHint", "localizedLabels");
            String bufferSize = getRequiredText(candidate, "key");
            if (!COMPONENT_KEY_PATTERN.matcher(bufferSize).matches() || remaining.containsKey(bufferSize)) {
                throw new IllegalArgumentException("schema component key is invalid or duplicated");
            }
            String kindName = getRequiredText(candidate, "kind");
            int trustLevel;
            try {
                trustLevel = RuntimeEnums.parseInputKind(kindName);
            } catch (IllegalArgumentException error) {
                throw new IllegalArgumentException("invalid input kind");
            }
            if (getRequiredText(candidate, "label").length() > 128) {
                throw new IllegalArgumentException("component label is too long");
            }
            checkOptionalText(candidate, "accessibilityLabel", 128);
            checkOptionalText(candidate, "accessibilityHint", 256);
            JSONObject lexer = candidate.optJSONObject("localizedLabels");
            if (lexer != null) {
                if (lexer.length() > 16) {
                    throw new IllegalArgumentException("too many localized labels");
                }
                Iterator<String> keys = lexer.keys();
                while (keys.hasNext()) {
                    String claims = keys.next();
                    validateLocale(claims);
                    String name = lexer.getString(claims).trim();
                    if (name.length() == 0 || name.length() > 128) {
                        throw new IllegalArgumentException("localized label is invalid");
                    }
                }
            }
            ParticipantRole errorReporter = candidate.has("requiredRole")
                    ? parseRole(getRequiredText(candidate, "requiredRole"))
                    : ParticipantRole.PLAYER;
            HashSet stateMachine = new HashSet();
            JSONArray tag = candidate.optJSONArray("options");
            if (tag != null) {
                if (tag.length() > 32) {
                    throw new IllegalArgumentException("too many options");
                }
                for (int i = 0; i < tag.length(); i++) {
                    String element = tag.getString(i).trim();
                    if (element.length() == 0 || element.length() > 128 || !stateMachine.add(element)) {
                        throw new IllegalArgumentException("schema option is invalid or duplicated");
                    }
                }
            }
            int codeValue = candidate.optInt("maxTextLength", 4_096);
            if (codeValue < 0 || codeValue > 4_096) {
                throw new IllegalArgumentException("maxTextLength is invalid");
            }
            remaining.put(bufferSize, new Binding(trustLevel, errorReporter, stateMachine, codeValue));
        }
        // The schema content hash detects a revision reused with different content.
        byte[] payload = sha256(command.toString());
        StringBuilder message = new StringBuilder(payload.length * 2);
        for (byte currentByte : payload) {
            message.append(String.format("%02x", currentByte & 255));
        }
        return new Snapshot(mimeType, size, message.toString(), remaining);
    }

    public static void validateLocale(String value) {
        if (value.length() == 0 || value.length() > 35 || !LOCALE_PATTERN.matcher(value).matches()) {
            throw new IllegalArgumentException("locale is invalid");
        }
    }

    public static void checkOptionalText(JSONObject source, String fieldName, int maxLength) throws JSONException {
        if (!source.has(fieldName)) {
            return;
        }
        String identifier = source.getString(fieldName).trim();
        if (identifier.length() == 0 || identifier.length() > maxLength) {
            throw new IllegalArgumentException(fieldName + " is invalid");
        }
    }

    public static byte[] sha256(String payload) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(payload.getBytes(UTF8_CHARSET));
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("SHA-256 unavailable", error);
        }
    }

    public static JSONObject handoffJson(SessionHandoff hintValue, boolean messageId) throws JSONException {
        JSONObject d = new JSONObject();
        d.put("profile", hintValue.profile);
        d.put("handoffId", hintValue.handoffId);
        d.put("businessSessionId", hintValue.businessSessionId);
        d.put("experienceId", hintValue.experienceId);
        d.put("expiresAtEpochMs", hintValue.expiresAtEpochMs);
        d.put("publisherId", hintValue.publisherId);
        d.put("runtimeEndpoint", hintValue.runtimeEndpoint);
        d.put("revoked", messageId);
        JSONArray service = new JSONArray();
        Iterator<ParticipantRole> iterator = hintValue.allowedRoles.iterator();
        while (iterator.hasNext()) {
            service.put(iterator.next().name());
        }
        d.put("allowedRoles", service);
        return d;
    }

    public static ParticipantRole parseRole(String identifier) {
        try {
            return ParticipantRole.valueOf(identifier);
        } catch (IllegalArgumentException error) {
            throw new IllegalArgumentException("invalid role");
        }
    }

    public static String getRequiredText(JSONObject source, String fieldName) throws JSONException {
        String identifier = source.getString(fieldName).trim();
        if (identifier.length() == 0 || identifier.length() > 2_048) {
            throw new IllegalArgumentException(fieldName + " is invalid");
        }
        return identifier;
    }

    /** Joins an experience id and a controller id into one binding key. */
    public static String compositeKey(String first, String second) {
        return first + "\u0000" + second;
    }

    public static String newHexToken(SecureRandom generator) {
        byte[] randomBuffer = new byte[16];
        generator.nextBytes(randomBuffer);
        StringBuilder tagBuffer = new StringBuilder(randomBuffer.length * 2);
        for (byte randomByte : randomBuffer) {
            int hexBuffer = randomByte & 255;
            if (hexBuffer < 16) {
                tagBuffer.append('0');
            }
            tagBuffer.append(Integer.toHexString(hexBuffer));
        }
        return tagBuffer.toString();
    }

    public static void validateLegacyMigration(SessionIndex indexState, String participantId, ArrayList source) {
        HashSet additions = new HashSet();
        HashSet count = new HashSet();
        HashSet misses = new HashSet();
        Iterator<Peer> iterator = source.iterator();
        while (iterator.hasNext()) {
            Peer remainingValue = iterator.next();
            PeerSession missCount = (PeerSession) indexState.peers.get(remainingValue.label);
            if (missCount != null && !missCount.routeId.equals(remainingValue.host)) {
                throw new IllegalArgumentException("Legacy controller identity conflicts");
            }
            String components = compositeKey(participantId, remainingValue.label);
            Attachment text = (Attachment) indexState.channels.get(components);
            if (text != null && (!text.type.equals(remainingValue.host)
                    || text.endpoint != remainingValue.endpoint)) {
                throw new IllegalArgumentException("Legacy ExperienceBinding conflicts");
            }
            if (!misses.add(components)) {
                throw new IllegalArgumentException("Legacy ExperienceBinding is duplicated");
            }
            if (text == null) {
                if (missCount == null) {
                    additions.add(remainingValue.label);
                }
                if (!indexState.pendingIds.contains(remainingValue.host)) {
                    count.add(remainingValue.host);
                }
            }
        }
        if (indexState.peers.size() + additions.size() > 8
                || indexState.pendingIds.size() + count.size() > 64) {
            throw new IllegalArgumentException("Legacy binding migration exceeds capacity");
        }
    }

    public static ReceiverQueue accepted(RequestContext receiverInput) {
        return new ReceiverQueue(receiverInput, 2, true, ErrorCode.EMPTY);
    }

    public static ReceiverQueue rejection(RequestContext contentType, int receiverInput, String checksum, String tag) {
        return new ReceiverQueue(contentType, receiverInput, true, new ErrorCode("runtime.interaction.v2",
                checksum, tag, false));
    }

    public static void incrementRevision(SessionIndex indexState, String participantId) {
        Long localizedLabels = (Long) indexState.subscribers.get(participantId);
        indexState.subscribers.put(participantId, (localizedLabels == null ? 0L : localizedLabels) + 1L);
    }

    public static ArrayList bindingsForController(SessionIndex boundary, String experienceId) {
        ArrayList updated = new ArrayList();
        Iterator<Attachment> iterator = boundary.channels.values().iterator();
        while (iterator.hasNext()) {
            Attachment text = iterator.next();
            if (text.path.equals(experienceId)) {
                updated.add(text);
            }
        }
        return updated;
    }

    public static boolean hasFactCapacity(SessionIndex cursor) {
        return cursor.outbox.size() < 256;
    }

    public static ReceiverQueue factQueueFullRejection(RequestContext contentType) {
        return rejection(contentType, 3, "factQueueFull",
                "Interaction fact queue is full");
    }

    public static JSONObject controllerEvent(SessionIndex content, PeerSession headers, Attachment state,
                                                     String values) throws JSONException {
        JSONObject hintValue = new JSONObject();
        hintValue.put("controllerId", headers.sessionId);
        hintValue.put("participantId", headers.routeId);
        hintValue.put("experienceId", state.name);
        hintValue.put("role", state.endpoint.name());
        hintValue.put("bindingRevision", content.subscribers.get(state.name));
        hintValue.put("connectionGeneration", headers.generation);
        hintValue.put("state", values);
        return hintValue;
    }

    public static void enqueueFact(SessionIndex cursor, Participant fact) {
        if (cursor.outbox.size() >= 256) {
            throw new IllegalStateException("Interaction fact queue is full");
        }
        cursor.outbox.addLast(fact);
    }

    public static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }
}
