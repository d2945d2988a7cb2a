/*
 * Runs one of many small deferred actions, each packed into a single Runnable as a kind code, a
 * target object and an argument. run() switches on the kind, casts target and argument to the
 * types that branch expects, and acts on them. The branches cover seek-map and session updates,
 * RTSP request and response handling, web page sessions, player position updates, forwarding of
 * renderer and frame-processing events, and release work. A kind and its objects must agree: a
 * wrong type fails with ClassCastException when the action runs. No branch keeps state of its own;
 * every effect is made on the target or on the shared objects it reaches.
 */
package app.task;

import playback.events.EventTime;
import playback.events.MediaSourceInfo;
import playback.events.HttpHelpers;
import playback.events.PositionUpdate;
import playback.events.TimelineArray;

import android.app.AlertDialog;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Looper;
import android.view.Window;

import com.pelvilia.receiver.player.iosusb.EncryptedPayload;
import com.pelvilia.receiver.player.iosusb.IosUsbPlayer;
import com.pelvilia.receiver.player.iosusb.MirrorHostSession;
import com.pelvilia.receiver.player.iosusb.MirrorLog;
import com.pelvilia.receiver.webpage.WebPageModule;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerImplInternal;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaClockDiagnosticsListener;
import com.google.android.exoplayer2.MediaClockSnapshot;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.PlayerMessage;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.source.MediaPeriodId;
import com.google.android.exoplayer2.source.rtsp.RtcpFeedbackRequest;
import com.google.android.exoplayer2.source.rtsp.RtcpSenderReportStats;
import com.google.android.exoplayer2.source.rtsp.RtspMediaSource;
import com.google.android.exoplayer2.util.GlUtil;
import com.google.android.exoplayer2.util.Size;
import com.google.android.exoplayer2.util.VideoFrameProcessingException;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.google.android.exoplayer2.video.VideoSize;
import com.jalrobex.labi.cast.receiver.MainActivity;
import com.jalrobex.labi.cast.receiver.R;

import app.playback.ComponentHolder;
import app.playback.PlaybackAdapter;
import app.castplayer.Assertions;
import app.castplayer.NetworkMonitor;
import app.castplayer.Util;
import app.system.WebPageProxyPlayer;
import app.system.WebPageSession;
import app.update.CastSettingsController;
import app.update.ErrorReporter;
import app.update.LegalAcceptanceStore;
import app.update.MediaItemCard;
import app.update.PreferenceChangeListener;
import app.update.PropertyRef;
import app.update.ResourceReleaser;
import app.update.TaskRunner;
import app.cache.net.ExternalMirrorSession;
import app.cache.net.LoadRequest;
import app.cache.net.MatchCondition;
import app.cache.net.ReceiverRuntime;
import app.cache.net.RtspEventHandler;
import app.cache.net.SessionHandle;
import app.runtime.control.ProjectionRequest;
import app.playlist.PlaylistController;
import app.cast.CastReceiver;
import app.cast.OperationKey;
import app.cast.ReceiverEndpoint;
import app.cast.dispatch.LinePatterns;
import com.google.android.exoplayer2.source.rtsp.RtspRequest;
import app.cast.dispatch.PlaybackRange;
import app.cast.dispatch.RtcpFeedbackController;
import app.cast.dispatch.RtpInfoParser;
import app.cast.dispatch.RtspHeaders;
import app.cast.dispatch.RtspSocketWriter;
import app.cast.dispatch.TransportParser;
import loader.LoaderCallback;
import app.capability.PlaybackSession;
import app.capability.MediaSource2;
import app.capability.ReleaseCallback2;
import app.capability.UserNoticeSink;
import app.extraction.SeekMap;
import extractor.UnseekableSeekMap;
import source.SourceInfo;
import audio.SharedExecutor;
import sync.TaskQueue;
import collect.HeaderBlock;
import collect.HeaderMap;
import collect.MediaSession;
import collect.SessionProvider;
import auth.Authenticator;
import track.PendingTrack;
import track.TrackManager;
import frame.FrameListenerHolder;
import frame.FrameProcessorHolder;
import video.VideoState;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each instance is one deferred action: kind picks the branch in run(), and target and argument
 * must hold the types that branch casts them to.
 */
public final class DispatchRunnable implements Runnable {
    /**
     * Values 0 to 28 have their own cases in run(); any other value goes to the default branch,
     * which handles a dialog.
     */
    public final int kind;
    /**
     * The object the action works on; its required type depends on kind.
     */
    public final Object target;
    /**
     * The data for the action, also cast per kind; cases 8 and 11 check it for null, while most
     * other branches use it directly.
     */
    public final Object argument;

    /**
     * General constructor; note that the parameter order is target, argument, then kind.
     */
    public DispatchRunnable(Object obj, Object obj2, int i) {
        this.kind = i;
        this.target = obj;
        this.argument = obj2;
    }

    /**
     * Builds the kind 7 action, which writes bytes to the writer's output when run.
     */
    public DispatchRunnable(RtspSocketWriter writer, byte[] bytes, MediaSession messageLines) {
        this.kind = 7;
        this.target = writer;
        this.argument = bytes;
    }

