/*
 * Describes one live stream session: its identity, RTSP URLs, content profile and latency budget,
 * plus delivery, capture and codec settings used by versions 2 and 3. Both constructors normalise
 * strings and then run validate last, so any instance that exists has passed it. The short
 * constructor fixes the version-2/3 strings (regular, empty capture source), so only version 1 can
 * pass validation through it; the long one takes them, and a prebuilt JSON string, from the
 * caller. Static read helpers pull typed values out of a parsed JSON map and throw
 * IllegalArgumentException on a wrong type. equals, hashCode and toJson all use the same ten
 * identity, URL, profile and timing fields.
 */
package app.capability;

import cast.extension.CastHelpers;
import com.pelvilia.receiver.airplay.AirPlayStatusCodes;
import java.util.LinkedHashMap;
import java.util.Map;

/** All information a receiver needs to open one negotiated live stream session. */
public final class LiveTransportPlan {
    /**
     * Selects the rule set in validate: 1, 2 and 3 are accepted, and any other value throws.
     */
    public final int version;
    public final int topology;
    public final String sessionId;
    /**
     * Must be positive for every version, as must mediaEpochWallMs, or validate rejects the plan.
     */
    public final long generation;
    public final long mediaEpochWallMs;
    public final String videoUrl;
    /**
     * Either null or a trimmed non-empty string: both constructors turn a blank value into null,
     * which validate treats as no audio.
     */
    public final String audioUrl;
    public final int contentProfile;
    public final int latencyBudgetMs;
    public final int initialBufferMs;
    public final String streamClass;
    public final String contentMode;
    public final String captureSource;
    public final String decoderPolicy;
    public final String transportBackend;
    public final boolean enabled;
    public final String rtpDelivery;
    public final String audioDelivery;
    public final String audioCodec;
    /**
     * When non-null, toJson returns it as given instead of rendering the fields; the short
     * constructor always sets it to null.
     */
    public final String cachedJson;

    public LiveTransportPlan(
            int version,
            int topology,
            String sessionId,
            long generation,
            long mediaEpochWallMs,
            String videoUrl,
            String audioUrl,
            int contentProfile,
            int latencyBudgetMs,
            int initialBufferMs
    ) {
        this.version = version;
        this.topology = topology;
        // Trimming and null-to-empty happen before validate, so a missing sessionId reaches the
        // identity check as an empty string rather than null.
        this.sessionId = sessionId == null ? "" : sessionId.trim();
        this.generation = generation;
        this.mediaEpochWallMs = mediaEpochWallMs;
        this.videoUrl = videoUrl == null ? "" : videoUrl.trim();
        this.audioUrl = audioUrl == null || audioUrl.trim().isEmpty()
                ? null
                : audioUrl.trim();
        this.contentProfile = contentProfile == 0 ? 1 : contentProfile;
        this.latencyBudgetMs = latencyBudgetMs;
        this.initialBufferMs = initialBufferMs;
        this.streamClass = "regular";
        this.contentMode = "regular";
        this.captureSource = "";
        this.decoderPolicy = "platformDefault";
        // Decided from the raw argument: profile 3 gives legacyExo, anything else nativeRtsp. Only
        // version 2 and 3 validation reads this field, and both require nativeRtsp.
        this.transportBackend = contentProfile == 3 ? "legacyExo" : "nativeRtsp";
        this.enabled = true;
        this.rtpDelivery = "rtpTcpInterleaved";
        // Set only when an audio URL survived normalisation, so a video-only plan keeps
        // audioDelivery null.
        this.audioDelivery = this.audioUrl == null ? null : "rtpTcpInterleaved";
        this.audioCodec = null;
        this.cachedJson = null;
        // Runs after every field is assigned because it reads them all; an invalid plan throws
        // here, and no instance is returned.
        validate();
    }

