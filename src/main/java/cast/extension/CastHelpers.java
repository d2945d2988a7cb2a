/*
 * Static helpers for a cast player layer: turning integer codes into display names and back,
 * escaping text into string builders, and forwarding calls to a PlayerAdapter or PlayerListener
 * only when a readiness gate allows it. The name methods take codes that start at 1. Some of them
 * throw for a code they do not know, while others return the text "null". The parse methods map
 * loose strings onto those codes and fall back to 1, and the matching name methods turn a code
 * back into a string the parsers accept. startPlayback refuses any request that the adapter
 * reports as unsupported.
 */
package cast.extension;

import android.view.Surface;
import app.cache.net.MatchCondition;
import app.capability.BufferPolicy;
import app.capability.ErrorInfo2;
import app.capability.MediaRequest;
import app.capability.PlaybackOptions;
import app.capability.PlaybackPosition;
import app.capability.PlaybackRequest;
import app.capability.PlaybackTiming;
import app.capability.LiveTransportPlan;
import app.capability.PlayerAdapter;
import app.capability.PlayerListener;
import app.capability.SessionFlags;
import app.capability.ViewportConfig;
import app.castplayer.Assertions;
import errors.PlaybackError;
import app.legal.ManifestIndex;
import com.pelvilia.receiver.airplay.AirPlayStatusCodes;

public abstract class CastHelpers {
    /**
     * Only value passes through escapeXml; suffix is appended as given, so it must already be
     * valid markup, such as a closing tag.
     */
    public static void appendEscaped(String value, String suffix, StringBuilder builder) {
        builder.append(SoapUtils.escapeXml(value));
        builder.append(suffix);
    }

    /**
     * Appends first, sep1, second and sep2 in that order; with 3, "x", 4 and "" the builder gains
     * "3x4".
     */
    public static void appendFields(StringBuilder builder, int first, String sep1, int second, String sep2) {
        builder.append(first);
        builder.append(sep1);
        builder.append(second);
        builder.append(sep2);
    }

    /**
     * Same shape as appendEscaped but with JSON escaping; suffix again goes in unescaped, so
     * closing quotes or commas belong there.
     */
    public static void appendSanitized(String value, String suffix, StringBuilder builder) {
        builder.append(DebugHttpHandler.escapeJson(value));
        builder.append(suffix);
    }

    /**
     * Codes 1 to 5 map to NONE, FULL, BRIDGE_720, BRIDGE_360 and RELEASE_CURRENT; any other code
     * reaches throw null, which raises a NullPointerException.
     */
    public static String releaseModeName(int value) {
        if (value != 1) {
            if (value != 2) {
                if (value != 3) {
                    if (value != 4) {
                        if (value != 5) {
                            throw null;
                        }
                        return "RELEASE_CURRENT";
                    }
                    return "BRIDGE_360";
                }
                return "BRIDGE_720";
            }
            return "FULL";
        }
        return "NONE";
    }

    /**
     * Codes 1 to 4 run from CURRENT_PREVIOUS_NEXT down to SINGLE_BUFFER; other codes raise a
     * NullPointerException through throw null.
     */
    public static String preloadModeName(int value) {
        if (value != 1) {
            if (value != 2) {
                if (value != 3) {
                    if (value != 4) {
                        throw null;
                    }
                    return "SINGLE_BUFFER";
                }
                return "CURRENT_ONLY";
            }
            return "CURRENT_NEXT";
        }
        return "CURRENT_PREVIOUS_NEXT";
    }

    /**
     * Same eleven names as playbackStateLabel, but an unknown code throws instead of yielding a
     * string.
     */
    public static String playerStateName(int value) {
        switch (value) {
            case 1:
                return "IDLE";
            case 2:
                return "PREPARING";
            case 3:
                return "READY";
            case 4:
                return "BUFFERING";
            case 5:
                return "PLAYING";
            case 6:
                return "PAUSED";
            case 7:
                return "STOP_PENDING";
            case 8:
                return "STOPPED";
            case 9:
                return "COMPLETED";
            case 10:
                return "ERROR";
            case 11:
                return "RELEASED";
            default:
                throw null;
        }
    }

