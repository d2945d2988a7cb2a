package cast.extension;

import app.access.CastSessionOwner;
import app.capability.CanvasState;
import capability.MediaSession;
import app.capability.MediaSource2;
import app.capability.MediaSourceBuilder;
import app.capability.MediaType;
import app.capability.PlaybackSession;
import app.capability.ServiceModule;
import app.cast.CastLog;
import cast.EventSink;
import app.cast.OperationKey;
import app.cast.OperationResult;
import app.cast.ProjectionSession;
import cast.ProjectionSource;
import app.cast.SenderHandle;
import cast.SessionPhase;
import app.cast.SessionStore;
import app.cast.StatusProvider;
import app.runtime.control.ProjectionRequest;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import player.legacy.LegacyPlayerUtils;
import app.playback.TimedSink;
import app.player.ui.PlaybackControlHolder;
import app.update.BitMatrix;
import app.update.MediaItemCard;

public final class CastExtensionService implements UpnpService, SessionGateway {

    private static final String UPNP_SERVICE_TYPE =
            "urn:schemas-pelvilia-com:service:CastExtension:2";
    private static final String TAG = "dlna-cast-extension";
    public volatile ServiceModule admissionControl = ServiceModule.DEFAULT_MODULE;

    public final PlaybackSession renderer;
    public final ProjectionSource canvasState;
    public final StatusProvider capabilityProvider;
    public final ProjectionSession admissionService;
    public final ControlService commandQueue;
    public final CanvasRegistry canvasRegistry;
    public volatile EventSink eventSink;
    public volatile SessionStore activeProjection;
    public final CastLog logger = new CastLog(false);
    public volatile MediaSource2 canvas;
    public final Object lock = new Object();
    public volatile HistoryBuffer history = new HistoryBuffer(15);
    public volatile SessionPhase phase = SessionPhase.INITIAL;
    public final StateHolder stateHolder = new StateHolder(1);

    public final SessionDiagnostics eventListenerRef = new SessionDiagnostics(5);

    public String activeImageGroupToken = "";

    public static final AtomicLong generationCounter = new AtomicLong();

