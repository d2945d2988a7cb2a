package cast.extension;

import app.cast.timer.MappingResult;
import app.cast.timer.SessionConfig;
import app.cast.timer.SessionHost;
import app.task.SampleDataQueue;
import fenribex.SyncEngine;
import fenribex.SessionStatus;
import java.net.URI;

/**
 * Serves the extension's SOAP actions for one mode and tracks at most one session, held by the
 * pending host together with sessionId and generationId.
 */
public final class ExtensionCommandHandler {
    public final int mode;
    public final Object lock = new Object();
    /**
     * Compared again after host calls made outside the lock, so a swap of the active host in
     * between is noticed.
     */
    public volatile Object active;
    /**
     * Holds the mode's sentinel host when no session is recorded; every reset also sets sessionId
     * to "" and generationId to 0.
     */
    public Object pending;
    public String sessionId = "";
    public long generationId;
    /** The close callback (CastExtensionService.setCloseCallback) and a close still to deliver. */
    public close.CloseCallback callback = close.CloseCallback.NONE;
    public Object pendingCallback = close.CloseCallback.NONE;
    public String pendingReason = "";
    public long pendingCode;

    // Mode 1 starts with the pointer overlay sentinel host, every other mode with the image interaction one.
    public ExtensionCommandHandler(int mode) {
        this.mode = mode;
        switch (mode) {
            case 1:
                pending = active = SessionHost.DEFAULTS;
                return;
            default:
                pending = active = SyncEngine.NONE;
                return;
        }
    }

    /**
     * A null status is answered as a rejection with reason endpointUnavailable. Each appendEscaped
     * call writes one escaped value and then the given tag text, which closes that element and
     * opens the next one.
     */
    public static String buildImageInteractionResponse(String action, SessionStatus status) {
        if (status == null) {
            status = SessionStatus.rejected("endpointUnavailable");
        }

        StringBuilder sb = new StringBuilder()
                .append("<Accepted>").append(status.accepted ? "1" : "0").append("</Accepted>")
                .append("<Status>");

        CastHelpers.appendEscaped(status.status, "</Status><Reason>", sb);
        CastHelpers.appendEscaped(status.reason, "</Reason><SessionId>", sb);
        CastHelpers.appendEscaped(status.sessionId, "</SessionId><GenerationId>", sb);
        // Numeric fields are appended as they are; only string fields go through escaping.
        sb.append(status.generationId)
                .append("</GenerationId><LastReceivedSeq>").append(status.lastReceivedSeq)
                .append("</LastReceivedSeq><LastAppliedSeq>").append(status.lastAppliedSeq)
                .append("</LastAppliedSeq><DroppedCount>").append(status.droppedCount)
                .append("</DroppedCount><CoalescedCount>").append(status.coalescedCount)
                .append("</CoalescedCount><LastError>");

        CastHelpers.appendEscaped(status.lastError, "</LastError><OriginalDisconnectReason>", sb);
        CastHelpers.appendEscaped(status.originalDisconnectReason, "</OriginalDisconnectReason><LatestHandshakeStage>", sb);
        CastHelpers.appendEscaped(status.latestHandshakeStage, "</LatestHandshakeStage><LatestHandshakeStatus>", sb);
        sb.append(status.latestHandshakeStatus)
                .append("</LatestHandshakeStatus><ActiveGestureOwner>");

        CastHelpers.appendEscaped(status.activeGestureOwner, "</ActiveGestureOwner><ActiveGestureId>", sb);
        CastHelpers.appendEscaped(status.activeGestureId, "</ActiveGestureId><ActiveGestureAgeMs>", sb);
        sb.append(status.activeGestureAgeMs)
                .append("</ActiveGestureAgeMs><ActiveGestureLeaseRemainingMs>")
                .append(status.activeGestureLeaseRemainingMs)
                .append("</ActiveGestureLeaseRemainingMs><LastGestureLivenessReason>");

        // The last element is escaped directly because no further opening tag follows it.
        sb.append(SoapUtils.escapeXml(status.lastGestureLivenessReason)).append("</LastGestureLivenessReason>");
        return SoapUtils.buildResponse(action, "urn:schemas-pelvilia-com:service:CastExtension:2", sb.toString());
    }