    /**
     * 1 gives PLI and 2 gives FIR; anything else throws.
     */
    public static String keyFrameRequestName(int value) {
        if (value != 1) {
            if (value != 2) {
                throw null;
            }
            return "FIR";
        }
        return "PLI";
    }

    /**
     * An unknown code returns the four-letter text "null", not a null reference, so the result can
     * be concatenated without a null check.
     */
    public static String recoveryActionName(int value) {
        switch (value) {
            case 1:
                return "NOOP";
            case 2:
                return "STOP_PUBLISHER";
            case 3:
                return "START_PUBLISHER";
            case 4:
                return "REFRESH_PUBLISHER";
            case 5:
                return "RECREATE_PUBLISHER";
            case 6:
                return "REACQUIRE_MULTICAST_LOCK";
            case 7:
                return "RESTART_HTTP_AND_PUBLISHER";
            case 8:
                return "RESTART_DLNA_SERVICE";
            default:
                return "null";
        }
    }

    /**
     * 1 is UNKNOWN, 2 is VOD and 3 is LIVE; other codes give the text "null".
     */
    public static String streamTypeName(int value) {
        if (value != 1) {
            if (value != 2) {
                if (value != 3) {
                    return "null";
                }
                return "LIVE";
            }
            return "VOD";
        }
        return "UNKNOWN";
    }

    /**
     * startPlayback uses this to name the stage in its error message; codes outside 1 to 6 give
     * "null".
     */
    public static String pipelineStageName(int value) {
        switch (value) {
            case 1:
                return "SOURCE";
            case 2:
                return "PROTECTION";
            case 3:
                return "EXCHANGE";
            case 4:
                return "DECODER";
            case 5:
                return "OUTPUT";
            case 6:
                return "ROUTE";
            default:
                return "null";
        }
    }

    /**
     * Codes 1 to 6; an unknown code yields the text "null".
     */
    public static String rendererTypeName(int value) {
        switch (value) {
            case 1:
                return "WEB_PAGE";
            case 2:
                return "RTSP_NATIVE";
            case 3:
                return "LEGACY_EXO";
            case 4:
                return "MEDIA3";
            case 5:
                return "SYSTEM";
            case 6:
                return "EXTERNAL_MIRROR";
            default:
                return "null";
        }
    }

    /**
     * Same mapping as playerStateName, except that an out-of-range code yields "null" rather than
     * an exception.
     */
    public static String playbackStateLabel(int value) {
        switch (value) {
            case 1:
                return "IDLE";
            case 2:
                return "PREPARING";
            case 3:
                return "READY";
            case 4:
                return "BUFFERING";
            case 5:
                return "PLAYING";
            case 6:
                return "PAUSED";
            case 7:
                return "STOP_PENDING";
            case 8:
                return "STOPPED";
            case 9:
                return "COMPLETED";
            case 10:
                return "ERROR";
            case 11:
                return "RELEASED";
            default:
                return "null";
        }
    }

    /**
     * 1 is ARGB_8888 and 2 is RGB_565; other codes give "null".
     */
    public static String bitmapConfigName(int value) {
        if (value != 1) {
            if (value != 2) {
                return "null";
            }
            return "RGB_565";
        }
        return "ARGB_8888";
    }

    /**
     * 1 is JPEG, 2 is PNG and 3 is UNSUPPORTED; other codes give "null".
     */
    public static String imageFormatName(int value) {
        if (value != 1) {
            if (value != 2) {
                if (value != 3) {
                    return "null";
                }
                return "UNSUPPORTED";
            }
            return "PNG";
        }
        return "JPEG";
    }

    /**
     * 1 is NORMAL, 2 is CONSTRAINED and 3 is CRITICAL; other codes give "null".
     */
    public static String thermalLevelName(int value) {
        if (value != 1) {
            if (value != 2) {
                if (value != 3) {
                    return "null";
                }
                return "CRITICAL";
            }
            return "CONSTRAINED";
        }
        return "NORMAL";
    }