    public LiveTransportPlan(
            int version,
            String cachedJson,
            int topology,
            String sessionId,
            long generation,
            long mediaEpochWallMs,
            String videoUrl,
            String audioUrl,
            int contentProfile,
            int latencyBudgetMs,
            int initialBufferMs,
            String streamClass,
            String contentMode,
            String captureSource,
            String decoderPolicy,
            String transportBackend,
            boolean enabled,
            String rtpDelivery,
            String audioDelivery,
            String audioCodec
    ) {
        this.version = version;
        this.topology = topology;
        this.sessionId = sessionId == null ? "" : sessionId.trim();
        this.generation = generation;
        this.mediaEpochWallMs = mediaEpochWallMs;
        this.videoUrl = videoUrl == null ? "" : videoUrl.trim();
        this.audioUrl = audioUrl == null || audioUrl.trim().isEmpty()
                ? null
                : audioUrl.trim();
        this.contentProfile = contentProfile == 0 ? 1 : contentProfile;
        this.latencyBudgetMs = latencyBudgetMs;
        this.initialBufferMs = initialBufferMs;
        this.streamClass = streamClass;
        this.contentMode = contentMode;
        this.captureSource = captureSource;
        this.decoderPolicy = decoderPolicy;
        this.transportBackend = transportBackend;
        this.enabled = enabled;
        this.rtpDelivery = rtpDelivery;
        this.audioDelivery = audioDelivery;
        this.audioCodec = audioCodec;
        this.cachedJson = cachedJson;
        // Caller-supplied strings may be null here; validate compares them as arguments to literal
        // equals, so a null fails the check with IllegalArgumentException instead of a
        // NullPointerException.
        validate();
    }

    /** Throws IllegalArgumentException when the plan is inconsistent for its version. */
    public final void validate() {
        // Version 1 requires a complete identity, an RTSP video URL, a profile accepted by
        // CastHelpers.isModeEnabled, and 0 <= initialBufferMs <= latencyBudgetMs.
        if (version == 1) {
            if (topology == 0 || sessionId.isEmpty() || generation <= 0
                    || mediaEpochWallMs <= 0) {
                throw new IllegalArgumentException("live transport identity is incomplete");
            }
            validateRtspUrl(videoUrl, "video");
            if (!CastHelpers.isModeEnabled(contentProfile) || latencyBudgetMs <= 0
                    || initialBufferMs < 0 || initialBufferMs > latencyBudgetMs) {
                throw new IllegalArgumentException(
                        "live content profile or latency is invalid");
            }
            // Topology 1 forbids audio, and topology 4 needs a distinct RTSP audio URL and a
            // profile other than 3. Any other non-zero topology passes only for profile 3 with no
            // audio URL. Example: topology 2, profile 3, no audioUrl passes; topology 2 with
            // profile 2 throws.
            if (topology == 1) {
                if (audioUrl != null) {
                    throw new IllegalArgumentException(
                            "video-only transport cannot include audioUrl");
                }
            } else if (topology == 4) {
                if (contentProfile == 3) {
                    throw new IllegalArgumentException(
                            "video profile requires coupled A/V transport");
                }
                validateRtspUrl(audioUrl, "audio");
                if (videoUrl.equals(audioUrl)) {
                    throw new IllegalArgumentException("split A/V requires distinct RTSP URLs");
                }
            } else if (contentProfile != 3 || audioUrl != null) {
                throw new IllegalArgumentException(
                        "coupled A/V is valid only for the video profile");
            }
            return;
        }
        if (version == 2) {
            // Version 2 pins the values exactly: profile 2, budget 200 ms, initial 50 ms, UDP
            // unicast and the nativeRtsp backend. For decoderPolicy, desktopDuplicationD3d11 needs
            // a screen capture source, and the two other named policies accept screen or window.
            // Any other decoderPolicy, null included, makes the nested conditional true, so it
            // always throws.
            if (!"game".equals(streamClass) || !"game".equals(contentMode)
                    || ("desktopDuplicationD3d11".equals(decoderPolicy)
                    ? !"screen".equals(captureSource)
                    : "screenCaptureKitVideoToolbox".equals(decoderPolicy)
                    || "harmonyAvScreenCapture".equals(decoderPolicy)
                    ? !"screen".equals(captureSource) && !"window".equals(captureSource)
                    : true)
                    || !"nativeRtsp".equals(transportBackend) || !enabled
                    || contentProfile != 2
                    || latencyBudgetMs != 200 || initialBufferMs != 50
                    || !"rtpUdpUnicast".equals(rtpDelivery)) {
                throw new IllegalArgumentException("invalid game live transport plan");
            }
            // Version 2 accepts only topologies 1 and 2, so the topology-4 split layout of version
            // 1 is rejected here.
            if (topology != 1 && topology != 2) {
                throw new IllegalArgumentException("invalid game live topology");
            }
            if (sessionId.isEmpty() || generation <= 0 || mediaEpochWallMs <= 0) {
                throw new IllegalArgumentException("live transport identity is incomplete");
            }
            validateRtspUrl(videoUrl, "video");
            // Topology 1 must carry no audio URL, audio delivery or audio codec. Topology 2 needs
            // a distinct RTSP audio URL sent over UDP unicast with aacLc or opus.
            if (topology == 1) {
                if (audioUrl != null || audioDelivery != null || audioCodec != null) {
                    throw new IllegalArgumentException("video-only game transport cannot include audio");
                }
            } else {
                validateRtspUrl(audioUrl, "audio");
                if (videoUrl.equals(audioUrl) || !"rtpUdpUnicast".equals(audioDelivery)
                        || (!"aacLc".equals(audioCodec) && !"opus".equals(audioCodec))) {
                    throw new IllegalArgumentException("invalid game audio role");
                }
            }
            return;
        }
        if (version == 3) {
            // Version 3 requires a regular stream captured from camera, screen or window, profile
            // 2 or 4, budget 500 ms, initial 50 ms, and either UDP unicast or TCP interleaved
            // delivery.
            if (!"regular".equals(streamClass) || !"regular".equals(contentMode)
                    || (!"camera".equals(captureSource) && !"screen".equals(captureSource)
                    && !"window".equals(captureSource))
                    || !"platformDefault".equals(decoderPolicy) || !"nativeRtsp".equals(transportBackend)
                    || !enabled || (contentProfile != 2 && contentProfile != 4)
                    || latencyBudgetMs != 500 || initialBufferMs != 50
                    || (!"rtpUdpUnicast".equals(rtpDelivery)
                    && !"rtpTcpInterleaved".equals(rtpDelivery))) {
                throw new IllegalArgumentException("invalid regular live transport plan");
            }
            if (topology != 1 && topology != 2) {
                throw new IllegalArgumentException("invalid regular live topology");
            }
            // Camera capture is allowed only as video-only topology 1, checked before identity so
            // this message wins for such plans.
            if ("camera".equals(captureSource) && (topology != 1 || audioUrl != null)) {
                throw new IllegalArgumentException("camera regular transport must be video-only");
            }
            if (sessionId.isEmpty() || generation <= 0 || mediaEpochWallMs <= 0) {
                throw new IllegalArgumentException("live transport identity is incomplete");
            }
            validateRtspUrl(videoUrl, "video");
            if (topology == 1) {
                if (audioUrl != null || audioDelivery != null || audioCodec != null) {
                    throw new IllegalArgumentException("video-only regular transport cannot include audio");
                }
            } else {
                validateRtspUrl(audioUrl, "audio");
                // Audio must use the same delivery as video, unlike version 2, which fixes UDP
                // unicast. rtpDelivery cannot be null here because the first check demanded one of
                // two literals.
                if (videoUrl.equals(audioUrl) || !rtpDelivery.equals(audioDelivery)
                        || (!"aacLc".equals(audioCodec) && !"opus".equals(audioCodec))) {
                    throw new IllegalArgumentException("invalid regular audio role");
                }
            }
            return;
        }
        // Reached for any version other than 1, 2 or 3, so supporting a new version means adding a
        // branch above.
        throw new IllegalArgumentException("unsupported live transport descriptor version");
    }