    public final String successfulSubmitSoapAction(String requestId, String requestXml) {
        SessionStore store = 
                activeProjection;
        int contractMajor;
        {
            String contractMajorText =
                    DlnaUtils.extractXmlElement(requestXml, "ContractMajor");
            // A missing or non-numeric ContractMajor becomes 0 and is rejected below. " 2 " is
            // accepted after trimming, but "2.0" is not.
            try { contractMajor = Integer.parseInt((contractMajorText == null ? "" : contractMajorText).trim()); } catch (NumberFormatException e) { contractMajor = 0; }
        }
        if (contractMajor != 2) {
            throw new IllegalArgumentException("ContractMajor must be 2.");
        }
        OperationKey key = DlnaUtils.parseSessionKey(requestXml);
        String mediaKind = DlnaUtils.parseMediaKind(
                DlnaUtils.extractXmlElement(requestXml, "MediaKind"));
        String uri = DlnaUtils.requireMaxLength(4096,
                DlnaUtils.extractXmlElement(requestXml, "URI"), "URI");
        String metadata = DlnaUtils.requireMaxLength(65_536,
                DlnaUtils.extractXmlElement(requestXml, "Metadata"), "Metadata");
        String manifest = DlnaUtils.extractXmlElement(requestXml, "Manifest");
        manifest = manifest == null ? "" : manifest;
        // The limit counts UTF-8 bytes, not characters. For example, 400,000 three-byte characters
        // (1,200,000 bytes) fail even though the string length is under 1,048,576.
        if (manifest.getBytes(Charset.forName("UTF-8")).length > 1_048_576) {
            throw new IllegalArgumentException("Manifest exceeds the size limit.");
        }
        String manifestUrl = DlnaUtils.requireMaxLength(4096,
                DlnaUtils.extractXmlElement(requestXml, "ManifestURL"), "ManifestURL");
        int windowCount;
        {
            String windowCountText =
                    DlnaUtils.extractXmlElement(requestXml, "WindowCount");
            try { windowCount = Integer.parseInt((windowCountText == null ? "" : windowCountText).trim()); } catch (NumberFormatException e) { windowCount = 0; }
        }
        String autoplayText = DlnaUtils.extractXmlElement(requestXml, "Autoplay");
        // Only an explicit "0" or "false" (any case, surrounding spaces ignored) turns autoplay
        // off. A missing, blank or unrecognised value such as "yes" or "2" leaves it on.
        boolean autoplay = autoplayText == null || autoplayText.trim().length() == 0
                || "1".equals(autoplayText.trim()) || "true".equalsIgnoreCase(autoplayText.trim())
                || !("0".equals(autoplayText.trim()) || "false".equalsIgnoreCase(autoplayText.trim()));

        // Canonical form of the request; its hash tells repeated submissions from conflicting ones.
        String canonical =
                "2\n" + DlnaUtils.lengthPrefixed(mediaKind) + '\n'
                        + DlnaUtils.lengthPrefixed(uri) + '\n'
                        + DlnaUtils.lengthPrefixed(metadata) + '\n'
                        + DlnaUtils.lengthPrefixed(manifest) + '\n'
                        + DlnaUtils.lengthPrefixed(manifestUrl) + '\n'
                        + windowCount + '\n' + (autoplay ? '1' : '0');
        String digest;
        {
            try {
                byte[] from =
                        MessageDigest.getInstance("SHA-256")
                                .digest(canonical.getBytes(Charset.forName("UTF-8")));
                // SHA-256 yields 32 bytes, so the digest is 64 hex characters. The mask turns a
                // byte of -1 into 255, printed as "ff".
                StringBuilder hex = new StringBuilder(from.length * 2);
                for (byte b : from) {
                    hex.append(String.format("%02x", b & 0xff));
                }
                digest = hex.toString();
            } catch (Exception e) {
                // Wrapped as IllegalStateException so it is not mistaken for the
                // IllegalArgumentException used for bad input.
                throw new IllegalStateException("SHA-256 is unavailable.", e);
            }
        }
            // Only image groups take a sequence from the store, and a negative value stops the
            // request before the manifest is parsed or fetched. Every other kind uses 0.
            long scheduledAt = "imageGroup".equals(mediaKind)
                    ? store.nextSequence(key, digest) : 0L;
            if (scheduledAt < 0L) {
                return DlnaUtils.immediateTransitionError();
            }

            MediaSource2 source;
            com.pelvilia.receiver.airplay.ImageGroup group = null;
            if ("imageGroup".equals(mediaKind)) {
                try {
                    // An inline manifest wins. The URL is fetched only when the inline manifest is
                    // empty and a URL is present.
                    group = com.pelvilia.receiver.airplay.ImageGroup.parseManifest(windowCount,
                            manifest.length() == 0 && manifestUrl.length() > 0
                                    ? fetchWithDeadline(manifestUrl) : manifest);
                    int playerThreads = LegacyPlayerUtils
                            .computeThreadCount(group.windowCount, LegacyPlayerUtils
                                    .availableHeapBytes());
                    // The window count may be replaced by what computeThreadCount allows for the
                    // available heap. The group is only rebuilt when the two differ.
                    if (playerThreads != group.windowCount) {
                        group = group.withWindowCount(playerThreads);
                    }
                    source = currentSource(group);
                } catch (Exception e) {
                    ConnectionException connectionError = ConnectionException.fromException(
                            "parse", e);
                    logger.warn(TAG, "manifest-failed",
                            "operationId=" + key.operationId
                            + " stage=" + connectionError.stage
                            + " reason=" + connectionError.reason
                            + " httpStatus=" + connectionError.httpStatus);
                    MediaSourceBuilder builder = new MediaSourceBuilder();
                    builder.uri = manifestUrl.length() > 0
                            ? manifestUrl : "cast-extension://image-group/" + key.operationId;
                    builder.type = MediaType.IMAGE;
                    source = builder.build();
                    // The tag depends only on whether a manifest URL was given, not on which step
                    // actually failed.
                    String tag = manifestUrl.length() > 0 ? "assetPullFailed" : "decodeFailed";
                    PlaybackControlHolder handled =
                            activeProjection.createRecordTimed(key, digest, mediaKind, source, scheduledAt);
                    // Only a fresh record gets code 8, the tag and the step event. A repeat
                    // returns what the store already holds, so the failure is not recorded twice.
                    if (handled.isFresh()) {
                        SenderHandle owner = activeProjection.findSession(key,
                                ((OperationResult) handled.value).timestamp);
                        activeProjection.isAllowed(key, ((OperationResult) handled.value).timestamp, 8, tag);
                        PlaybackControlHolder failed = new PlaybackControlHolder(1,
                                activeProjection.findByKey(key, ((OperationResult) handled.value).timestamp));
                        eventSink.recordStep(owner, requestId, tag, source);
                        handled = failed;
                    }
                    if (handled.status == 4) {
                        return DlnaUtils.immediateTransitionError();
                    }
                    return buildAcceptedResponse(requestId, handled,
                            handled.status == 3 ? "payloadConflict" : "");
                }
            } else {
                // Only non-group kinds require a URI, because image groups are described by their
                // manifest.
                if (uri.length() == 0) {
                    throw new IllegalArgumentException("URI is required.");
                }
                source = CastSessionOwner.fromDidl(metadata).resolveMedia(uri);
                // An unknown or absent media kind falls through to VIDEO.
                MediaType expected = "webPage".equals(mediaKind)
                        ? MediaType.WEB_PAGE
                        : ("image".equals(mediaKind) || "imageGroup".equals(mediaKind))
                                ? MediaType.IMAGE
                                : "hls".equals(mediaKind)
                                ? MediaType.HLS
                                : "rtsp".equals(mediaKind)
                                ? MediaType.RTSP
                                : "audio".equals(mediaKind) ? MediaType.AUDIO : MediaType.VIDEO;
                // When the resolved type disagrees with the declared kind, only the type changes.
                // Every other metadata field is copied across, so a new field on MediaSource2 must
                // be added here or it is lost.
                if (source.type != expected) {
                    MediaSourceBuilder builder = new MediaSourceBuilder();
                    builder.uri = source.uri;
                    builder.type = expected;
                    builder.format = source.format;
                    builder.title = source.title;
                    builder.artist = source.artist;
                    builder.album = source.album;
                    builder.duration = source.duration;
                    builder.trackNumber = source.trackNumber;
                    builder.artworkUri = source.artworkUri;
                    builder.genre = source.genre;
                    builder.year = source.year;
                    builder.composer = source.composer;
                    builder.albumArtUri = source.albumArtUri;
                    builder.lyricsUri = source.lyricsUri;
                    source = builder.build();
                }
            }

            if ("webPage".equals(mediaKind)) {
                String webRejectTag = admissionControl.admissionReason(uri);
                if (!webRejectTag.isEmpty()) {
                    PlaybackControlHolder deny =
                            store.createRecordWithTag(key, digest, mediaKind, webRejectTag);
                    if (deny.status == 4) {
                        return DlnaUtils.immediateTransitionError();
                    }
                    // The rejection callback fires only for a fresh record, so a repeated
                    // submission is not counted as a second rejection.
                    if (deny.isFresh()) {
                        admissionControl.onRejected(webRejectTag);
                    }
                    return buildAcceptedResponse(requestId, deny,
                            deny.status == 3 ? "payloadConflict" : "");
                }
            }

            // Kinds other than image groups go through parseReply and fetchReply. fetchReply runs
            // only for a fresh record.
            if (group == null) {
                MediaItemCard item = new MediaItemCard("CAST_EXTENSION",
                        requestId, key, digest, mediaKind, source, autoplay);
                PlaybackControlHolder handled = parseReply(item);
                if (handled.status == 3) {
                    return buildAcceptedResponse(requestId, handled, "payloadConflict");
                }
                if (handled.status == 4) {
                    return DlnaUtils.immediateTransitionError();
                }
                OperationResult record = (OperationResult) handled.value;
                if (handled.isFresh()) {
                    fetchReply(item, record.timestamp);
                }
                OperationResult result = findByKey((OperationKey) item.identity, record.timestamp);
                if (result == null) {
                    result = OperationResult.NOT_FOUND;
                }
                // Accepted is 0 only for a payload conflict (status 3). Idempotent is 1 only for a
                // repeat of the same payload (status 2).
                return SoapUtils.buildResponse(requestId, UPNP_SERVICE_TYPE,
                        "<Accepted>" + (handled.status != 3 ? '1' : '0') + "</Accepted>"
                        + "<Idempotent>" + (handled.status == 2 ? '1' : '0') + "</Idempotent>"
                        + DlnaUtils.buildResponseXml(result, result.reasonCode));
            }

            PlaybackControlHolder handled =
                    store.createRecordTimed(key, digest, mediaKind, source, scheduledAt);
            if (handled.status == 3) {
                return buildAcceptedResponse(requestId, handled, "payloadConflict");
            }
            if (handled.status == 4) {
                return DlnaUtils.immediateTransitionError();
            }
            // A repeated submission returns the stored outcome and never replays the checks or
            // playback below.
            if (!handled.isFresh()) {
                return buildAcceptedResponse(requestId, handled, "");
            }
            long timestamp = ((OperationResult) handled.value).timestamp;
            SenderHandle sender = store.findSession(key, timestamp);
            // The group is bound to the sender stored with this record, which advancePlayback
            // later checks for liveness.
            group = group.withSender(sender);

            // Code 2 is set before the readiness checks, and code 3 only after all three pass.
            // Each failed check stores code 8 with its reason, but the response still reports
            // Accepted=1.
            store.isAllowed(key, timestamp, 2, "");
            if ("LEGAL_CONSENT_REQUIRED".equals(
                    capabilityProvider.getSenderStatus().code)) {
                store.isAllowed(key, timestamp, 8, "legalConsentRequired");
                OperationResult blocked = store.findByKey(key, timestamp);
                if (blocked == null) {
                    blocked = OperationResult.NOT_FOUND;
                }
                return SoapUtils.buildResponse(requestId, UPNP_SERVICE_TYPE,
                        "<Accepted>1</Accepted><Idempotent>0</Idempotent>"
                        + DlnaUtils.buildResponseXml(blocked, blocked.reasonCode));
            }

            if (!ensureUiReady(requestId, mediaKind, key, null)) {
                store.isAllowed(key, timestamp, 8, "receiverNotReady");
                OperationResult blocked = store.findByKey(key, timestamp);
                if (blocked == null) {
                    blocked = OperationResult.NOT_FOUND;
                }
                return SoapUtils.buildResponse(requestId, UPNP_SERVICE_TYPE,
                        "<Accepted>1</Accepted><Idempotent>0</Idempotent>"
                        + DlnaUtils.buildResponseXml(blocked, blocked.reasonCode));
            }
            // A false result from isProjectionBusy is what blocks the request here.
            if (!isProjectionBusy(key, mediaKind, sender)) {
                store.isAllowed(key, timestamp, 8, "projectionBindingNotReady");
                OperationResult blocked = store.findByKey(key, timestamp);
                if (blocked == null) {
                    blocked = OperationResult.NOT_FOUND;
                }
                return SoapUtils.buildResponse(requestId, UPNP_SERVICE_TYPE,
                        "<Accepted>1</Accepted><Idempotent>0</Idempotent>"
                        + DlnaUtils.buildResponseXml(blocked, blocked.reasonCode));
            }
            store.isAllowed(key, timestamp, 3, "");

            // The entry is recorded before the liveness check, so a sender that died meanwhile
            // still gets an entry but no playback.
            eventSink.recordEntry(sender, "CAST_EXTENSION", requestId, source);
            if (!sender.isAlive()) {
                OperationResult dead = store.findByKey(key, timestamp);
                if (dead == null) {
                    dead = OperationResult.NOT_FOUND;
                }
                return SoapUtils.buildResponse(requestId, UPNP_SERVICE_TYPE,
                        "<Accepted>1</Accepted><Idempotent>0</Idempotent>"
                        + DlnaUtils.buildResponseXml(dead, dead.reasonCode));
            }

            OperationResult result = store.findByKey(key, timestamp);
            // Playback starts only for a record that is still current and not in a terminal state.
            // Otherwise the stored result is returned as is.
            if (result.current && !com.pelvilia.receiver.player.exolegacy.ReceiverConstants.isTerminalState(result.state)) {
                try {
                    com.pelvilia.receiver.airplay.ImageGroup nextGroup;
                    CanvasState snapshot;
                    MediaSource2 media;
                    // The commit decision, group selection and snapshot are taken together under
                    // the lock. advancePlayback is called after releasing it, so commitSession and
                    // the send run unlocked.
                    synchronized (lock) {
                        boolean commit;
                        commit = beginMediaOperation(group, source);
                        // When beginMediaOperation declines, nextGroup stays null and
                        // advancePlayback returns without committing.
                        nextGroup = commit ? mirrorSelection(group) : null;
                        FrameSource connection = canvasRegistry.activeFrameSource();
                        snapshot = commit && connection != null
                                ? connection.toSnapshot() : null;
                        media = canvas;
                    }
                    advancePlayback(nextGroup, snapshot, media, true, false);
                } catch (RuntimeException e) {
                    // The failure is recorded before rethrowing, so the record never stays at code
                    // 3 after a playback exception.
                    store.isAllowed(key, timestamp, 8, "playbackFailed");
                    throw e;
                }
                result = store.findByKey(key, timestamp);
                // Only a current record in state 9 or 10 is completed on the sender. The record is
                // then re-read so the response shows the state after completion.
                if (result.current
                        && (result.state == 9
                                || result.state == 10)) {
                    canvasState.complete(sender, true);
                    result = store.findByKey(key, timestamp);
                }
                if (result == null) {
                    result = OperationResult.NOT_FOUND;
                }
                return SoapUtils.buildResponse(requestId, UPNP_SERVICE_TYPE,
                        "<Accepted>1</Accepted><Idempotent>0</Idempotent>"
                        + DlnaUtils.buildResponseXml(result, result.reasonCode));
            }
            return SoapUtils.buildResponse(requestId, UPNP_SERVICE_TYPE,
                    "<Accepted>1</Accepted><Idempotent>0</Idempotent>"
                    + DlnaUtils.buildResponseXml(result, result.reasonCode));
    }