    /**
     * Code 1 is the only accepting outcome; codes 2 to 5 each name a DROPPED_ reason, and other
     * codes give "null".
     */
    public static String acceptanceName(int value) {
        if (value != 1) {
            if (value != 2) {
                if (value != 3) {
                    if (value != 4) {
                        if (value != 5) {
                            return "null";
                        }
                        return "DROPPED_UNSUPPORTED";
                    }
                    return "DROPPED_DEGRADED";
                }
                return "DROPPED_NO_TRACK";
            }
            return "DROPPED_DISABLED";
        }
        return "ACCEPTED";
    }

    /**
     * Negative duration, position or buffered position from the adapter is clamped to 0, so a
     * getDuration() of -5 becomes 0; the last four fields are always 0.
     */
    public static PlaybackTiming createPlaybackSnapshot(PlayerAdapter playerAdapter) {
        long max = Math.max(0L, playerAdapter.getDuration());
        return new PlaybackTiming(max, Math.max(0L, playerAdapter.getCurrentPosition()), Math.max(0L, playerAdapter.getBufferedPosition()), playerAdapter.isLoading(), playerAdapter.isPlaying(), 0L, 0L, 0L, 0L);
    }

    /**
     * index must be non-null because it is dereferenced without a check; the gate is
     * index.orderedEntries cast to SessionFlags.
     */
    public static void dispatchIfEnabled(PlayerListener listener, ManifestIndex index, ViewportConfig viewport) {
        if (((SessionFlags) index.orderedEntries).isReady()) {
            listener.onAttempt(viewport);
        }
    }

    /**
     * A null index or a gate that is not ready drops the error; nothing is queued for later.
     */
    public static void dispatchIfActive(PlayerListener listener, ManifestIndex index, PlaybackError info) {
        if (index != null && ((SessionFlags) index.orderedEntries).isReady()) {
            listener.onAppInfoChanged(info);
        }
    }

    /**
     * Readiness is read from index.entries; because of &&, listener.accept is only called when
     * that gate is ready.
     */
    public static boolean canHandleEvent(PlayerListener listener, ManifestIndex index, PlaybackError info) {
        return ((SessionFlags) index.entries).isReady() && listener.accept(info);
    }

    /**
     * Forwards index.mode only when index is non-null and its orderedEntries gate is ready.
     */
    public static void dispatchPlaybackState(PlayerListener listener, ManifestIndex index) {
        if (index != null && ((SessionFlags) index.orderedEntries).isReady()) {
            listener.onPlaybackStateChanged(index.mode);
        }
    }

    /**
     * renderToSurface, seekIfAllowed and setSpeedIfAllowed use the same null-and-ready guard on
     * PlaybackPosition; a null position skips the call.
     */
    public static void playIfAllowed(PlayerAdapter playerAdapter, PlaybackPosition playbackPosition) {
        if (playbackPosition != null && playbackPosition.isReady()) {
            playerAdapter.play();
        }
    }

    /**
     * The adapter's own check runs first, so setMediaSource is never reached for an unsupported
     * request. For example, code 4 with message "x" throws "Unsupported playback request at
     * DECODER: x".
     */
    public static void startPlayback(PlayerAdapter playerAdapter, PlaybackRequest request, Surface surface, long startMs, long endMs) {
        ErrorInfo2 error = playerAdapter.getErrorInfo(request);
        if (!error.supported) {
            throw new IllegalArgumentException("Unsupported playback request at " + pipelineStageName(error.code) + ": " + error.message);
        }
        // Only the inner source of the request's source goes to the adapter, together with the
        // surface and the start and end bounds.
        playerAdapter.setMediaSource(request.source.source, surface, startMs, endMs);
    }

    /**
     * condition is dereferenced without a null check and gates the whole call. When it passes,
     * options are applied before the load, so the adapter is configured by the time
     * loadMediaWithAnalytics runs.
     */
    public static void dispatchPlaybackRequest(PlayerAdapter playerAdapter, PlaybackRequest request, Surface surface, long startMs, long endMs, MatchCondition condition, PlaybackOptions options) {
        if (condition.isReady()) {
            if (options != null) {
                options.applyTo(playerAdapter);
            }
            playerAdapter.loadMediaWithAnalytics(request, surface, startMs, endMs, condition);
        }
    }

