package cast.extension;

import app.access.CastSessionOwner;
import app.capability.MediaSource2;
import app.capability.MediaType;
import app.capability.PlaybackRequest;
import app.capability.PlaybackSession;
import app.cast.CastLog;

import java.util.Locale;

/**
 * The DLNA media renderer: UPnP AVTransport:1 for instance 0, the actions that the SCPD in
 * DlnaHttpServer lists. SetAVTransportURI loads the media into the playback session at the speed
 * that speed continuity carries over; Play, Pause, Stop and Seek drive it; the Get* actions report
 * its state with the same rules as the LastChange event.
 */
public final class DlnaRenderer implements UpnpService {
    public final PlaybackSession player;
    public final UpnpEventPublisher events;
    public final SpeedContinuityController speedContinuity;
    /** Loads and Play, Pause, Stop and Seek go to the player through the AVTransport route. */
    public final MediaRoute route;
    public String currentUri = "";
    public String currentMetadata = "";
    public String nextUri = "";
    public String nextMetadata = "";

    public DlnaRenderer(PlaybackSession player, UpnpEventPublisher events, CastLog logger, long speedWindowMs) {
        this.player = player;
        this.events = events;
        this.speedContinuity = new SpeedContinuityController(player, logger, speedWindowMs);
        this.route = new MediaRoute(player, logger);
    }

    @Override
    public final String getServiceType() { return "urn:schemas-upnp-org:service:AVTransport:1"; }

    @Override
    public final boolean supportsAction(String action) {
        return "SetAVTransportURI".equals(action) || "SetNextAVTransportURI".equals(action)
                || "Play".equals(action) || "Pause".equals(action) || "Stop".equals(action)
                || "Seek".equals(action) || "GetPositionInfo".equals(action)
                || "GetTransportInfo".equals(action) || "GetMediaInfo".equals(action)
                || "GetTransportSettings".equals(action) || "GetDeviceCapabilities".equals(action)
                || "GetCurrentTransportActions".equals(action) || "Next".equals(action)
                || "Previous".equals(action) || "SetPlayMode".equals(action)
                || "Record".equals(action) || "SetRecordQualityMode".equals(action);
    }