    /**
     * Every case ends in a return or a throw, so no case falls through into the next one.
     */
    @Override
    public final void run() {
        SeekMap seekMap;
        switch (this.kind) {
            case 0:
                AudioCodecStage audioCodecStage = (AudioCodecStage) this.target;
                SourceInfo sourceInfo = audioCodecStage.pendingSource;
                seekMap = (SeekMap) this.argument;
                // When pendingSource is set, the stage stores an UnseekableSeekMap with unset
                // duration in place of the given map; the duration and isSeekable below are still
                // read from the argument map.
                audioCodecStage.seekMap = sourceInfo == null ? seekMap : new UnseekableSeekMap(C.TIME_UNSET);
                audioCodecStage.durationUs = seekMap.getDurationUs();
                // unseekable is true only for a non-live source of unknown duration; for example
                // live false with duration TIME_UNSET gives true and flags 7, while any known
                // duration gives flags 1.
                audioCodecStage.unseekable = !audioCodecStage.live && seekMap.getDurationUs() == C.TIME_UNSET;
                audioCodecStage.flags = audioCodecStage.unseekable ? 7 : 1;
                audioCodecStage.listener.update(audioCodecStage.durationUs, seekMap.isSeekable(), audioCodecStage.unseekable);
                // prepare() is called only while initialized is false; otherwise the values above
                // are just refreshed.
                if (!audioCodecStage.initialized) {
                    audioCodecStage.prepare();
                    return;
                }
                return;
            case 1:
                CastReceiver castReceiver;
                ReceiverRuntime receiverRuntime = (ReceiverRuntime) this.target;
                ExternalMirrorSession externalMirrorSession = (ExternalMirrorSession) this.argument;
                synchronized (receiverRuntime) {
                    // The check runs under the runtime's lock, so runtimeShell is read together
                    // with the generation it belongs to; an event from a session with another
                    // owner, or with startPosition 3 when startGeneration is already 4, is
                    // dropped.
                    if (externalMirrorSession.owner != receiverRuntime || externalMirrorSession.startPosition != receiverRuntime.startGeneration) {
                        return;
                    }
                    castReceiver = receiverRuntime.runtimeShell;
                }
                // Playback is stopped only if this mirror session is still current and the
                // receiver is still playing this session's format, so a late sender stop leaves a
                // newer item playing.
                if (receiverRuntime.isMirrorCurrent(externalMirrorSession) && castReceiver != null && castReceiver.playerSession.getCurrentMedia() == externalMirrorSession.format) {
                    receiverRuntime.recoveryTaskB.onEvent(externalMirrorSession.device.modelName, "mirror", externalMirrorSession.format, "sender_stop");
                    castReceiver.playerSession.stop(true, null, -1L, -1L);
                }
                // The device's projection request is cancelled whether or not playback was stopped
                // above.
                receiverRuntime.projectionController.cancelRequest(externalMirrorSession.device.deviceId);
                return;
            case 2:
                PlaybackAdapter playbackAdapter = (PlaybackAdapter) this.target;
                playbackAdapter.getClass();
                LoadRequest loadRequest = (LoadRequest) this.argument;
                long positionUs = loadRequest.generation;
                MediaItemCard mediaItemCard = loadRequest.card;
                ReceiverRuntime runtime = (ReceiverRuntime) playbackAdapter.primary;
                // Looks up the playback session for the card's media at the load request's
                // generation.
                PlaybackSession sessionFor = runtime.sessionForMedia(positionUs, (MediaSource2) mediaItemCard.mediaItem);
                ReceiverEndpoint receiverEndpoint = loadRequest.endpoint;
                boolean isSessionCurrent = runtime.isProjectionActive(receiverEndpoint, loadRequest.generation);
                // startSession with the sender-stop reason strings runs only when the projection
                // for this endpoint and generation is still active and a session exists whose
                // state is not 10.
                if (isSessionCurrent && sessionFor != null && sessionFor.getPlaybackState() != 10) {
                    ((ReceiverRuntime) playbackAdapter.primary).startSession((OperationKey) mediaItemCard.identity, loadRequest.timestamp, (String) playbackAdapter.secondary, "external.video.stop", "senderStopped", "sender_stop");
                }
                // As in kind 1, the device's projection request is cancelled in every case.
                runtime.projectionController.cancelRequest(receiverEndpoint.deviceId);
                return;
            case 3:
                PlaylistController playlistController = (PlaylistController) this.target;
                // pending is cleared before load(), so anything load() checks sees it as false.
                playlistController.pending = false;
                playlistController.load((Uri) this.argument);
                return;
            case 4:
                com.google.android.exoplayer2.source.rtsp.a_2 rtspMessageChannel = (com.google.android.exoplayer2.source.rtsp.a_2) this.target;
                HeaderBlock headerBlock = (HeaderBlock) this.argument;
                com.google.android.exoplayer2.source.rtsp.c_2 rtspClient = rtspMessageChannel.b;
                // The whole header block goes to c_2.e before any parsing, for responses and
                // requests alike.
                com.google.android.exoplayer2.source.rtsp.c_2.e(rtspClient, headerBlock);
                Pattern pattern = LinePatterns.REQUEST_LINE;
                // A first line matching RESPONSE_LINE is handled as a response; anything else goes
                // to the request branch below, which asserts REQUEST_LINE matches.
                if (LinePatterns.RESPONSE_LINE.matcher((CharSequence) headerBlock.get(0)).matches()) {
                    // A response to a request sent earlier.
                    Matcher matcher = LinePatterns.RESPONSE_LINE.matcher((CharSequence) headerBlock.get(0));
                    Assertions.checkState(matcher.matches());
                    String statusText = matcher.group(1);
                    statusText.getClass();
                    // A non-numeric status text throws NumberFormatException here, outside the try
                    // below, so it is not turned into a playback error.
                    int statusCode = Integer.parseInt(statusText);
                    // The first empty line splits headers from body; it must come after the status
                    // line, so a blank line at index 0 or none at all (-1) fails checkState.
                    int indexOf = headerBlock.indexOf("");
                    Assertions.checkState(indexOf > 0);
                    RuntimeStateHolder responseHeadersBuilder = new RuntimeStateHolder(11);
                    responseHeadersBuilder.addHeaders(headerBlock.subList(1, indexOf));
                    // Headers are the lines from 1 up to the blank line, and the body is the lines
                    // after it joined with HEADER_SEPARATOR; for example [status, "CSeq: 5", "",
                    // a, b] gives one header and the body a, separator, b.
                    OverlayMessage overlayMessage = new OverlayMessage(statusCode, new RtspHeaders(responseHeadersBuilder), new ProjectionRequest(LinePatterns.HEADER_SEPARATOR, 2).join(headerBlock.subList(indexOf + 1, headerBlock.size())));
                    RtspHeaders rtspHeaders = (RtspHeaders) overlayMessage.headers;
                    String cseq = rtspHeaders.get("CSeq");
                    Assertions.checkNotNull(cseq);
                    int responseCseq = Integer.parseInt(cseq);
                    // A response whose CSeq has no pending entry is ignored; a matched entry is
                    // removed before handling, so a repeated response with the same CSeq is
                    // ignored too.
                    RtspRequest pendingRequest = (RtspRequest) com.google.android.exoplayer2.source.rtsp.c_2.c(rtspClient).get(responseCseq);
                    if (pendingRequest != null) {
                        com.google.android.exoplayer2.source.rtsp.c_2.c(rtspClient).remove(responseCseq);
                        int responseCode = overlayMessage.statusCode;
                        int method = pendingRequest.method;
                        try {
                            // On 200, methods 1, 3, 7, 8, 9, 11 and 12 need nothing more; the
                            // others parse their own headers and call a different callback on the
                            // channel, and an unknown method throws IllegalStateException, which
                            // the catches below do not take.
                            if (responseCode == 200) {
                                switch (method) {
                                    case 1:
                                    case 3:
                                    case 7:
                                    case 8:
                                    case 9:
                                    case 11:
                                    case 12:
                                        return;
                                    case 2:
                                        // Method 2 parses the body with TransportParser and sends
                                        // it together with the response headers.
                                        rtspMessageChannel.a(new EncryptedPayload(rtspHeaders, TransportParser.parse((String) overlayMessage.body), 7));
                                        return;
                                    case 4:
                                        // Method 4 reads the Public header through parseMethods.
                                        rtspMessageChannel.b(new RuntimeStateHolder(LinePatterns.parseMethods(rtspHeaders.get("Public"))));
                                        return;
                                    case 5:
                                        rtspMessageChannel.c();
                                        return;
                                    case 6:
                                        String range = rtspHeaders.get("Range");
                                        // A missing Range header falls back to
                                        // PlaybackRange.DEFAULT.
                                        PlaybackRange playbackRange = range == null ? PlaybackRange.DEFAULT : PlaybackRange.parse(range);
                                        MediaSession rtpInfo;
                                        // A malformed RTP-Info header is not fatal:
                                        // ParserException yields an empty list and the range is
                                        // still delivered.
                                        try {
                                            String rtpInfoHeader = rtspHeaders.get("RTP-Info");
                                            rtpInfo = rtpInfoHeader == null ? HeaderBlock.empty() : RtpInfoParser.parse(com.google.android.exoplayer2.source.rtsp.c_2.b(rtspClient), rtpInfoHeader);
                                        } catch (ParserException e) {
                                            rtpInfo = HeaderBlock.empty();
                                        }
                                        rtspMessageChannel.d(new EncryptedPayload(playbackRange, rtpInfo));
                                        return;
                                    case 10:
                                        String sessionHeader = rtspHeaders.get("Session");
                                        String transport = rtspHeaders.get("Transport");
                                        // Method 10 needs both Session and Transport; missing
                                        // either raises ParserException, which the catch below
                                        // reports as RtspPlaybackException.
                                        if (sessionHeader == null || transport == null) {
                                            throw ParserException.b("Missing mandatory session or transport header", null);
                                        }
                                        rtspMessageChannel.e(new EncryptedPayload(LinePatterns.parseSession(sessionHeader), transport, 10));
                                        return;
                                    default:
                                        throw new IllegalStateException();
                                }
                            } else if (responseCode != 401) {
                                if (responseCode == 461) {
                                    String message = LinePatterns.methodName(method) + " " + responseCode;
                                    String requestTransport = pendingRequest.headers.get("Transport");
                                    // For a 461 the pending request must carry a Transport header,
                                    // whatever its method, or checkNotNull fails.
                                    Assertions.checkNotNull(requestTransport);
                                    // Only a method 10 request whose Transport lacks "TCP" gets
                                    // RtspUdpUnsupportedTransportException; every other 461 gets a
                                    // plain RtspPlaybackException.
                                    com.google.android.exoplayer2.source.rtsp.c_2.d(rtspClient, (method != 10 || requestTransport.contains("TCP")) ? new RtspMediaSource.RtspPlaybackException(message) : new RtspMediaSource.RtspUdpUnsupportedTransportException(message));
                                    return;
                                } else if (responseCode != 301 && responseCode != 302) {
                                    com.google.android.exoplayer2.source.rtsp.c_2.d(rtspClient, new RtspMediaSource.RtspPlaybackException(LinePatterns.methodName(method) + " " + responseCode));
                                    return;
                                } else {
                                    // On redirect R is set to 0 unless it is -1, and all pending
                                    // requests are cleared, so late responses to them are dropped
                                    // by the lookup above.
                                    if (rtspClient.R != -1) {
                                        rtspClient.R = 0;
                                    }
                                    com.google.android.exoplayer2.source.rtsp.c_2.c(rtspClient).clear();
                                    String location = rtspHeaders.get("Location");
                                    // A redirect without a Location header is reported through B
                                    // and goes no further.
                                    if (location == null) {
                                        rtspClient.B.c("Redirection without new location.", null);
                                        return;
                                    }
                                    rtspClient.K = Uri.parse(location);
                                    Authenticator extractAuthenticator = LinePatterns.extractAuthenticator(com.google.android.exoplayer2.source.rtsp.c_2.b(rtspClient));
                                    // A non-null result replaces M; a null result leaves M as it
                                    // was.
                                    if (extractAuthenticator != null) {
                                        rtspClient.M = extractAuthenticator;
                                    }
                                    com.google.android.exoplayer2.source.rtsp.c_2.a(rtspClient).c(com.google.android.exoplayer2.source.rtsp.c_2.b(rtspClient), rtspClient.N);
                                    return;
                                }
                            } else if (rtspClient.M != null && !rtspClient.U) {
                                HeaderBlock authenticateHeaders = rtspHeaders.values.get(RtspHeaders.canonicalName("WWW-Authenticate"));
                                if (!authenticateHeaders.isEmpty()) {
                                    // Each parsed WWW-Authenticate value is stored in Q and the
                                    // loop stops at the first with scheme 2, so Q ends as that
                                    // value, or as the last one when none has scheme 2.
                                    for (int index = 0; index < authenticateHeaders.size() && (rtspClient.Q = LinePatterns.parseAuthenticate((String) authenticateHeaders.get(index))).scheme != 2; index++) {
                                    }
                                    com.google.android.exoplayer2.source.rtsp.c_2.a(rtspClient).b();
                                    rtspClient.U = true;
                                    return;
                                }
                                // A 401 with no WWW-Authenticate value is a ParserException,
                                // reported by the catch below.
                                throw ParserException.b("Missing WWW-Authenticate header in a 401 response.", null);
                            } else {
                                com.google.android.exoplayer2.source.rtsp.c_2.d(rtspClient, new RtspMediaSource.RtspPlaybackException(LinePatterns.methodName(method) + " " + responseCode));
                                return;
                            }
                        } catch (IllegalArgumentException e) {
                            com.google.android.exoplayer2.source.rtsp.c_2.d(rtspClient, new RtspMediaSource.RtspPlaybackException(e));
                            return;
                        } catch (ParserException e) {
                            com.google.android.exoplayer2.source.rtsp.c_2.d(rtspClient, new RtspMediaSource.RtspPlaybackException(e));
                            return;
                        }
                    }
                    return;
                }
                // A request from the server; it is answered with 405.
                Matcher requestMatcher = LinePatterns.REQUEST_LINE.matcher((CharSequence) headerBlock.get(0));
                Assertions.checkState(requestMatcher.matches());
                String requestMethod = requestMatcher.group(1);
                requestMethod.getClass();
                LinePatterns.validateVersion(requestMethod);
                String requestUri = requestMatcher.group(2);
                requestUri.getClass();
                Uri.parse(requestUri);
                int separatorIndex = headerBlock.indexOf("");
                // Same blank-line rule as for responses: a request with no header-body separator
                // after its first line fails checkState.
                Assertions.checkState(separatorIndex > 0);
                RuntimeStateHolder requestHeadersBuilder = new RuntimeStateHolder(11);
                requestHeadersBuilder.addHeaders(headerBlock.subList(1, separatorIndex));
                RtspHeaders requestHeaders = requestHeadersBuilder.createLoader();
                new ProjectionRequest(LinePatterns.HEADER_SEPARATOR, 2).join(headerBlock.subList(separatorIndex + 1, headerBlock.size()));
                String requestCseqText = requestHeaders.get("CSeq");
                requestCseqText.getClass();
                // The request's CSeq is echoed in the rejection; a missing CSeq throws
                // NullPointerException at getClass().
                int requestSequence = Integer.parseInt(requestCseqText);
                com.google.android.exoplayer2.source.rtsp.b_2 rtspSessionState = rtspClient.J;
                com.google.android.exoplayer2.source.rtsp.c_2 sessionClient = rtspSessionState.c;
                // The rejection headers are built from the request's CSeq plus D and N of the
                // session client, with an empty body.
                OverlayMessage rejection = new OverlayMessage(405, new RuntimeStateHolder(requestSequence, sessionClient.D, sessionClient.N).createLoader(), "");
                RtspHeaders rejectionHeaders = (RtspHeaders) rejection.headers;
                Assertions.checkState(rejectionHeaders.get("CSeq") != null);
                SessionProvider sessionProvider = new SessionProvider();
                int rejectionCode = rejection.statusCode;
                // Maps a status code to its RTSP reason phrase; here the code is always 405,
                // giving "Method Not Allowed", and an unmapped code would throw
                // IllegalArgumentException.
                String reasonPhrase = rejectionCode != 200 ? rejectionCode != 461 ? rejectionCode != 500 ? rejectionCode != 505 ? rejectionCode != 301 ? rejectionCode != 302 ? rejectionCode != 400 ? rejectionCode != 401 ? rejectionCode != 404 ? rejectionCode != 405 ? rejectionCode != 454 ? rejectionCode != 455 ? rejectionCode != 456 ? rejectionCode != 457 ? null : "Invalid Range" : "Header Field Not Valid" : "Method Not Valid In This State" : "Session Not Found" : "Method Not Allowed" : "Not Found" : "Unauthorized" : "Bad Request" : "Move Temporarily" : "Move Permanently" : "RTSP Version Not Supported" : "Internal Server Error" : "Unsupported Transport" : "OK";
                if (reasonPhrase == null) {
                    throw new IllegalArgumentException();
                }
                // The lines are the status line, one "Name: value" line for each value of each
                // header, a blank line and the body; with CSeq 7 they start "RTSP/1.0 405 Method
                // Not Allowed" and include "CSeq: 7".
                sessionProvider.add(Util.format("%s %s %s", "RTSP/1.0", Integer.valueOf(rejectionCode), reasonPhrase));
                HeaderMap headerMap = rejectionHeaders.toMap();
                Iterator keyIterator = headerMap.keySet().iterate();
                while (keyIterator.hasNext()) {
                    String headerName = (String) keyIterator.next();
                    HeaderBlock headerValues = headerMap.get(headerName);
                    for (int valueIndex = 0; valueIndex < headerValues.size(); valueIndex++) {
                        sessionProvider.add(Util.format("%s: %s", headerName, headerValues.get(valueIndex)));
                    }
                }
                sessionProvider.add("");
                sessionProvider.add((String) rejection.body);
                MediaSession responseLines = sessionProvider.build();
                com.google.android.exoplayer2.source.rtsp.c_2.e(sessionClient, responseLines);
                sessionClient.L.b(responseLines);
                // The session's a is raised to at least the server's CSeq plus one: a of 4 with
                // CSeq 9 becomes 10, while a of 12 stays 12.
                rtspSessionState.a = Math.max(rtspSessionState.a, requestSequence + 1);
                return;
            case 5:
                ((RtcpFeedbackController) this.target).owner.listener.onRtcpSenderReport((RtcpSenderReportStats) this.argument);
                return;
            case 6:
                ((RtcpFeedbackController) ((EncryptedPayload) this.target).second).notifySent((RtcpFeedbackRequest) this.argument);
                return;
            case 7:
                RtspSocketWriter rtspSocketWriter = (RtspSocketWriter) this.target;
                byte[] bytes = (byte[]) this.argument;
                rtspSocketWriter.getClass();
                try {
                    // Writes the whole array; an exception on a connection already marked closed
                    // ends the action without effect.
                    rtspSocketWriter.output.write(bytes);
                    return;
                } catch (Exception e) {
                    if (rtspSocketWriter.connection.closed) {
                        return;
                    }
                    com.google.android.exoplayer2.source.rtsp.a_2 messageListener = rtspSocketWriter.connection.messageListener;
                    return;
                }
            case 8:
                WebPageProxyPlayer webPageProxyPlayer = (WebPageProxyPlayer) this.target;
                webPageProxyPlayer.getClass();
                MatchCondition matchCondition = (MatchCondition) this.argument;
                if (matchCondition != null && matchCondition.isReady()) {
                    long conditionPosition = matchCondition.position;
                    // The engine is stopped only for a ready condition whose position is 0 or
                    // less, or not yet passed by the player; with condition 5000 a player at 4000
                    // stops it, a player at 6000 does not.
                    if (conditionPosition <= 0L || webPageProxyPlayer.position <= conditionPosition) {
                        WebPageSession engine = webPageProxyPlayer.engine;
                        if (engine != null && matchCondition.isReady()) {
                            engine.stop();
                        }
                    }
                }
                return;
            case 9:
                WebPageSession webSession;
                WebPageProxyPlayer proxyPlayer = (WebPageProxyPlayer) this.target;
                SessionHandle sessionHandle = (SessionHandle) this.argument;
                // A released player, or one without an engine, ignores the handle; otherwise the
                // handle becomes the engine's listener.
                if (proxyPlayer.released || (webSession = proxyPlayer.engine) == null) {
                    return;
                }
                webSession.listener = sessionHandle;
                return;
            case 10:
                // Shows the web page notice; see showWebPageError.
                showWebPageError();
                return;
            case 11:
                WebPageSession webPageSession = (WebPageSession) this.target;
                webPageSession.getClass();
                Throwable failure;
                // close() may throw; a failure stored before close is kept over the new exception,
                // and only an empty slot takes the new one.
                try {
                    webPageSession.close();
                    failure = webPageSession.failure;
                } catch (RuntimeException | LinkageError e) {
                    if (webPageSession.failure == null) {
                        webPageSession.failure = e;
                    }
                    failure = webPageSession.failure;
                }
                // The callback, if given, gets onReleased only when no failure is recorded, else
                // onError with it; a RuntimeException from the callback is swallowed.
                ReleaseCallback2 releaseCallback = (ReleaseCallback2) this.argument;
                if (releaseCallback != null) {
                    try {
                        if (failure == null) {
                            releaseCallback.onReleased();
                            return;
                        } else {
                            releaseCallback.onError(failure);
                            return;
                        }
                    } catch (RuntimeException e) {
                        return;
                    }
                }
                return;
            case 12:
                // Reads the monitor's current state and hands it to the callback.
                int state = ((NetworkMonitor) this.target).getState();
                ((LoaderCallback) this.argument).accept(state);
                return;
            case 13:
                com.google.android.exoplayer2.ExoPlayerImpl playerImpl = (com.google.android.exoplayer2.ExoPlayerImpl) this.target;
                PositionUpdate positionUpdate = (PositionUpdate) this.argument;
                // H is lowered by the update's delta, and the rest runs only when it reaches 0;
                // with H at 3 and delta 1 it becomes 2 and nothing more happens, though I, J and K
                // are still updated.
                playerImpl.H -= positionUpdate.delta;
                if (positionUpdate.hasNewPosition) {
                    playerImpl.I = positionUpdate.newPosition;
                    playerImpl.J = true;
                }
                if (positionUpdate.hasSpeedChange) {
                    playerImpl.K = positionUpdate.speed;
                }
                if (playerImpl.H == 0) {
                    Timeline timeline = positionUpdate.eventTime.timeline;
                    // u0 and v0 are reset to -1 and 0 only when p() is false for the timeline in
                    // t0 and true for the incoming one.
                    if (!playerImpl.t0.timeline.p() && timeline.p()) {
                        playerImpl.u0 = -1;
                        playerImpl.v0 = 0L;
                    }
                    // When p() is false the incoming timeline must be a TimelineArray whose
                    // entries are assigned in order to the items of o; the counts must match or
                    // checkArgument throws.
                    if (!timeline.p()) {
                        List<? extends Timeline> timelines = Arrays.asList(((TimelineArray) timeline).timelines);
                        Assertions.checkArgument(timelines.size() == playerImpl.o.size());
                        for (int index = 0; index < timelines.size(); index++) {
                            ((MediaSourceInfo) playerImpl.o.get(index)).timeline = timelines.get(index);
                        }
                    }
                    boolean positionChanged = false;
                    long discontinuityPositionUs = C.TIME_UNSET;
                    // positionChanged needs J set and a period id or position that differs from
                    // t0.
                    if (playerImpl.J) {
                        if (!positionUpdate.eventTime.mediaPeriodId.equals(playerImpl.t0.mediaPeriodId) || positionUpdate.eventTime.positionUs != playerImpl.t0.playbackPositionUs) {
                            positionChanged = true;
                        }
                        if (positionChanged) {
                            // When p() and the period id's a() are both false, the position is the
                            // period position plus positionInWindowUs filled into n by g;
                            // 2,000,000 plus 500,000 gives 2,500,000. Otherwise the raw position
                            // is used.
                            if (!timeline.p() && !positionUpdate.eventTime.mediaPeriodId.a()) {
                                EventTime eventTime = positionUpdate.eventTime;
                                MediaPeriodId mediaPeriodId = eventTime.mediaPeriodId;
                                long periodPositionUs = eventTime.positionUs;
                                Object periodUid = mediaPeriodId.a;
                                HttpHelpers periodWindow = playerImpl.n;
                                timeline.g(periodUid, periodWindow);
                                discontinuityPositionUs = periodPositionUs + periodWindow.positionInWindowUs;
                            } else {
                                discontinuityPositionUs = positionUpdate.eventTime.positionUs;
                            }
                        }
                    }
                    // J is cleared before z() is called, so a later update must bring its own new
                    // position to set it again.
                    playerImpl.J = false;
                    playerImpl.z(positionUpdate.eventTime, 1, playerImpl.K, positionChanged, playerImpl.I, discontinuityPositionUs, -1, false);
                    return;
                }
                return;
            case 14:
                ((MediaClockDiagnosticsListener) this.target).onMediaClockSnapshot((MediaClockSnapshot) this.argument);
                return;
            case 15:
                PlayerMessage playerMessage = (PlayerMessage) this.argument;
                ((ExoPlayerImplInternal) this.target).getClass();
                try {
                    synchronized (playerMessage) {
                    }
                    try {
                        playerMessage.a.u(playerMessage.d, playerMessage.e);
                    } finally {
                        // b(true) is in finally, so it is called even when delivery throws; an
                        // ExoPlaybackException is then logged and rethrown as a RuntimeException
                        // on the running thread.
                        playerMessage.b(true);
                    }
                    return;
                } catch (ExoPlaybackException e) {
                    Assertions.logError("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", e);
                    throw new RuntimeException(e);
                }
            case 16:
                // Cases 16 to 19 share one shape: target is an EncryptedPayload whose second field
                // is the renderer event listener, and the argument is the single event value
                // forwarded to it.
                EncryptedPayload videoSizeDispatcher = (EncryptedPayload) this.target;
                videoSizeDispatcher.getClass();
                int videoSizeSdkInt = Util.sdkInt;
                ((VideoRendererEventListener) videoSizeDispatcher.second).onVideoSizeChanged((VideoSize) this.argument);
                return;
            case 17:
                EncryptedPayload videoDecoderDispatcher = (EncryptedPayload) this.target;
                videoDecoderDispatcher.getClass();
                int videoDecoderSdkInt = Util.sdkInt;
                ((VideoRendererEventListener) videoDecoderDispatcher.second).d((String) this.argument);
                return;
            case 18:
                EncryptedPayload videoErrorDispatcher = (EncryptedPayload) this.target;
                videoErrorDispatcher.getClass();
                int videoErrorSdkInt = Util.sdkInt;
                ((VideoRendererEventListener) videoErrorDispatcher.second).a((Exception) this.argument);
                return;
            case 19:
                EncryptedPayload audioDecoderDispatcher = (EncryptedPayload) this.target;
                audioDecoderDispatcher.getClass();
                int audioDecoderSdkInt = Util.sdkInt;
                ((AudioRendererEventListener) audioDecoderDispatcher.second).i((String) this.argument);
                return;
            case 20:
                AudioTrack audioTrack = (AudioTrack) this.target;
                TaskQueue taskQueue = (TaskQueue) this.argument;
                try {
                    // The track is flushed and then released; the finally block drains the queue
                    // and drops one SharedExecutor reference even if flush or release throws.
                    audioTrack.flush();
                    audioTrack.release();
                    return;
                } finally {
                    taskQueue.drain();
                    // The decrement and shutdown happen under SharedExecutor.LOCK, so two releases
                    // never read the same count; when it falls from 1 to 0 the executor is shut
                    // down and set to null.
                    synchronized (SharedExecutor.LOCK) {
                        int remaining = SharedExecutor.refCount - 1;
                        SharedExecutor.refCount = remaining;
                        if (remaining == 0) {
                            SharedExecutor.executor.shutdown();
                            SharedExecutor.executor = null;
                        }
                    }
                }
            case 21:
                PendingTrack pendingTrack = (PendingTrack) this.target;
                TrackManager trackManager = pendingTrack.manager;
                // A track is created only while the manager's refCount is not 0 and this pending
                // track was not released; otherwise the format is ignored.
                if (trackManager.refCount == 0 || pendingTrack.released) {
                    return;
                }
                Looper looper = trackManager.looper;
                looper.getClass();
                // The looper must be non-null (getClass throws otherwise); the new track is kept
                // on the pending track and the pending track is added to the manager's pending
                // list.
                pendingTrack.track = trackManager.createTrack(looper, pendingTrack.callback, (Format) this.argument, false);
                trackManager.pending.add(pendingTrack);
                return;
            case 22:
                ((FrameListenerHolder) this.target).listener.onError(VideoFrameProcessingException.a((Exception) this.argument, C.TIME_UNSET));
                return;
            case 23:
                FrameProcessorHolder frameProcessorHolder = (FrameProcessorHolder) this.target;
                frameProcessorHolder.getClass();
                frameProcessorHolder.listener.onError(VideoFrameProcessingException.a((InterruptedException) this.argument, C.TIME_UNSET));
                return;
            case 24:
                com.google.android.exoplayer2.effect.a_2 frameEffectPipeline = (com.google.android.exoplayer2.effect.a_2) this.target;
                frameEffectPipeline.getClass();
                frameEffectPipeline.i.onDecoderError(VideoFrameProcessingException.a((GlUtil.GlException) this.argument, C.TIME_UNSET));
                return;
            case 25:
                com.google.android.exoplayer2.effect.a_2 effectPipeline = (com.google.android.exoplayer2.effect.a_2) this.target;
                Size size = (Size) this.argument;
                RtspEventHandler rtspEventHandler = effectPipeline.i;
                int width = size.a;
                int height = size.b;
                // The size is applied only if the handler's generation still equals the player's
                // currentGeneration, so a size from an older generation is dropped; a surface must
                // exist at that point.
                if (rtspEventHandler.generation == ((VideoState) rtspEventHandler.player).currentGeneration) {
                    Assertions.checkStateNotNull(((VideoState) rtspEventHandler.player).surface);
                    VideoState videoState = (VideoState) rtspEventHandler.player;
                    // Stored with 0 rotation and a pixel ratio of 1.0, and sizeChanged marks it
                    // for later use.
                    videoState.videoSize = new VideoSize(width, height, 0, 1.0f);
                    videoState.sizeChanged = true;
                    return;
                }
                return;
            case 26:
                MirrorHostSession mirrorHostSession = (MirrorHostSession) this.target;
                IosUsbPlayer iosUsbPlayer = (IosUsbPlayer) this.argument;
                mirrorHostSession.getClass();
                try {
                    iosUsbPlayer.retire();
                    // retired copies the player's terminated flag after retire(); if retire
                    // throws, the failure is logged under IOS_USB_RELEASE_PENDING and retired is
                    // left unchanged.
                    mirrorHostSession.retired = iosUsbPlayer.terminated;
                    return;
                } catch (RuntimeException e) {
                    MirrorLog.logFailure("IOS_USB_RELEASE_PENDING");
                    return;
                }
            case 27:
                ((LegalAcceptanceStore) this.target).prefs.unregisterOnSharedPreferenceChangeListener((PreferenceChangeListener) this.argument);
                return;
            case 28:
                ResourceReleaser resourceReleaser = (ResourceReleaser) this.target;
                Runnable runnable = (Runnable) this.argument;
                CopyOnWriteArrayList activeTasks = TaskRunner.activeTasks;
                try {
                    // The releaser runs first; in finally it is removed from
                    // TaskRunner.activeTasks only if isReleased() reports true, so an unfinished
                    // releaser stays listed.
                    resourceReleaser.run();
                    return;
                } finally {
                    if (resourceReleaser.isReleased()) {
                        activeTasks.remove(resourceReleaser);
                    }
                    try {
                        // The follow-up runnable runs even if the releaser throws, and its runtime
                        // or linkage errors are logged rather than thrown.
                        runnable.run();
                    } catch (LinkageError | RuntimeException e) {
                        ErrorReporter.logError("release-callback", e);
                    }
                }
            default:
                ComponentHolder componentHolder = (ComponentHolder) this.target;
                // The stored dialog is cleared only if it is the same one passed as argument, so a
                // newer dialog is kept; window flags are applied again in every case.
                if (((AlertDialog) componentHolder.source) == ((AlertDialog) this.argument)) {
                    componentHolder.source = null;
                }
                CastSettingsController activityHolder = (CastSettingsController) componentHolder.store;
                PropertyRef[] propertyRefs = MainActivity.propertyRefs;
                activityHolder.activity.applyWindowFlags();
                return;
        }
    }