    /**
     * positionMs goes straight to startRender with no clamping here.
     */
    public static void renderToSurface(PlayerAdapter playerAdapter, PlaybackRequest request, Surface surface, long positionMs, PlaybackPosition playbackPosition) {
        if (playbackPosition != null && playbackPosition.isReady()) {
            playerAdapter.startRender(request, surface, positionMs);
        }
    }

    /**
     * Both bounds are passed through unchanged; nothing here checks that startMs is not after
     * endMs.
     */
    public static void seekIfAllowed(PlayerAdapter playerAdapter, long startMs, long endMs, PlaybackPosition playbackPosition) {
        if (playbackPosition != null && playbackPosition.isReady()) {
            playerAdapter.setPosition(startMs, endMs);
        }
    }

    /**
     * The plan of a live stream session, for a player that has no live route of its own (the web
     * page players): it opens no stream, so the plan is not kept.
     */
    public static void applyLiveTransportPlan(PlayerAdapter playerAdapter, LiveTransportPlan plan) {
    }

    /**
     * A null policy falls back to mode 1.
     */
    public static void applyRepeatMode(PlayerAdapter playerAdapter, BufferPolicy policy) {
        playerAdapter.setRepeatMode(policy == null ? 1 : policy.mode);
    }

    /**
     * The speed is passed through unchecked; the guard only decides whether the call happens.
     */
    public static void setSpeedIfAllowed(PlayerAdapter playerAdapter, float speed, PlaybackPosition playbackPosition) {
        if (playbackPosition != null && playbackPosition.isReady()) {
            playerAdapter.setPlaybackSpeed(speed);
        }
    }

    /**
     * Any source that is not a MediaRequest gets code 1, which pipelineStageName names SOURCE,
     * with supported set to false.
     */
    public static ErrorInfo2 validateUriRequest(PlaybackRequest request) {
        if (!(request.source instanceof MediaRequest)) {
            return new ErrorInfo2(1, "Only URI playback is supported.", false);
        }
        // validate() runs before NONE is returned, so anything it throws reaches the caller
        // instead of becoming an ErrorInfo2.
        request.validate();
        return ErrorInfo2.NONE;
    }

    /**
     * Matching is exact and case-sensitive after trimming. "video" gives 3, while "Video" or an
     * empty string falls back to 1, the code that contentTypeString turns into "".
     */
    public static int parseContentType(String value) {
        if (value == null) {
            return 1;
        }
        String trimmed = value.trim();
        if ("standard".equals(trimmed)) {
            return 2;
        }
        if ("video".equals(trimmed)) {
            return 3;
        }
        if ("document".equals(trimmed)) {
            return 4;
        }
        return 1;
    }

    /**
     * Each mode accepts its camelCase form exactly and its underscore form in any case, so "
     * FIT_width " trims to "FIT_width" and gives 2. Only "manual" is fully case-insensitive. Null
     * or unknown input gives 1, which scaleModeName calls "fitInside".
     */
    public static int parseScaleMode(String value) {
        if (value == null) {
            return 1;
        }
        String trimmed = value.trim();
        if (!"fitWidth".equals(trimmed) && !"fit_width".equalsIgnoreCase(trimmed) && !"FIT_WIDTH".equals(trimmed)) {
            if (!"fitHeight".equals(trimmed) && !"fit_height".equalsIgnoreCase(trimmed) && !"FIT_HEIGHT".equals(trimmed)) {
                if (!"actualSize".equals(trimmed) && !"actual_size".equalsIgnoreCase(trimmed) && !"ACTUAL_SIZE".equals(trimmed)) {
                    if ("manual".equalsIgnoreCase(trimmed)) {
                        return 5;
                    }
                    return 1;
                }
                return 4;
            }
            return 3;
        }
        return 2;
    }

    /**
     * Hyphens become underscores first, so "Low-Latency" turns into "Low_Latency", matches
     * low_latency case-insensitively and gives 2. "lowLatency" must match exactly. Every other
     * input, including "auto", gives 1.
     */
    public static int parseLatencyMode(String value) {
        if (value == null) {
            return 1;
        }
        String trimmed = value.trim().replace('-', '_');
        if (!"default".equalsIgnoreCase(trimmed) && !"auto".equalsIgnoreCase(trimmed)) {
            if (!"low_latency".equalsIgnoreCase(trimmed) && !"lowLatency".equals(trimmed)) {
                return 1;
            }
            return 2;
        }
        return 1;
    }