    /**
     * Same namespace as the image response. The element names are fixed while the values come from
     * differently named fields: source fills SessionId, delayMs GenerationId, retryable Visible
     * and durationMs LastSeq.
     */
    public static String buildPointerOverlayResponse(String action, MappingResult result) {
        if (result == null) {
            result = MappingResult.rejected("endpointUnavailable");
        }

        StringBuilder sb = new StringBuilder()
                .append("<Accepted>").append(result.accepted ? "1" : "0").append("</Accepted>")
                .append("<Reason>");

        CastHelpers.appendEscaped(result.reason, "</Reason><Status>", sb);
        CastHelpers.appendEscaped(result.status, "</Status><SessionId>", sb);
        CastHelpers.appendEscaped(result.source, "</SessionId><GenerationId>", sb);
        sb.append(result.delayMs)
                .append("</GenerationId><Visible>").append(result.retryable ? "1" : "0")
                .append("</Visible><LastSeq>");

        sb.append(result.durationMs).append("</LastSeq>");
        return SoapUtils.buildResponse(action, "urn:schemas-pelvilia-com:service:CastExtension:2", sb.toString());
    }

    private String dispatchImageInteraction(String action, String body) {
        // Host of the calling peer; the submitted WebSocket endpoint must point at it.
        String peerHost = SoapUtils.currentExtra();

        try {
            SampleDataQueue request;
            String extracted;
            String groupId;
            SyncEngine session;
            String canvasId;

            // Bad or missing arguments become fault 402 and any other runtime failure fault 501,
            // while a well-formed request the host refuses gets a normal response with Accepted 0.
            if ("StartImageInteractionStream".equals(action)) {
                extracted = requireBoundedString(128, DlnaUtils.extractXmlElement(body, "SessionId"), "SessionId");
                long generation = parsePositiveLong(DlnaUtils.extractXmlElement(body, "GenerationId"), "GenerationId");
                groupId = requireBoundedString(128, DlnaUtils.extractXmlElement(body, "GroupId"), "GroupId");
                canvasId = requireBoundedString(128, DlnaUtils.extractXmlElement(body, "CanvasId"), "CanvasId");
                long protocol = parsePositiveLong(DlnaUtils.extractXmlElement(body, "ProtocolVersion"), "ProtocolVersion");
                // Checked before the int cast below, so a value such as 4294967297 is rejected
                // instead of wrapping to 1.
                if (protocol > Integer.MAX_VALUE) throw new IllegalArgumentException("ProtocolVersion is too large.");

                String endpoint = requireBoundedString(2048, DlnaUtils.extractXmlElement(body, "Endpoint"), "Endpoint");
                String token = requireBoundedString(256, DlnaUtils.extractXmlElement(body, "Token"), "Token");
                request = new SampleDataQueue(extracted, generation, groupId, canvasId, (int)protocol, endpoint, token);

                // Combination checks run before the endpoint check, so a request failing both
                // reports unsupportedCombination.
                if (!request.isValidWebSocketRequest()) {
                    return buildImageInteractionResponse(action, SessionStatus.rejected("unsupportedCombination"));
                } else if (!DlnaUtils.isValidWsUrl(endpoint, peerHost)) {
                    return buildImageInteractionResponse(action, SessionStatus.rejected("endpointPeerMismatch"));
                } else {
                    return buildImageInteractionResponse(action, startImageInteraction(request));
                }
            } else if ("GetImageInteractionStreamStatus".equals(action)) {
                extracted = requireBoundedString(128, DlnaUtils.extractXmlElement(body, "SessionId"), "SessionId");
                long generationQuery = parsePositiveLong(DlnaUtils.extractXmlElement(body, "GenerationId"), "GenerationId");

                synchronized(lock) {
                    // The pending host answers only when both session id and generation match; any
                    // other query, including a stale generation, is answered by the active host.
                    if ((SyncEngine)this.pending != SyncEngine.NONE && this.sessionId.equals(extracted) && this.generationId == generationQuery) {
                        session = (SyncEngine)this.pending;
                    } else {
                        session = (SyncEngine)this.active;
                    }
                }
                // currentSession runs after the lock is released.
                return buildImageInteractionResponse(action, session.getStatus());
            } else if ("StopImageInteractionStream".equals(action)) {
                extracted = requireBoundedString(128, DlnaUtils.extractXmlElement(body, "SessionId"), "SessionId");
                long stopGeneration = parsePositiveLong(DlnaUtils.extractXmlElement(body, "GenerationId"), "GenerationId");
                return buildImageInteractionResponse(action, stopImageInteraction(stopGeneration, extracted));
            }
        } catch (IllegalArgumentException argEx) {
            return SoapUtils.buildFault("402", argEx.getMessage());
        } catch (RuntimeException rtEx) {
            return SoapUtils.buildFault("501", rtEx.getMessage());
        }

        // Actions not handled above end up here.
        return DlnaUtils.immediateTransitionError();
    }

