package cast.extension;

import app.capability.BufferPolicy;
import app.capability.LiveTransportPlan;
import app.capability.MediaSource2;
import app.capability.PlaybackSession;
import app.capability.ServiceModule;
import app.cast.AdmissionService;
import app.cast.CanvasState;
import app.cast.CastLog;
import app.cast.EventSink;
import app.cast.OperationKey;
import app.cast.ProjectionSession;
import app.cast.ReceiverEndpoint;
import app.cast.ReceiverEvents;
import app.cast.ReceiverSession;
import app.cast.ReceiverStatus2;
import app.cast.RequestRecord;
import app.cast.RequestState;
import app.cast.SessionStore;
import app.cast.StatusProvider;
import support.BoundedCache;

/**
 * Handles the CastExtension:2 SOAP actions by matching exact action names. It turns thrown
 * exceptions into SOAP replies, so callers always get a response string.
 */
public final class CastExtensionService implements SoapActionHandler, ExtensionComponent {
    public volatile ImageSession activeImageSession;
    public volatile StatusProvider statusProvider;
    public volatile MediaSource2 canvas;
    public OperationKey activeImageIdentity;
    public long activeImageOperationId;
    public final CastLog logger = new CastLog(false);
    public final MediaOperationRegistry mediaOperations = new MediaOperationRegistry();
    public final Object lock = new Object();
    public final BoundedCache boundedCache = new BoundedCache(23);
    public final NamedScheduler inviteExpiry = new NamedScheduler("cast-extension-invite-expiry");
    public final WorkerPool workers = new WorkerPool(5);
    public long confirmedRevision = -1L;
    public final ExtensionTask extensionTask = new ExtensionTask(0, this);
    public volatile SenderCache cache = new SenderCache(15);
    public final InteractionActions interactionActions = new InteractionActions(1);
    public volatile SessionStore canvasMode = SessionStore.EMPTY;
    public volatile EventSink admissionState = EventSink.NONE;
    public final OverlayCommandHandler overlayHandler = new OverlayCommandHandler();
    public final CommandChannel commandQueue2 = new CommandChannel(1);
    public final CommandChannel closeState = new CommandChannel(0);
    public volatile ServiceModule admissionControl = ServiceModule.DEFAULT;
    public final PlaybackSession renderer;
    public final CanvasState canvasState;
    public final CanvasHost canvasHost;
    public final ReceiverEvents receiverEvents;
    public final AdmissionService admissionService;
    public final InteractionActions imageActions;
    public volatile ReceiverSession receiverSession;
    public volatile ProjectionSession activeProjection;