    /**
     * Mode 3 gives 500, modes 2 and 4 give 50, and every other value gives 0.
     */
    public static final int delayForMode(int value) {
        if (value == 3) {
            return 500;
        }
        if (value != 2 && value != 4) {
            return 0;
        }
        return 50;
    }

    /**
     * Every value except 1 counts as enabled, including 0 and negative values.
     */
    public static final boolean isModeEnabled(int value) {
        return value != 1;
    }

    /**
     * Accepts only the exact names topologyName produces, compared case-sensitively after
     * trimming; a null, unknown or differently cased name throws IllegalArgumentException.
     */
    public static int parseLiveTopology(String value) {
        if (value != null) {
            String trimmed = value.trim();
            // Each candidate code is turned into its name and compared, and the first match wins;
            // topologyName throws for any code outside 1 to 5.
            for (int topology : AirPlayStatusCodes.ordinals(5)) {
                if (topologyName(topology).equals(trimmed)) {
                    return topology;
                }
            }
        }
        throw new IllegalArgumentException("unsupported live transport topology");
    }

    /**
     * Reverses parseScaleMode for codes 2 to 5; code 1 and any other value give "fitInside", which
     * parseScaleMode maps back to 1.
     */
    public static final String scaleModeName(int value) {
        if (value == 2) {
            return "fitWidth";
        }
        if (value == 3) {
            return "fitHeight";
        }
        if (value == 4) {
            return "actualSize";
        }
        if (value == 5) {
            return "manual";
        }
        return "fitInside";
    }

    /**
     * 1 maps to 2, 2 maps to 1, and 3 and 4 map to 0; other values throw. For code 2, result
     * starts at 1, the inner branch is skipped, and 1 is returned.
     */
    public static int mapPriority(int value) {
        int result = 1;
        if (value != 1) {
            if (value != 2) {
                // For code 3, result becomes 0 here and is returned once the inner test is
                // skipped.
                result = 0;
                if (value != 3) {
                    if (value != 4) {
                        throw null;
                    }
                    return 0;
                }
            }
            return result;
        }
        return 2;
    }

    /**
     * Reverses parseContentType; code 1 gives an empty string, which parses back to 1 through the
     * fallback.
     */
    public static String contentTypeString(int value) {
        if (value != 1) {
            if (value != 2) {
                if (value != 3) {
                    if (value != 4) {
                        throw null;
                    }
                    return "document";
                }
                return "video";
            }
            return "standard";
        }
        return "";
    }

    /**
     * Produces the strings parseLatencyMode accepts, so codes 1 and 2 round-trip; other codes
     * throw.
     */
    public static String latencyModeName(int value) {
        if (value != 1) {
            if (value != 2) {
                throw null;
            }
            return "low_latency";
        }
        return "default";
    }

    /**
     * Codes 1 to 4 name the transport modes; other values throw.
     */
    public static String transportModeName(int value) {
        if (value != 1) {
            if (value != 2) {
                if (value != 3) {
                    if (value != 4) {
                        throw null;
                    }
                    return "auto_udp_then_tcp";
                }
                return "force_udp";
            }
            return "force_tcp";
        }
        return "exoplayer_default";
    }

    /**
     * parseLiveTopology matches input against these names, so renaming one also changes which
     * input it accepts; codes outside 1 to 5 throw.
     */
    public static String topologyName(int value) {
        if (value != 1) {
            if (value != 2) {
                if (value != 3) {
                    if (value != 4) {
                        if (value != 5) {
                            throw null;
                        }
                        return "coupledAvTcp";
                    }
                    return "splitAvTcp";
                }
                return "coupledAv";
            }
            return "splitAv";
        }
        return "videoOnly";
    }

    /**
     * prefix and text are joined into one message, and sink is passed as the first argument to
     * Assertions.logMessage.
     */
    public static void writeDebugLog(String prefix, String text, String sink) {
        Assertions.logMessage(sink, new StringBuilder(prefix).append(text).toString());
    }
}