    // Keeps committing while the group's sender is alive and the registered canvas
    // moved on to another state in the meantime.
    public final void advancePlayback(
            com.pelvilia.receiver.airplay.ImageGroup group,
            CanvasState snapshot, MediaSource2 media,
            boolean forward, boolean follow) {
        com.pelvilia.receiver.airplay.ImageGroup current = group;
        while (current != null && snapshot != null
                && ((SenderHandle) group.sender).isAlive()) {
            commitSession(current, snapshot, media, forward, follow);
            markRevisionApplied(media);
            scheduleSend(takePendingUpdate(), true);
            synchronized (lock) {
                com.pelvilia.receiver.airplay.ImageGroup active = canvasRegistry.activeImageGroup();
                FrameSource connection = canvasRegistry.activeFrameSource();
                // The loop stops as soon as the registry has no active group or frame source, or
                // another sender owns the active group.
                if (active == null || connection == null
                        || (SenderHandle) active.sender != (SenderHandle) group.sender) {
                    return;
                }
                CanvasState nextSnapshot = connection.toSnapshot();
                // A pass repeats only if something changed: the group state, the snapshot
                // revision, or its JSON. Comparing both revision and JSON catches a content change
                // that kept the same revision.
                if (sameState(active, current)
                        && nextSnapshot.revision == snapshot.revision
                        && nextSnapshot.toJson().equals(snapshot.toJson())) {
                    return;
                }
                // forward is true for the next pass only when the active group's state differs
                // from the one just committed. follow is passed through unchanged.
                forward = !sameState(active, current);
                current = mirrorSelection(active);
                media = canvas;
                snapshot = nextSnapshot;
            }
        }
    }