    /**
     * Zero is accepted. Null, empty, non-numeric or out-of-range text all surface as
     * IllegalArgumentException naming the field.
     */
    public static long parseNonNegativeLong(String value, String name) {
        try {
            long parsed = Long.parseLong(value);
            if (parsed < 0L) throw new NumberFormatException();
            return parsed;
        } catch (RuntimeException rtEx) {
            throw new IllegalArgumentException(name.concat(" must be a non-negative integer."));
        }
    }

    /**
     * Like parseNonNegativeLong, but zero is rejected too, so "0" and "-3" both fail.
     */
    public static long parsePositiveLong(String value, String name) {
        try {
            long parsed = Long.parseLong(value);
            if (parsed <= 0L) throw new NumberFormatException();
            return parsed;
        } catch (RuntimeException rtEx) {
            throw new IllegalArgumentException(name.concat(" must be a positive integer."));
        }
    }

    /**
     * Accepts the same values as parsePositiveLong; only the message for zero differs.
     */
    public static long parseStrictPositiveLong(String value, String name) {
        long parsed = parseNonNegativeLong(value, name);
        if (parsed <= 0L) throw new IllegalArgumentException(name.concat(" must be positive."));
        return parsed;
    }

    /**
     * Accepts only a plain ws URI with no user info, query or fragment whose host equals the given
     * host exactly, case included. An empty host or an unparsable endpoint yields false rather
     * than an exception.
     */
    public static boolean isWebSocketHost(String endpoint, String host) {
        if (host.length() == 0) return false;
        try {
            URI uri = URI.create(endpoint);
            return "ws".equalsIgnoreCase(uri.getScheme()) && uri.getUserInfo() == null
                    && uri.getRawQuery() == null && uri.getRawFragment() == null
                    && host.equals(uri.getHost());
        } catch (RuntimeException rtEx) {
            return false;
        }
    }

    /**
     * Null counts as empty. Length is counted in chars, so with maxLength 128 values of 1 to 128
     * chars pass and both "" and a 129-char value throw.
     */
    public static String requireBoundedString(int maxLength, String value, String name) {
        String text = (value == null) ? "" : value;
        if (text.length() == 0 || text.length() > maxLength) {
            throw new IllegalArgumentException(name.concat(" is required and too long."));
        }
        return text;
    }

    /**
     * Behaves exactly like requireBoundedString.
     */
    public static String requireBoundedValue(int maxLength, String value, String name) {
        String text = (value == null) ? "" : value;
        if (text.length() == 0 || text.length() > maxLength) {
            throw new IllegalArgumentException(name.concat(" is required and too long."));
        }
        return text;
    }