    @Override
    public final synchronized String handleAction(String action, String body) {
        String svcType = getServiceType();
        String instanceId = DlnaUtils.extractXmlElement(body, "InstanceID");
        // An empty or "0" InstanceID is accepted; any other value is answered with fault 718.
        if (instanceId.length() != 0 && !"0".equals(instanceId)) {
            return SoapUtils.buildFault("718", "The specified instanceID is invalid for this AVTransport");
        }
        try {
            if ("SetAVTransportURI".equals(action)) {
                String uri = DlnaUtils.extractXmlElement(body, "CurrentURI").trim();
                if (uri.length() == 0) {
                    return SoapUtils.buildFault("402", "Invalid Args");
                }
                load(uri, DlnaUtils.extractXmlElement(body, "CurrentURIMetaData"));
                return SoapUtils.buildResponse(action, svcType, "");
            } else if ("SetNextAVTransportURI".equals(action)) {
                nextUri = DlnaUtils.extractXmlElement(body, "NextURI").trim();
                nextMetadata = DlnaUtils.extractXmlElement(body, "NextURIMetaData");
                if (nextUri.length() > 0) {
                    speedContinuity.onPrepareNext(CastSessionOwner.fromDidl(nextMetadata).resolveMedia(nextUri));
                }
                return SoapUtils.buildResponse(action, svcType, "");
            } else if ("Play".equals(action)) {
                // A missing or unparseable Speed plays at the current speed.
                String speedText = DlnaUtils.extractXmlElement(body, "Speed");
                float speed = 0F;
                try {
                    speed = Float.parseFloat(speedText.trim());
                } catch (NumberFormatException ignored) { }
                // Play from STOPPED replays the current URI: the stop released the player's media.
                int state = player.getPlaybackState();
                if (currentUri.length() > 0 && (state == 7 || state == 8)) {
                    load(currentUri, currentMetadata);
                }
                if (!route.sendCommand("Play", currentUri, speed)) {
                    return DlnaUtils.immediateTransitionError();
                }
                events.scheduleNotify();
                return SoapUtils.buildResponse(action, svcType, "");
            } else if ("Pause".equals(action)) {
                if (player.getCurrentMedia() == null) {
                    return DlnaUtils.immediateTransitionError();
                }
                route.sendCommand("Pause", currentUri, 0F);
                events.scheduleNotify();
                return SoapUtils.buildResponse(action, svcType, "");
            } else if ("Stop".equals(action)) {
                route.sendCommand("Stop", currentUri, 0F);
                events.scheduleNotify();
                return SoapUtils.buildResponse(action, svcType, "");
            } else if ("Seek".equals(action)) {
                String unit = DlnaUtils.extractXmlElement(body, "Unit");
                String target = DlnaUtils.extractXmlElement(body, "Target");
                long positionMs;
                if ("REL_TIME".equals(unit) || "ABS_TIME".equals(unit)) {
                    positionMs = parseTime(target);
                } else if ("TRACK_NR".equals(unit) && "1".equals(target.trim())) {
                    // There is one track, so track 1 means its start.
                    positionMs = 0L;
                } else {
                    positionMs = -1L;
                }
                if (positionMs < 0L || player.getCurrentMedia() == null && route.pendingAttempt == null) {
                    return DlnaUtils.invalidSeekTargetError();
                }
                route.seek(positionMs);
                events.scheduleNotify();
                return SoapUtils.buildResponse(action, svcType, "");
            } else if ("GetPositionInfo".equals(action)) {
                // The session's ticker polls its adapter only while it prepares or buffers; the
                // playing position is read from the adapter here.
                player.pollPosition();
                MediaSource2 media;
                long positionMs;
                synchronized (player) {
                    media = player.currentMedia;
                    positionMs = player.positionMs;
                }
                String uri = media == null ? "" : media.uri;
                String duration = DlnaUtils.formatDuration(media == null ? 0L : player.getDuration());
                String position = DlnaUtils.formatDuration(media == null ? 0L : positionMs);
                return SoapUtils.buildResponse(action, svcType,
                        "<Track>" + (media == null ? "0" : "1") + "</Track>"
                                + "<TrackDuration>" + duration + "</TrackDuration>"
                                + "<TrackMetaData>" + SoapUtils.escapeXml(metadataFor(media)) + "</TrackMetaData>"
                                + "<TrackURI>" + SoapUtils.escapeXml(uri) + "</TrackURI>"
                                + "<RelTime>" + position + "</RelTime>"
                                + "<AbsTime>" + position + "</AbsTime>"
                                + "<RelCount>2147483647</RelCount>"
                                + "<AbsCount>2147483647</AbsCount>");
            } else if ("GetTransportInfo".equals(action)) {
                return SoapUtils.buildResponse(action, svcType,
                        "<CurrentTransportState>" + transportState(player.getCurrentMedia(), player.getPlaybackState())
                                + "</CurrentTransportState>"
                                + "<CurrentTransportStatus>OK</CurrentTransportStatus>"
                                + "<CurrentSpeed>" + DlnaUtils.formatFloat(player.getPlaybackSpeed()) + "</CurrentSpeed>");
            } else if ("GetMediaInfo".equals(action)) {
                MediaSource2 media = player.getCurrentMedia();
                return SoapUtils.buildResponse(action, svcType,
                        "<NrTracks>" + (media == null ? "0" : "1") + "</NrTracks>"
                                + "<MediaDuration>" + DlnaUtils.formatDuration(media == null ? 0L : player.getDuration())
                                + "</MediaDuration>"
                                + "<CurrentURI>" + SoapUtils.escapeXml(media == null ? "" : media.uri) + "</CurrentURI>"
                                + "<CurrentURIMetaData>" + SoapUtils.escapeXml(metadataFor(media)) + "</CurrentURIMetaData>"
                                + "<NextURI>" + SoapUtils.escapeXml(nextUri) + "</NextURI>"
                                + "<NextURIMetaData>" + SoapUtils.escapeXml(nextMetadata) + "</NextURIMetaData>"
                                + "<PlayMedium>NETWORK</PlayMedium>"
                                + "<RecordMedium>NOT_IMPLEMENTED</RecordMedium>"
                                + "<WriteStatus>NOT_IMPLEMENTED</WriteStatus>");
            } else if ("GetTransportSettings".equals(action)) {
                return SoapUtils.buildResponse(action, svcType,
                        "<PlayMode>NORMAL</PlayMode><RecQualityMode>NOT_IMPLEMENTED</RecQualityMode>");
            } else if ("GetDeviceCapabilities".equals(action)) {
                return SoapUtils.buildResponse(action, svcType,
                        "<PlayMedia>NETWORK</PlayMedia><RecMedia>NOT_IMPLEMENTED</RecMedia>"
                                + "<RecQualityModes>NOT_IMPLEMENTED</RecQualityModes>");
            } else if ("GetCurrentTransportActions".equals(action)) {
                return SoapUtils.buildResponse(action, svcType,
                        "<Actions>" + transportActions(player.getCurrentMedia(), player.getPlaybackState()) + "</Actions>");
            } else if ("Next".equals(action)) {
                // Next plays the queued next URI; without one there is nothing to move to.
                if (nextUri.length() == 0) {
                    return DlnaUtils.immediateTransitionError();
                }
                String uri = nextUri;
                String metadata = nextMetadata;
                nextUri = "";
                nextMetadata = "";
                load(uri, metadata);
                route.sendCommand("Play", uri, 0F);
                return SoapUtils.buildResponse(action, svcType, "");
            } else if ("SetPlayMode".equals(action)) {
                if (!"NORMAL".equals(DlnaUtils.extractXmlElement(body, "NewPlayMode"))) {
                    return DlnaUtils.unsupportedPlayModeError();
                }
                return SoapUtils.buildResponse(action, svcType, "");
            } else if ("SetRecordQualityMode".equals(action)) {
                if (!"NOT_IMPLEMENTED".equals(DlnaUtils.extractXmlElement(body, "NewRecordQualityMode"))) {
                    return DlnaUtils.unsupportedRecordQualityError();
                }
                return SoapUtils.buildResponse(action, svcType, "");
            } else if ("Previous".equals(action) || "Record".equals(action)) {
                // One track and no recording: these transitions are never available.
                return DlnaUtils.immediateTransitionError();
            }
            return DlnaUtils.invalidActionError();
        } catch (RuntimeException e) {
            return SoapUtils.buildFault("501", "Action Failed");
        }
    }