    public final String handleWindowRequest(String requestId, String requestXml) {
        // WindowId may be absent, in which case null is passed on.
        String windowId = DlnaUtils.extractXmlElement(requestXml, "WindowId");
        return applyImageCanvas(requestId, requestXml,
                true, new ProjectionRequest(
                        3, windowId, false));
    }

    public final String getImageCanvasState(String requestId) {
        synchronized (lock) {
            FrameSource connection = canvasRegistry.activeFrameSource();
            if (connection != null) {
                // The snapshot JSON is XML-escaped because it is embedded as element text.
                return SoapUtils.buildResponse(requestId, UPNP_SERVICE_TYPE,
                        "<HasImageCanvas>1</HasImageCanvas><CanvasState>"
                        + SoapUtils.escapeXml(connection.toSnapshot().toJson())
                        + "</CanvasState>");
            }
            return SoapUtils.buildResponse(requestId, UPNP_SERVICE_TYPE, "<HasImageCanvas>0</HasImageCanvas>");
        }
    }

    public final com.pelvilia.receiver.airplay.ImageGroup requireImageGroup() {
        com.pelvilia.receiver.airplay.ImageGroup group = canvasRegistry.activeImageGroup();
        // Throws IllegalArgumentException rather than returning null when no group is registered.
        if (group == null) {
            throw new IllegalArgumentException("image group is not set.");
        }
        return group;
    }