    /**
     * Mode 0 routes to image interaction; every other mode is handled as pointer overlay.
     */
    public final String handleCommand(String action, String body) {
        switch (this.mode) {
            case 0:
                return this.dispatchImageInteraction(action, body);

            default: {
                // Host of the calling peer, compared against the endpoint host below.
                String extracted = SoapUtils.currentExtra();
                try {
                    if ("StartPointerOverlay".equals(action)) {
                        String id = requireBoundedValue(128, DlnaUtils.extractXmlElement(body, "SessionId"), "SessionId");
                        long overlayGen = parseStrictPositiveLong(DlnaUtils.extractXmlElement(body, "GenerationId"), "GenerationId");
                        long proto = parseStrictPositiveLong(DlnaUtils.extractXmlElement(body, "ProtocolVersion"), "ProtocolVersion");

                        if (proto > Integer.MAX_VALUE) {
                            throw new IllegalArgumentException("ProtocolVersion is too large.");
                        }

                        String kind = requireBoundedValue(32, DlnaUtils.extractXmlElement(body, "ContentKind"), "ContentKind");
                        String imgMode = requireBoundedValue(32, DlnaUtils.extractXmlElement(body, "SyncMode"), "SyncMode");

                        String display = requireBoundedValue(32, DlnaUtils.extractXmlElement(body, "DisplayMode"), "DisplayMode");
                        String url = requireBoundedValue(2048, DlnaUtils.extractXmlElement(body, "Endpoint"), "Endpoint");
                        String tok = requireBoundedValue(256, DlnaUtils.extractXmlElement(body, "Token"), "Token");

                        // Zero is allowed here, unlike the identity fields.
                        long timestamp = parseNonNegativeLong(DlnaUtils.extractXmlElement(body, "ContentRevision"), "ContentRevision");

                        SessionConfig sess_config = new SessionConfig(
                                id, overlayGen, (int)proto, kind,
                                imgMode, display, url, tok, timestamp);

                        if (!sess_config.isAnySession()) {
                            return buildPointerOverlayResponse(action,
                                    MappingResult.rejected("unsupportedCombination"));
                        }

                        if (!isWebSocketHost(sess_config.url, extracted)) {
                            return buildPointerOverlayResponse(action,
                                    MappingResult.rejected("endpointPeerMismatch"));
                        }

                        MappingResult overlayResult = commitPointerOverlaySession(sess_config);

                        return buildPointerOverlayResponse(action, overlayResult);

                    } else if ("GetPointerOverlayStatus".equals(action)) {
                        String queryId = requireBoundedValue(128,
                                DlnaUtils.extractXmlElement(body, "SessionId"), "SessionId");
                        long queryGen = parseStrictPositiveLong(
                                DlnaUtils.extractXmlElement(body, "GenerationId"), "GenerationId");

                        SessionHost handler;
                        MappingResult status;
                        // currentSession is taken inside the lock, so the status belongs to the
                        // host chosen here.
                        synchronized (lock) {
                            if ((SessionHost) pending != SessionHost.DEFAULTS
                                    && sessionId.equals(queryId) && generationId == queryGen) {
                                handler = (SessionHost) pending;
                            } else {
                                handler = (SessionHost) active;
                            }
                            status = handler.currentSession();
                        }

                        return buildPointerOverlayResponse(action, status);

                    } else if ("StopPointerOverlay".equals(action)) {
                        String stopId = requireBoundedValue(128,
                                DlnaUtils.extractXmlElement(body, "SessionId"), "SessionId");
                        long stopGen = parseStrictPositiveLong(
                                DlnaUtils.extractXmlElement(body, "GenerationId"), "GenerationId");

                        MappingResult stopResult = stopPointerOverlay(stopGen, stopId);
                        return buildPointerOverlayResponse(action, stopResult);
                    }
                } catch (IllegalArgumentException iae) {
                    return SoapUtils.buildFault("402", iae.getMessage());
                } catch (RuntimeException rte) {
                    return SoapUtils.buildFault("501", rte.getMessage());
                }

                return DlnaUtils.immediateTransitionError();
            }
        }
    }

    /**
     * Runs entirely under the lock, host call included. A request that does not match the recorded
     * session still goes to the active host, which decides whether to accept it.
     */
    public MappingResult stopPointerOverlay(long targetGeneration, String targetSessionId) {
        SessionHost handlerINsert;

        synchronized(this.lock) {
            SessionHost op = (SessionHost) this.pending;

            SessionHost def = SessionHost.DEFAULTS;

            if (op != def && this.sessionId.equals(targetSessionId) && this.generationId == targetGeneration) {
                handlerINsert = (SessionHost) this.pending;
            } else {
                handlerINsert = (SessionHost) this.active;
            }

            MappingResult mr = handlerINsert.createSession(targetGeneration, targetSessionId);
            // The recorded session is cleared only when the host accepted and the stop matched it
            // exactly.
            if (mr.accepted && handlerINsert == this.pending
                    && this.sessionId.equals(targetSessionId) && this.generationId == targetGeneration) {
                this.pending = SessionHost.DEFAULTS;
                this.sessionId = "";
                this.generationId = 0L;
            }

            return mr;
        }
    }