    /**
     * Every instance has passed validate, which demands contentMode game for version 2, so this is
     * true for exactly the version-2 plans.
     */
    public final boolean isGame() {
        return version == 2 && "game".equals(contentMode);
    }

    /**
     * Throws when the key is missing or maps to anything other than a Map.
     */
    public static Map readObject(LinkedHashMap root, String name) {
        Object value = root.get(name);
        if (!(value instanceof Map)) throw new IllegalArgumentException(name.concat(" must be an object"));
        return (Map) value;
    }

    /**
     * Differs from readObject only in returning null for a missing or null value instead of
     * throwing.
     */
    public static Map readOptionalObject(LinkedHashMap root, String name) {
        Object value = root.get(name);
        if (value == null) return null;
        if (!(value instanceof Map)) throw new IllegalArgumentException(name.concat(" must be an object"));
        return (Map) value;
    }

    /**
     * Goes through readLong, so only a boxed Long is accepted; the range check then stops silent
     * truncation, e.g. 3000000000 throws instead of wrapping negative.
     */
    public static int readInt(String name, Map root) {
        long value = readLong(name, root);
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(name.concat(" is outside integer range"));
        }
        return (int) value;
    }

    public static boolean readBoolean(String name, Map root) {
        Object value = root.get(name);
        if (!(value instanceof Boolean)) {
            throw new IllegalArgumentException(name.concat(" must be a boolean"));
        }
        return (Boolean) value;
    }

    /**
     * Always reads the key payloadType; name is used only in the error message. The range is
     * inclusive: 96 and 127 pass, 95 and 128 throw.
     */
    public static void validatePayloadType(String name, Map root) {
        int payloadType = readInt("payloadType", root);
        if (payloadType < 96 || payloadType > 127) {
            throw new IllegalArgumentException(name.concat(" payload type must be dynamic"));
        }
    }

    public static void validateRtspUrl(String value, String name) {
        if (value == null || !value.startsWith("rtsp://") || value.length() <= 7) {
            throw new IllegalArgumentException(name.concat(" URL must use rtsp://"));
        }
    }

    /**
     * Only a boxed Long passes; a missing key yields null and the same must-be-an-integer error.
     */
    public static long readLong(String name, Map root) {
        Object value = root.get(name);
        if (!(value instanceof Long)) throw new IllegalArgumentException(name.concat(" must be an integer"));
        return (Long) value;
    }

    public static String readString(String name, Map root) {
        Object value = root.get(name);
        if (!(value instanceof String)) throw new IllegalArgumentException(name.concat(" must be a string"));
        return (String) value;
    }

    /**
     * Delivery, capture, codec, backend, stream class, content mode, enabled and cachedJson are
     * not compared, so plans differing only in those are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LiveTransportPlan)) return false;
        LiveTransportPlan that = (LiveTransportPlan) o;
        return version == that.version && generation == that.generation
                && mediaEpochWallMs == that.mediaEpochWallMs
                && latencyBudgetMs == that.latencyBudgetMs
                && initialBufferMs == that.initialBufferMs && topology == that.topology
                && sessionId.equals(that.sessionId) && videoUrl.equals(that.videoUrl)
                && (audioUrl == null ? that.audioUrl == null : audioUrl.equals(that.audioUrl))
                && contentProfile == that.contentProfile;
    }

    @Override
    public int hashCode() {
        // Mixes the same ten fields as equals. sessionId and videoUrl are never null after
        // construction, so they need no null guard; audioUrl does.
        int result = version;
        result = 31 * result + AirPlayStatusCodes.hashCodeOf(topology);
        result = 31 * result + sessionId.hashCode();
        // Folds the 64-bit value into 32 bits by XORing its high and low halves.
        result = 31 * result + (int) (generation ^ (generation >>> 32));
        result = 31 * result + (int) (mediaEpochWallMs ^ (mediaEpochWallMs >>> 32));
        result = 31 * result + videoUrl.hashCode();
        result = 31 * result + (audioUrl == null ? 0 : audioUrl.hashCode());
        result = 31 * result + AirPlayStatusCodes.hashCodeOf(contentProfile);
        result = 31 * result + latencyBudgetMs;
        result = 31 * result + initialBufferMs;
        return result;
    }

    public final String toJson() {
        // The cached string is returned without checking it against the fields.
        if (cachedJson != null) return cachedJson;
        StringBuilder builder = new StringBuilder();
        // Topology and contentProfile are written as names from CastHelpers rather than numbers,
        // audioUrl is left out when null, and no version-2/3 field is written.
        builder.append("{\"version\":").append(version)
                .append(",\"topology\":\"").append(CastHelpers.topologyName(topology))
                .append("\",\"sessionId\":\"").append(escapeJson(sessionId))
                .append("\",\"generation\":").append(generation)
                .append(",\"mediaEpochWallMs\":").append(mediaEpochWallMs)
                .append(",\"videoUrl\":\"").append(escapeJson(videoUrl)).append("\"");
        if (audioUrl != null) {
            builder.append(",\"audioUrl\":\"").append(escapeJson(audioUrl)).append("\"");
        }
        builder.append(",\"contentProfile\":\"")
                .append(CastHelpers.contentTypeString(contentProfile))
                .append("\",\"latencyBudgetMs\":").append(latencyBudgetMs)
                .append(",\"initialBufferMs\":").append(initialBufferMs).append("}");
        return builder.toString();
    }

    /**
     * Backslashes are escaped first, so the backslashes added for quotes and control characters
     * are not doubled. Other control characters pass through unchanged, and a null value throws
     * NullPointerException.
     */
    public static String escapeJson(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }

}