    public final String getImageGroupState(String requestId) {
        synchronized (lock) {
            com.pelvilia.receiver.airplay.ImageGroup group = canvasRegistry.activeImageGroup();
            return group == null
                    ? SoapUtils.buildResponse(requestId, UPNP_SERVICE_TYPE, "<HasImageGroup>0</HasImageGroup>")
                    : buildImageGroupResponse(requestId, group);
        }
    }

    public final String handleOperationStatus(String requestId, String requestXml) {
        TimedSink operation = DlnaUtils.parseContractRequest(requestXml);
        OperationResult result = findByKey((OperationKey) operation.target, operation.timeOffset);
        // A missing record is answered as NOT_FOUND rather than failing.
        if (result == null) {
            result = OperationResult.NOT_FOUND;
        }
        return SoapUtils.buildResponse(requestId, UPNP_SERVICE_TYPE,
                DlnaUtils.buildResponseXml(result, result.reasonCode));
    }

    public final void rollbackImageCanvas(PendingResult slot) {
        CanvasState snapshot = null;
        synchronized (lock) {
            // The rollback applies only while no owner is pending, the generation still equals
            // this slot's timestamp, and the same frame source is still registered. Otherwise a
            // newer canvas could be overwritten.
            if ((PendingResult) ((AtomicReference) eventListenerRef.owner).get() == null
                    && ((AtomicLong) eventListenerRef.state).get() == slot.timestamp
                    && canvasRegistry.activeFrameSource() == slot.primary) {
                snapshot = slot.primary.toSnapshot();
            }
        }
        PlaybackSession transport = renderer;
        if (snapshot == null || transport == null) {
            return;
        }
        try {
            BitMatrix holder =
                    transport.mediaSessionHolder;
            MediaSession session = ((ProjectionSource) holder.projection).currentSession();
            // The session restarts with the saved snapshot only if it is still active and current.
            if (session.active && ((ProjectionSource) holder.projection).isCurrent(session)) {
                holder.stop(session);
                holder.start(session, snapshot, session.owner, null);
            }
        } catch (RuntimeException e) {
            // Rollback failures are logged with the generation and swallowed, so the caller never
            // sees them.
            logger.warn(TAG, "image-canvas-rollback-failed",
                    "generation=" + slot.timestamp
                    + " error=" + e.getClass().getSimpleName());
        }
    }

}