    /**
     * Resolves the URI with the sender's DIDL-Lite metadata, remembers the metadata for the
     * events and loads the media into the playback session without starting it; Play starts it.
     */
    public final void load(String uri, String metadata) {
        MediaSource2 media = CastSessionOwner.fromDidl(metadata).resolveMedia(uri);
        currentUri = uri;
        currentMetadata = metadata == null ? "" : metadata;
        events.metadataProvider.begin(currentMetadata, media);
        float speed = speedContinuity.resolveSpeedFor(media);
        route.load(PlaybackRequest.fromSource(media), currentUri, speed);
        events.scheduleNotify();
    }

    /** Forgets the current and next media, e.g. when the receiver leaves playback. */
    public final synchronized void clear() {
        currentUri = "";
        currentMetadata = "";
        nextUri = "";
        nextMetadata = "";
        events.metadataProvider.reset();
        events.scheduleNotify();
    }

    /** The sender's metadata while its media is current, else "". */
    public final String metadataFor(MediaSource2 media) {
        return media == null ? "" : events.metadataProvider.payloadFor(media);
    }

    /**
     * Same mapping as the LastChange event: 5 is PLAYING (STOPPED for images), 6 is
     * PAUSED_PLAYBACK, 1 and 7 to 10 are STOPPED, anything else is TRANSITIONING.
     */
    public static String transportState(MediaSource2 media, int state) {
        if (media == null) return "NO_MEDIA_PRESENT";
        if (state == 5) return media.type == MediaType.IMAGE ? "STOPPED" : "PLAYING";
        if (state == 6) return "PAUSED_PLAYBACK";
        if (state == 1 || (state >= 7 && state <= 10)) return "STOPPED";
        return "TRANSITIONING";
    }

    public static String transportActions(MediaSource2 media, int state) {
        if (media == null || media.uri == null || media.uri.length() == 0) return "Stop";
        if (media.type == MediaType.IMAGE || state == 6) return "Play,Stop";
        return state == 5 ? "Play,Pause,Stop,Seek" : "Play,Stop,Seek";
    }

    /**
     * Parses "H+:MM:SS" with an optional fraction, e.g. "0:01:30.500" gives 90500. Returns -1 for
     * anything else.
     */
    public static long parseTime(String value) {
        if (value == null) return -1L;
        String[] parts = value.trim().split(":");
        if (parts.length != 3) return -1L;
        try {
            long hours = Long.parseLong(parts[0]);
            long minutes = Long.parseLong(parts[1]);
            double seconds = Double.parseDouble(parts[2].toLowerCase(Locale.ROOT));
            if (hours < 0L || minutes < 0L || minutes > 59L || seconds < 0D || seconds >= 60D) return -1L;
            return hours * 3_600_000L + minutes * 60_000L + Math.round(seconds * 1000D);
        } catch (NumberFormatException e) {
            return -1L;
        }
    }
}