    /**
     * The host call runs outside the lock, so the match is checked again afterwards; a session
     * recorded in the meantime is left untouched.
     */
    public SessionStatus stopImageInteraction(long targetGeneration, String targetSessionId) {
        SyncEngine gshINset;
        synchronized(this.lock) {
            SyncEngine gsh = (SyncEngine) this.pending;

            SyncEngine none = SyncEngine.NONE;

            boolean match = gsh != none && this.sessionId.equals(targetSessionId) && this.generationId == targetGeneration;
            if (match) {
                gshINset = (SyncEngine) this.pending;
            } else {
                gshINset = (SyncEngine) this.active;
            }
        }

        SessionStatus stopResult = gshINset.stop(targetGeneration, targetSessionId);

        synchronized(this.lock) {
            if (stopResult.accepted && gshINset == this.pending
                    && this.sessionId.equals(targetSessionId) && targetGeneration == this.generationId) {
                this.pending = SyncEngine.NONE;
                this.sessionId = "";
                this.generationId = 0L;
            }
        }

        return stopResult;
    }

    /**
     * Runs under the lock. A recorded session on a host other than the active one is stopped with
     * its own id and generation before the active host opens the new one.
     */
    public MappingResult commitPointerOverlaySession(SessionConfig config) {
        MappingResult ho;
        synchronized(this.lock) {
            SessionHost op = (SessionHost) this.active;

            SessionHost scrapHost = (SessionHost) this.pending;

            SessionHost def = SessionHost.DEFAULTS;

            if (scrapHost != def && scrapHost != op) {
                String psid = this.sessionId;
                long pgen = this.generationId;

                scrapHost.createSession(pgen, psid);
            }

            ho = op.openSession(config);
            // On rejection the recorded fields stay as they were.
            if (ho.accepted) {
                this.pending = op;
                this.sessionId = config.id;
                this.generationId = config.createdMs;
            }
        }

        return ho;
    }

    /**
     * Starts a session on the active host and records it as pending on success.
     */
    public SessionStatus startImageInteraction(SampleDataQueue request) {
        SessionStatus res;
        SyncEngine old = null;
        SyncEngine scrap = null;
        String replacedSid = null;
        long replacedGen = 0L;

        boolean isReplace = false;
        // A different or stale pending session is detached under the lock and stopped outside it.
        synchronized(this.lock) {
            old = (SyncEngine) this.active;
            scrap = (SyncEngine) this.pending;
            SyncEngine none = SyncEngine.NONE;
            // A pending session on the same host with the same id and generation is kept, so
            // repeating a start does not stop it first.
            if (scrap != none && (scrap != old || !this.sessionId.equals((String) request.allocator)
                    || this.generationId != request.writePosition)) {
                scrap = (SyncEngine) this.pending;
                // Identity is copied before the reset so the stop below targets the old session.
                replacedSid = this.sessionId;
                replacedGen = this.generationId;
                this.pending = none;
                this.sessionId = "";
                this.generationId = 0L;
            } else {
                scrap = none;
            }
        }

        if (scrap != SyncEngine.NONE) {
            scrap.stop(replacedGen, replacedSid);
        }

        // Runs without the lock; allocator and writePosition serve as the session id and
        // generation.
        res = old.start(request);

        // The active host may have been swapped while starting; then the new session is stopped again.
        synchronized(this.lock) {
            if (res.accepted && this.active == old) {
                this.pending = old;
                this.sessionId = (String) request.allocator;
                this.generationId = request.writePosition;
                isReplace = false;
            } else if (res.accepted) {
                isReplace = true;
                res = SessionStatus.rejected("endpointReplaced");
            }
        }

        // Stopped with the new request's identity, because that is what the old host just
        // accepted.
        if (isReplace) {
            replacedSid = (String) request.allocator;
            old.stop(request.writePosition, replacedSid);
        }

        return res;
    }

}