    /**
     * Picks the low-memory notice when reason is "lowMemory" and the unavailable notice for any
     * other reason, including null. The notice goes to the active session's dialog window only if
     * the session is active and its dialog is showing, else window stays null. rejectNoticePending
     * is cleared under the module's lock in finally, whether showing succeeds or fails.
     */
    private final void showWebPageError() {
        WebPageModule webPageModule = (WebPageModule) this.target;
        String reason = (String) this.argument;
        webPageModule.getClass();
        try {
            // String resource ids of the low-memory and unavailable notices.
            int messageId = ("lowMemory".equals(reason) ? R.string.web_page_low_memory : R.string.web_page_unavailable);
            WebPageSession webPageSession = webPageModule.activeChannel;
            UserNoticeSink userNoticeSink = webPageModule.userNoticeSink;
            String string = webPageModule.appContext.getString(messageId);
            // The notice key follows the same choice as the resource id, so key and text always
            // match.
            OverlayMessage overlayMessage = OverlayMessage.create("lowMemory".equals(reason) ? "web_page_low_memory" : "web_page_unavailable", string);
            Window window = null;
            if ((webPageSession != null && webPageSession.isActive()) && webPageSession.dialog != null && webPageSession.dialog.isShowing()) {
                window = webPageSession.dialog.getWindow();
            }
            userNoticeSink.show(overlayMessage, window);
        } catch (RuntimeException e) {
            // A notice that cannot be shown is dropped.
        } finally {
            synchronized (webPageModule) {
                webPageModule.rejectNoticePending = false;
            }
        }
    }
}