    @Override
    public final String handleAction(String actionName, String requestBody) {
        try {
            if ("StartInteractionChannelV1".equals(actionName)) {
                return InteractionActions.handleSessionRequest(actionName, requestBody,
                        cache, activeProjection, admissionService);
            } else if ("PreflightWebPageV1".equals(actionName)) {
                // An empty reason means the URI may be loaded. A non-empty reason is passed to
                // onRejected and echoed as ReasonCode. Retryable is 1 only for lowMemory,
                // capabilityPending and engineUnavailable.
                String xmlElement = admissionControl.admissionReason(ArgumentParser.extractXmlElement(requestBody, "URI"));
                if (!xmlElement.isEmpty()) {
                    admissionControl.onRejected(xmlElement);
                }
                return SoapUtils.buildResponse(actionName, "urn:schemas-pelvilia-com:service:CastExtension:2",
                        "<Status>"
                                + (xmlElement.isEmpty() ? "ready" : "rejected")
                                + "</Status><ReasonCode>"
                                + xmlElement
                                + "</ReasonCode><Retryable>"
                                + ("lowMemory".equals(xmlElement)
                                || "capabilityPending".equals(xmlElement)
                                || "engineUnavailable".equals(xmlElement)
                                ? "1"
                                : "0")
                                + "</Retryable>"
                );
            } else if ("SetImageGroup".equals(actionName)) {
                return setImageGroup(actionName, requestBody);
            } else if ("UpdateImageGroup".equals(actionName)) {
                return updateImageGroup(actionName, requestBody);
            } else if ("ApplyMediaOperationV2".equals(actionName)) {
                return setMediaAction(actionName, requestBody);
            } else if ("StopMediaOperationV2".equals(actionName)) {
                return stopSender(actionName, requestBody);
            } else if ("SeekMediaOperationV2".equals(actionName)) {
                return seek(actionName, requestBody);
            } else if ("GetMediaRenderStatusV2".equals(actionName)) {
                return handleOperationStatus(actionName, requestBody);
            } else if (OverlayCommandHandler.isOverlayAction(actionName)) {
                return overlayHandler.handlePushMessage(actionName, requestBody);
            } else if ("StartPointerOverlay".equals(actionName)
                    || "GetPointerOverlayStatus".equals(actionName)
                    || "StopPointerOverlay".equals(actionName)) {
                return commandQueue2.handleCommand(actionName, requestBody);
            } else if ("StartImageInteractionStream".equals(actionName)
                    || "GetImageInteractionStreamStatus".equals(actionName)
                    || "StopImageInteractionStream".equals(actionName)) {
                return closeState.handleCommand(actionName, requestBody);
            } else if ("GetProtocolInfo".equals(actionName)) {
                String legacyReceiverProtocolInfo = "{\"protocol\":\"cast-sdk-extension\",\"major\":2,\"minor\":0,\"receiverSdkVersion\":\"1.8.2\",\"minSenderProtocol\":2,\"compatible\":true}";
                return SoapUtils.buildResponse(actionName, "urn:schemas-pelvilia-com:service:CastExtension:2",
                        "<ProtocolInfo>"
                                + SoapUtils.escapeXml(legacyReceiverProtocolInfo)
                                + "</ProtocolInfo>");
            } else if ("GetCapabilities".equals(actionName)) {
                return SoapUtils.buildResponse(actionName, "urn:schemas-pelvilia-com:service:CastExtension:2",
                        "<Capabilities>"
                                + SoapUtils.escapeXml(capabilityJson())
                                + "</Capabilities>");
            } else if ("PrepareScreenAdmission".equals(actionName)
                    || "ConfirmScreenAdmission".equals(actionName)
                    || "CancelScreenAdmission".equals(actionName)) {
                return handleScreenAdmission(actionName, requestBody);
            } else if ("StartProjectionInvite".equals(actionName)) {
                int contentProfile = resolveContentProfile(requestBody);
                ReceiverEndpoint request = parseRequest(requestBody);
                // Only webPage invites, matched case-insensitively on manufacturer or revision, go
                // through the resource check. A rejection returns before the live descriptor is
                // parsed and before the admission service is touched.
                if ("webPage".equalsIgnoreCase(request.manufacturer) || "webPage".equalsIgnoreCase(request.getRevision())) {
                    String resourceAdmissionReason = admissionControl.resourceAdmissionReason();
                    if (!resourceAdmissionReason.isEmpty()) {
                        admissionControl.onRejected(resourceAdmissionReason);
                        return SoapUtils.buildResponse(actionName, "urn:schemas-pelvilia-com:service:CastExtension:2",
                                "<RequestId>" + SoapUtils.escapeXml(request.getDeviceId()) + "</RequestId>"
                                        + "<Status>REJECTED_NOT_READY</Status>"
                                        + "<ReasonCode>" + resourceAdmissionReason + "</ReasonCode>"
                                        + "<Retryable>" + ("lowMemory".equals(resourceAdmissionReason)
                                        || "engineUnavailable".equals(resourceAdmissionReason)
                                        || "capabilityPending".equals(resourceAdmissionReason)
                                        ? "1" : "0")
                                        + "</Retryable><Terminal>1</Terminal>"
                                        + "<RequiredAction>RETRY</RequiredAction>");
                    }
                }
                // These parsing and validation steps run before startProjection. Anything they
                // throw leaves the admission service unchanged and reaches the sender as a canvas
                // error.
                LiveTransportPlan transportPlan = parseLiveDescriptor(requestBody, request, contentProfile);
                String invocationId = SoapUtils.currentExtra();
                boolean trustedLiveRequest = isLiveSession(request);
                requireTrustedLiveInvite(requestBody, contentProfile, request, trustedLiveRequest);
                requireLiveTransport(request, contentProfile, trustedLiveRequest, transportPlan);
                validateRuntimeSystemAudio(request, transportPlan, trustedLiveRequest);
                // This takes the buffer policy stored by SetLivePlaybackMode under the same
                // invocation id.
                BufferPolicy policy = takePendingPrepare(invocationId, trustedLiveRequest);
                ReceiverStatus2 state = getState();
                logger.debug("dlna-cast-extension", "projection-invite-start",
                        "requestId=" + request.getDeviceId()
                                + " mediaType=" + request.manufacturer
                                + " transport=" + request.getLocation()
                                + " sourceKind=" + request.getPairingCode()
                                + " requiredPlayerRoute=" + request.getTransport()
                                + " systemAudioRouteEnabled=" + request.secure
                                + " systemAudioEnabled=" + request.local
                                + " state=" + state.getState()
                                + " actionType=" + state.getActionType());
                long started = System.nanoTime();
                // A non-empty AdmissionId selects the screen-admission path. Null and empty both
                // mean no admission.
                String canvasError = ArgumentParser.extractXmlElement(requestBody, "AdmissionId");
                boolean usesAdmission = canvasError != null && canvasError.length() > 0;
                // The current admitted request and its state are captured before startProjection.
                // After it runs, a change of owner can be detected by comparing against this
                // snapshot.
                ReceiverEndpoint admittedRequest = usesAdmission ? admissionService.getCurrentRequest() : null;
                RequestRecord admittedState = usesAdmission
                        ? admissionService.getCurrentState()
                        : null;
                RequestRecord state2;
                try {
                    state2 = admissionService.startProjection(request, state,
                            usesAdmission ? canvasError : null,
                            ArgumentParser.extractXmlElement(requestBody, "AdmissionToken"),
                            ArgumentParser.extractXmlElement(requestBody, "AdmissionBinding"));
                } catch (IllegalArgumentException ex) {
                    // With an admission id the failure is reported to the sender instead of as a canvas error.
                    if (usesAdmission && canvasError.length() != 0) {
                        return SoapUtils.buildResponse(actionName, "urn:schemas-pelvilia-com:service:CastExtension:2",
                                "<AdmissionError>"
                                        + SoapUtils.escapeXml(ex.getMessage())
                                        + "</AdmissionError>");
                    }
                    // Without an admission id, the outer handler turns this into a canvas error.
                    throw ex;
                }
                // The result is non-terminal, but another request now holds admission. The sender
                // gets an owner-changed error instead of conflict XML, and no generation token,
                // offer or expiry is created.
                if (usesAdmission && !state2.isTerminal() && !admissionService.isCurrent(request)) {
                    return SoapUtils.buildResponse(actionName, "urn:schemas-pelvilia-com:service:CastExtension:2",
                            "<AdmissionError>SCREEN_ADMISSION_OWNER_CHANGED</AdmissionError>");
                }
                // The earlier admitted request was still live, this request has taken over, and
                // the two differ in device id or connectTimeoutMillis. The earlier one is then
                // written to history, and the canvas observer is told of the change.
                if (usesAdmission
                        && admittedRequest != null
                        && admittedState != null
                        && !admittedState.isTerminal()
                        && (!admittedRequest.getDeviceId().equals(request.getDeviceId())
                        || admittedRequest.connectTimeoutMillis != request.connectTimeoutMillis)
                        && admissionService.isCurrent(request)) {
                    activeProjection.recordHistory(admittedRequest.connectTimeoutMillis, admittedRequest.readTimeoutMillis, admittedRequest.appId);
                    // A warning for the earlier device is sent only when the new request is
                    // invalid and the earlier one was valid.
                    if (!request.isValid() && admittedRequest.isValid()) {
                        admissionState.notifyWarning(admittedRequest.getDeviceId());
                    }
                    canvasState.observer.onChanged(null);
                }
                if (state2 != null && !state2.isTerminal()) {
                    // One token is shared by offerEvent and the expiry schedule, so both refer to
                    // this same invite.
                    long token = nextGeneration();
                    if (request.isValid() && admissionService.isCurrent(request)) {
                        admissionState.dispatch(request);
                    }
                    // The renderer may be null. Trust alone sets the low-latency flag, but
                    // applying low latency also needs a live request.
                    if (renderer != null) {
                        renderer.setTrustedLowLatency(trustedLiveRequest);
                        renderer.applyTrustedLowLatency(trustedLiveRequest && isLiveRequest(request));
                        renderer.setLiveTransport(transportPlan);
                    }
                    // Live state, system audio routing and transport setup are applied only to
                    // trusted live invites.
                    if (trustedLiveRequest) {
                        handleStateRequest(requestBody, contentProfile, policy);
                        if (renderer != null) {
                            renderer.setLiveSystemAudioRoute(request.secure);
                            renderer.setLiveSystemAudio(request.local);
                        }
                        applyTransport(request, contentProfile, transportPlan);
                    }
                    offerEvent(token, request.getDeviceId());
                    scheduleInviteExpiry(request, token);
                } else {
                    // A terminal outcome completes the invite at once. Only this call passes true;
                    // the status and cancel paths pass false.
                    completeInvite(request.getDeviceId(), state2, true);
                }
                // Elapsed time uses integer division of nanoseconds. For example, 2,900,000 ns
                // logs as 2 ms.
                logger.debug("dlna-cast-extension", "projection-invite-finish",
                        "requestId=" + request.getDeviceId()
                                + " elapsedMs=" + ((System.nanoTime() - started) / 1000000L)
                                + " status=" + state2.getState()
                                + " reason=" + state2.sender);
                return buildConflictXml(actionName, state2);
            } else if ("GetCastSessionStatus".equals(actionName)) {
                String sessionId = ArgumentParser.extractXmlElement(requestBody, "SessionId");
                long senderGeneration = parsePositiveLong(ArgumentParser.extractXmlElement(requestBody, "SenderGeneration"), "SenderGeneration");
                return buildStatusXml(actionName, canvasMode.find(senderGeneration, sessionId));
            } else if ("GetProjectionStatus".equals(actionName)) {
                String xmlElement = ArgumentParser.extractXmlElement(requestBody, "RequestId");
                // Polling for status can also complete the invite when the returned state allows
                // it.
                RequestRecord state2 = admissionService.stateFor(xmlElement);
                completeInvite(xmlElement, state2, false);
                return buildConflictXml(actionName, state2);
            } else if ("SetPlaybackOptions".equals(actionName)) {
                String effectiveEndBehavior = ArgumentParser.extractXmlElement(requestBody, "EndBehavior");
                String extractXmlElement2 = ArgumentParser.extractXmlElement(requestBody, "Scope");
                canvasHost.setEndPolicy(effectiveEndBehavior, extractXmlElement2);
                return SoapUtils.buildResponse(actionName, "urn:schemas-pelvilia-com:service:CastExtension:2",
                        "<EffectiveEndBehavior>" + canvasHost.effectiveMode() + "</EffectiveEndBehavior>");
            } else if ("SetLivePlaybackMode".equals(actionName)) {
                // ContentProfile is refused here, so a profile can be set only at invite time.
                if (isContentProfileRequest(requestBody)) {
                    throw new IllegalArgumentException("ContentProfile is only valid in StartProjectionInvite.");
                }
                String applyNextInvite = resolveModeValue(requestBody);
                // A smooth profile forces latency mode 2 and REGULAR_LIVE buffers, and any buffer
                // arguments in the body are ignored. Other values are parsed into a latency mode
                // and a buffer config.
                boolean contentProfile = isSmoothProfile(applyNextInvite);
                int latencyMode = contentProfile ? 2 : CastHelpers.parseLatencyMode(applyNextInvite);
                BufferPolicy resolveBufferConfig = contentProfile
                        ? BufferPolicy.REGULAR_LIVE
                        : resolveBufferConfig(latencyMode, requestBody);
                // The policy is stored against the current invocation id, not applied now. The
                // next StartProjectionInvite takes it at its prepare step, as EffectiveTiming
                // reports.
                setLivePlaybackMode(resolveBufferConfig, SoapUtils.currentExtra());
                return SoapUtils.buildResponse(actionName, "urn:schemas-pelvilia-com:service:CastExtension:2",
                        "<Applied>1</Applied><EffectiveMode>"
                                + CastHelpers.latencyModeName(latencyMode)
                                + "</EffectiveMode><EffectiveContentProfile>"
                                + CastHelpers.contentTypeString(resolveBufferConfig.getStreamCount())
                                + "</EffectiveContentProfile><EffectiveTiming>before_next_projection_invite_prepare</EffectiveTiming>"
                                + "<MinBufferMs>" + resolveBufferConfig.getPrefillMs() + "</MinBufferMs>"
                                + "<MinBufferFloorMs>" + resolveBufferConfig.getReserveMs() + "</MinBufferFloorMs>"
                                + "<MaxBufferMs>" + resolveBufferConfig.getMaxBufferMs() + "</MaxBufferMs>"
                                + "<BufferForPlaybackMs>" + resolveBufferConfig.getLowWatermarkMs() + "</BufferForPlaybackMs>"
                                + "<BufferForPlaybackAfterRebufferMs>" + resolveBufferConfig.getTargetMs() + "</BufferForPlaybackAfterRebufferMs>");
            } else if ("GetImageGroupState".equals(actionName)) {
                return getImageGroupState(actionName);
            } else if ("GetImageCanvasState".equals(actionName)) {
                return getImageCanvasState(actionName);
            } else if ("FocusImageWindow".equals(actionName)) {
                return handleWindowRequest(actionName, requestBody);
            } else if ("SetImageWindowFullscreen".equals(actionName)) {
                return setFullscreen(actionName, requestBody);
            } else if ("SetImageWindowViewport".equals(actionName)) {
                return setImageFit(actionName, requestBody);
            } else if ("ResetImageWindowViewport".equals(actionName)) {
                return focusWindow(actionName, requestBody);
            } else if ("SetImageGroupCurrentItem".equals(actionName)) {
                return selectImage(actionName, requestBody);
            } else if ("NextImagePage".equals(actionName)) {
                return nextPage(actionName, requestBody);
            } else if ("PreviousImagePage".equals(actionName)) {
                return previousPage(actionName, requestBody);
            } else if ("ConfirmProjectionPreemption".equals(actionName)) {
                String recordState = ArgumentParser.extractXmlElement(requestBody, "RequestId");
                String recordElement = ArgumentParser.extractXmlElement(requestBody, "ConflictId");
                long parseXmlLong = parsePositiveLong(ArgumentParser.extractXmlElement(requestBody, "ConflictRevision"), "ConflictRevision");
                // This holds the start nanoTime. The elapsed time is computed only when the finish
                // line is logged.
                long elapsedMillis = System.nanoTime();
                logger.debug("dlna-cast-extension", "projection-preemption-confirm-start",
                        "requestId=" + recordState
                                + " conflictRevision=" + parseXmlLong);
                // The request that was current before confirmation is captured here. Afterwards it
                // shows whether a different request took its place.
                ReceiverEndpoint xmlElement2 = admissionService.getCurrentRequest();
                RequestRecord stateForElement = admissionService.confirmPendingWithResource(recordState, recordElement, parseXmlLong, new AvTransportStopper(this));
                // Only REJECTED_NOT_READY passes its reason on to admission control.
                if (stateForElement.getState() == RequestState.REJECTED_NOT_READY) {
                    admissionControl.onRejected(stateForElement.sender);
                }
                // Follow-up happens only when the confirmation leaves the request ready to receive
                // or preparing UI.
                if (stateForElement.getState() == RequestState.READY_TO_RECEIVE || stateForElement.getState() == RequestState.ACCEPTED_PREPARING_UI) {
                    ReceiverEndpoint xmlElement3 = admissionService.getCurrentRequest();
                    RequestRecord state3 = xmlElement2 == null ? null : admissionService.stateFor(xmlElement2.getDeviceId());
                    boolean preempted = state3 != null && state3.getState() == RequestState.PREEMPTED;
                    // History is recorded only when the earlier request is now PREEMPTED and a
                    // different device has become current.
                    if (preempted && xmlElement3 != null && !xmlElement2.getDeviceId().equals(xmlElement3.getDeviceId())) {
                        activeProjection.recordHistory(xmlElement2.connectTimeoutMillis, xmlElement2.readTimeoutMillis, xmlElement2.appId);
                    }
                    // The confirmed request is dispatched when it is current and valid. Otherwise
                    // a valid preempted request gets a warning.
                    if (xmlElement3 != null && recordState.equals(xmlElement3.getDeviceId()) && xmlElement3.isValid()) {
                        admissionState.dispatch(xmlElement3);
                    } else if (preempted && xmlElement2.isValid()) {
                        admissionState.notifyWarning(xmlElement2.getDeviceId());
                    }
                    canvasState.observer.onChanged(null);
                }
                logger.debug("dlna-cast-extension", "projection-preemption-confirm-finish",
                        "requestId=" + recordState
                                + " conflictRevision=" + parseXmlLong
                                + " elapsedMs=" + ((System.nanoTime() - elapsedMillis) / 1000000L)
                                + " status=" + stateForElement.getState()
                                + " reason=" + stateForElement.sender);
                return buildConflictXml(actionName, stateForElement);
            } else if ("CancelProjectionInvite".equals(actionName)) {
                String xmlElement = ArgumentParser.extractXmlElement(requestBody, "RequestId");
                // Pending state is cleared before the cancel, whatever the cancel returns.
                clearPending();
                RequestRecord cancelled = admissionService.cancelRequest(xmlElement);
                completeInvite(xmlElement, cancelled, false);
                return buildConflictXml(actionName, cancelled);
            }
            return ArgumentParser.invalidActionError();
        } catch (RevisionExhaustedException ex) {
            return ArgumentParser.imageRevisionExhaustedError();
        } catch (IllegalArgumentException ex) {
            return ArgumentParser.canvasError(ex.getMessage());
        } catch (Exception ex) {
            logger.error("dlna-cast-extension", "action-failed",
                    "action=" + actionName + " error=" + ex.getClass().getSimpleName()
                            + " message=" + ex.getMessage(), ex);
            return SoapUtils.buildFault("501", ex.getMessage());
        }
    }
}
