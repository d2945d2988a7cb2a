/*
 * Static helpers for the DLNA/UPnP receiver. They build the sink protocol-info list from fixed
 * DLNA entries plus decoder capabilities, pull elements and attributes out of request XML with
 * regular expressions, parse and check request fields, and build fault and response XML. The
 * contract parsers form a chain: parseIdentity calls parseContractRequest, which checks
 * ContractMajor and then uses parseSessionKey and the numeric parsers, all reading values through
 * extractXmlElement. Parse helpers report bad input with an IllegalArgumentException naming the
 * field, while the extract helpers return an empty string when nothing matches.
 */
package cast.extension;

import app.cast.OperationKey;
import app.cast.OperationResult;
import app.capability.DecoderInfo;
import app.playback.BoundIdentity;
import app.playback.TimedSink;
import app.update.BitMatrix;
import com.pelvilia.receiver.airplay.StringHelpers;
import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;

import java.net.URI;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static members; being abstract, it cannot be instantiated directly.
 */
public abstract class DlnaUtils {

    /**
     * Fixed http-get entries; buildProtocolInfo emits them first and in this order.
     */
    public static final String[] httpGetProtocols = new String[]{
            "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00f00000000000000000000000000000",
            "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_MED;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00f00000000000000000000000000000",
            "http-get:*:image/jpeg:*",
            "http-get:*:image/png:DLNA.ORG_PN=PNG_LRG;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00f00000000000000000000000000000",
            "http-get:*:image/png:*",
            "http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_MP_HD_720p_AAC;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000",
            "http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_MP_SD_AAC_MULT5;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000",
            "http-get:*:video/mp4:*",
            "http-get:*:video/x-matroska:*",
            "http-get:*:application/dash+xml:*",
            "http-get:*:video/x-flv:*",
            "http-get:*:application/vnd.apple.mpegurl:*",
            "http-get:*:application/x-mpegURL:*",
            "http-get:*:audio/mpegurl:*",
            "http-get:*:video/MP2T:DLNA.ORG_PN=MPEG_TS_SD_NA;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000"
    };
    /**
     * RTSP entries, which buildProtocolInfo places after the audio entries and the optional
     * MPEG-TS entry.
     */
    public static final String[] rtspProtocols = new String[]{
            "rtsp-rtp-udp:*:video/mp4:*",
            "rtsp-rtp-udp:*:application/sdp:*"
    };

    /**
     * Skips null and empty values; the set drops duplicates and keeps the position of each value's
     * first insertion.
     */
    public static void addNonEmpty(LinkedHashSet set, String[] values) {
        int index = 0;

        for (int count = values.length; index < count; ++index) {
            String value = values[index];
            if (value != null && value.length() > 0) {
                set.add(value);
            }
        }

    }

    /**
     * Values are appended raw. experienceMode and playerRoute go inside quotes unescaped, and
     * contentProfiles and sources must already be JSON text. For example, ("x", "[]", "[]", "r",
     * d, false) gives {"experienceMode":"x","contentProfiles":[],"sources":[],"playerRoute":"r"}.
     * decoder is read only when includeHardLimits is true.
     */
    public static void appendSessionJson(StringBuilder builder, String experienceMode, String contentProfiles, String sources, String playerRoute, DecoderInfo decoder, boolean includeHardLimits) {
        builder.append("{\"experienceMode\":\"").append(experienceMode);
        builder.append("\",\"contentProfiles\":").append(contentProfiles);
        builder.append(",\"sources\":").append(sources);
        builder.append(",\"playerRoute\":\"").append(playerRoute).append('\"');
        if (includeHardLimits) {
            builder.append(",\"hardMaxWidth\":").append(decoder.maxWidth);
            builder.append(",\"hardMaxHeight\":").append(decoder.maxHeight);
            builder.append(",\"hardMaxFps\":").append(decoder.maxFps);
        }

        builder.append('}');
    }

    /** Reads an attribute of the first {@code res} element, unescaped. */
    public static String extractXmlAttribute(String xml, String attribute) {
        // Null xml or an empty attribute name gives an empty string; a null attribute name throws.
        if (xml != null && attribute.length() != 0) {
            StringBuilder elementPattern = new StringBuilder();
            // Any namespace prefix such as didl: is allowed, and matching is case-sensitive. Only
            // the first res tag is examined, so an attribute that appears only on a later res is
            // not found.
            elementPattern.append("<(?:[A-Za-z_][A-Za-z0-9_.-]*:)?");
            elementPattern.append(Pattern.quote("res"));
            // Group 1 is the raw attribute text, which must begin with whitespace, so a tag like
            // <resource> is not taken as <res>.
            elementPattern.append("(\\s[^>]*)?>");
            Matcher elementMatcher = Pattern.compile(elementPattern.toString(), Pattern.DOTALL).matcher(xml);
            if (!elementMatcher.find()) {
                return "";
            } else {
                String attributes = elementMatcher.group(1);
                if (attributes != null && attributes.length() != 0) {
                    StringBuilder attributePattern = new StringBuilder();
                    // The name must start the text or follow whitespace, so asking for size does
                    // not hit filesize. Either quote style works, and the backreference requires
                    // the same closing quote. For example, attributes ` protocolInfo="a"
                    // size='10'` with name size give "10".
                    attributePattern.append("(?:^|\\s)");
                    attributePattern.append(Pattern.quote(attribute));
                    attributePattern.append("\\s*=\\s*(['\"])(.*?)\\1");
                    Matcher attributeMatcher = Pattern.compile(attributePattern.toString(), Pattern.DOTALL).matcher(attributes);
                    if (attributeMatcher.find()) {
                        return unescapeXml(attributeMatcher.group(2).trim());
                    } else {
                        return "";
                    }
                } else {
                    return "";
                }
            }
        } else {
            return "";
        }
    }

    /**
     * Null counts as empty and the limit is inclusive. With maxLength 3, "abc" passes and "abcd"
     * throws "<fieldName> exceeds the size limit."
     */
    public static String requireMaxLength(int maxLength, String value, String fieldName) {
        String checked;
        if (value == null) {
            checked = "";
        } else {
            checked = value;
        }

        if (checked.length() <= maxLength) {
            return checked;
        } else {
            throw new IllegalArgumentException(fieldName.concat(" exceeds the size limit."));
        }
    }

    /** Builds the comma-separated list of supported sink protocols. */
    public static String buildProtocolInfo(BitMatrix capabilities) {
        BitMatrix resolved;
        // Null capabilities fall back to BitMatrix.defaults(), so both decoder checks always have
        // a matrix to read.
        if (capabilities == null) {
            resolved = BitMatrix.defaults();
        } else {
            resolved = capabilities;
        }

        // Insertion order fixes the output order: the fixed http-get list, the audio entries, MP2T
        // if AVC is supported, the RTSP entries, then HEVC if supported.
        LinkedHashSet protocols = new LinkedHashSet();
        addNonEmpty(protocols, httpGetProtocols);
        // The audio entries are kept as one comma-joined literal and split back into separate
        // entries before insertion.
        String audioProtocols = "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000,http-get:*:audio/mpeg:*,http-get:*:audio/mp4:*,http-get:*:audio/aac:*,http-get:*:audio/mp4a-latm:*,http-get:*:audio/wav:*,http-get:*:audio/x-wav:*";
        addNonEmpty(protocols, audioProtocols.split(","));
        if (((DecoderInfo) resolved.avcDecoder).supported) {
            // This generic MP2T entry differs from the profiled MP2T entry in the fixed list, so
            // both appear.
            protocols.add("http-get:*:video/MP2T:*");
        }

        addNonEmpty(protocols, rtspProtocols);
        if (((DecoderInfo) resolved.hevcDecoder).supported) {
            protocols.add("http-get:*:video/hevc:*");
        }

        StringBuilder builder = new StringBuilder();
        Iterator iterator = protocols.iterator();

        while (iterator.hasNext()) {
            String protocol = (String) iterator.next();
            // A comma goes before every entry except the first, so the result has no leading or
            // trailing separator.
            if (builder.length() > 0) {
                builder.append(',');
            }

            builder.append(protocol);
        }

        return builder.toString();
    }

    /**
     * Splits on & and then at the first = in each pair. A pair without = gets an empty value, and
     * a later duplicate key overwrites the value but keeps the first position. A pair that fails
     * URL decoding is skipped. For example, "a=1&b&c=x%20y" gives {a=1, b=, c=x y}.
     */
    public static LinkedHashMap<String, String> parseQueryString(String query) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        String source;
        if (query == null) {
            source = "";
        } else {
            source = query;
        }

        if (source.length() == 0) {
            return params;
        } else {
            String[] pairs = source.split("&");

            for (String pair : pairs) {
                // 61 is the char code of '='. Only the first one splits, so "b=c=d" gives key b
                // and value "c=d".
                int separator = pair.indexOf(61);
                String key;
                if (separator < 0) {
                    key = pair;
                } else {
                    key = pair.substring(0, separator);
                }

                String value;
                if (separator < 0) {
                    value = "";
                } else {
                    value = pair.substring(separator + 1);
                }

                try {
                    params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
                } catch (Exception e) {
                    ;
                }
            }

            return params;
        }
    }

    /**
     * Prefixes the UTF-16 length, so "abc" gives "3:abc"; a null value throws.
     */
    public static String lengthPrefixed(String value) {
        StringBuilder builder = new StringBuilder();
        builder.append(value.length());
        builder.append(':');
        builder.append(value);
        return builder.toString();
    }

    /**
     * Values within 0.001 of a whole number print as an integer; others print with two decimals in
     * the US locale. For example, 2.0004 gives "2" and 1.5 gives "1.50".
     */
    public static String formatFloat(float value) {
        float rounded = (float) Math.round(value);
        if (Math.abs(value - rounded) < 0.001F) {
            return String.valueOf(Math.round(value));
        } else {
            return String.format(Locale.US, "%.2f", value);
        }
    }

    /**
     * Negative input clamps to zero, sub-second remainders are dropped, and hours are not capped
     * at 24. For example, 3723500 gives 01:02:03 and 90000000 gives 25:00:00.
     */
    public static String formatDuration(long millis) {
        long seconds = Math.max(0L, millis) / 1000L;
        long hours = seconds / 3600L;
        long secondsInHour = seconds % 3600L;
        return String.format(Locale.US, "%02d:%02d:%02d", hours, secondsInHour / 60L, seconds % 60L);
    }

    /**
     * This and the other fault helpers pair a fixed numeric error code with its message through
     * SoapUtils.buildFault.
     */
    public static String invalidSeekTargetError() {
        String code = "711";
        return SoapUtils.buildFault(code, "The specified seek target is not valid for the requested seek mode");
    }

    public static String imageRevisionExhaustedError() {
        return SoapUtils.buildFault("402", "IMAGE_CANVAS_REVISION_EXHAUSTED");
    }

    public static String invalidActionError() {
        return SoapUtils.buildFault("401", "Invalid Action");
    }

    public static String canvasError(String message) {
        return SoapUtils.buildFault("402", message);
    }

    /** Returns the four octets of a dotted IPv4 address, or null if it is not one. */
    public static int[] parseIpv4(String address) {
        String trimmed;
        if (address == null) {
            trimmed = "";
        } else {
            trimmed = address.trim();
        }

        // split drops trailing empty strings, so "1.2.3." has three parts and fails the count.
        // "1..2.3" has four parts, but its empty part is rejected below.
        String[] parts = trimmed.split("\\.");
        if (parts.length != 4) {
            return null;
        } else {
            int[] octets = new int[4];

            for (int index = 0; index < parts.length; ++index) {
                String part = parts[index];
                if (part.length() == 0) {
                    return null;
                }

                int value;
                try {
                    // parseInt accepts a leading + and leading zeros, so "+1" and "010" become 1
                    // and 10; negative values fail the range check.
                    value = Integer.parseInt(part);
                } catch (NumberFormatException e) {
                    return null;
                }

                if (value < 0 || value > 255) {
                    return null;
                }

                octets[index] = value;
            }

            return octets;
        }
    }

    public static boolean isValidWsUrl(String url, String expectedHost) {
        boolean hostEmpty = expectedHost.isEmpty();
        boolean valid = false;
        if (!hostEmpty && url != null && url.length() <= 2048) {
            try {
                URI uri = URI.create(url);
                if ("ws".equalsIgnoreCase(uri.getScheme()) && uri.getUserInfo() == null && uri.getRawQuery() == null && uri.getRawFragment() == null && expectedHost.equals(uri.getHost()) && uri.getPort() != 0
                        && uri.getPort() <= 65535 && uri.getPath() != null && !uri.getPath().isEmpty()) {
                    valid = true;
                }
            } catch (RuntimeException e) {
                return false;
            }
        }

        return valid;
    }

    /**
     * Matches the trimmed value case-insensitively against seven kinds and returns the canonical
     * spelling, so " IMAGEGROUP " gives "imageGroup". Null, blank or any other value throws.
     */
    public static String parseMediaKind(String value) {
        String kind;
        if (value == null) {
            kind = "";
        } else {
            kind = value.trim();
        }

        if ("webPage".equalsIgnoreCase(kind)) {
            return "webPage";
        }
        if ("image".equalsIgnoreCase(kind)) {
            return "image";
        }
        if ("imageGroup".equalsIgnoreCase(kind)) {
            return "imageGroup";
        }
        if ("video".equalsIgnoreCase(kind)) {
            return "video";
        }
        if ("hls".equalsIgnoreCase(kind)) {
            return "hls";
        }
        if ("rtsp".equalsIgnoreCase(kind)) {
            return "rtsp";
        }
        if ("audio".equalsIgnoreCase(kind)) {
            return "audio";
        }

        throw new IllegalArgumentException("Unsupported MediaKind.");
    }

    /**
     * OperationId and SessionId may come back empty. SenderGeneration must be present and
     * positive, while MediaRevision reads as 0 when absent and must otherwise be non-negative.
     */
    public static OperationKey parseSessionKey(String xml) {
        String operationId = extractXmlElement(xml, "OperationId");
        String sessionId = extractXmlElement(xml, "SessionId");
        long senderGeneration = parsePositiveLong(extractXmlElement(xml, "SenderGeneration"), "SenderGeneration");
        return new OperationKey(operationId, sessionId, senderGeneration, parseNonNegativeLong(extractXmlElement(xml, "MediaRevision"), "MediaRevision"));
    }

    /**
     * Blank or null gives 0. Negative, non-numeric or out-of-range text throws an error naming the
     * field; for example, "-5" fails.
     */
    public static long parseNonNegativeLong(String value, String fieldName) {
        String trimmed;
        if (value == null) {
            trimmed = "";
        } else {
            trimmed = value.trim();
        }

        if (trimmed.length() == 0) {
            return 0L;
        } else {
            try {
                long parsed = Long.parseLong(trimmed);
                if (parsed < 0L) {
                    throw new NumberFormatException("negative");
                }
                return parsed;
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(fieldName.concat(" must be a non-negative integer."));
            }
        }
    }

    /**
     * Unlike parseNonNegativeLong, blank input is an error here because parsing empty text throws.
     * Zero is rejected too, so "0" and "" both fail while " 7 " gives 7.
     */
    public static long parsePositiveLong(String value, String fieldName) {
        String trimmed;
        try {
            if (value == null) {
                trimmed = "";
            } else {
                trimmed = value.trim();
            }

            long parsed = Long.parseLong(trimmed);
            if (parsed <= 0L) {
                throw new NumberFormatException("not positive");
            }
            return parsed;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(fieldName.concat(" must be a positive integer."));
        }
    }

    /** The bound identity of a contract-2 request: its session key and its ReceiverGeneration. */
    public static BoundIdentity parseIdentity(String xml) {
        TimedSink request = parseContractRequest(xml);
        return new BoundIdentity(request.target, request.timeOffset);
    }

    /**
     * A missing or non-numeric ContractMajor reads as 0 and is rejected like any value other than
     * 2. Only version 2 goes on to parse the session key and a positive ReceiverGeneration.
     */
    public static TimedSink parseContractRequest(String xml) {
        String contractMajor = extractXmlElement(xml, "ContractMajor");
        int major = 0;

        try {
            major = Integer.parseInt(contractMajor == null ? "" : contractMajor.trim());
        } catch (NumberFormatException e) {
            ;
        }

        if (major == 2) {
            OperationKey key = parseSessionKey(xml);
            long receiverGeneration = parsePositiveLong(extractXmlElement(xml, "ReceiverGeneration"), "ReceiverGeneration");
            return new TimedSink(receiverGeneration, key);
        } else {
            throw new IllegalArgumentException("ContractMajor must be 2.");
        }
    }

    public static String unsupportedPlayModeError() {
        return SoapUtils.buildFault("712", "The specified play mode is not supported by the device");
    }

    public static String unsupportedRecordQualityError() {
        return SoapUtils.buildFault("713", "The specified record quality mode is not supported by the device");
    }

    /**
     * A null result is treated as OperationResult.NOT_FOUND. The key block is omitted when the
     * result has no key.
     */
    public static String buildResponseXml(OperationResult result, String reasonCode) {
        OperationResult resolved;
        if (result == null) {
            resolved = OperationResult.NOT_FOUND;
        } else {
            resolved = result;
        }

        OperationKey key = resolved.key;
        String keyXml;
        if (key == null) {
            keyXml = "";
        } else {
            // The two ids are XML-escaped and the two numbers appended as they are, with
            // MediaRevision taking key.ttlMillis.
            StringBuilder keyBuilder = new StringBuilder("<OperationId>");
            CastHelpers.appendEscaped(key.operationId, "</OperationId><SessionId>", keyBuilder);
            CastHelpers.appendEscaped(key.sessionId, "</SessionId><SenderGeneration>", keyBuilder);
            keyXml = StringHelpers.appendAndBuild(
                    keyBuilder.append(key.senderGeneration).append("</SenderGeneration><MediaRevision>"),
                    key.ttlMillis, "</MediaRevision>");
        }

        // The fields follow in fixed order: Found from retryable, ReceiverGeneration from
        // timestamp, MediaKind from message, Status and Terminal from code, and ReasonCode, where
        // null is written as empty.
        StringBuilder builder = ReceiverConstants.builderOf(keyXml, "<Found>");
        builder.append(resolved.retryable ? "1" : "0");
        builder.append("</Found><ReceiverGeneration>");
        builder.append(resolved.timestamp);
        builder.append("</ReceiverGeneration><MediaKind>");
        CastHelpers.appendEscaped(resolved.message, "</MediaKind><Status>", builder);
        int code = resolved.code;
        builder.append(ReceiverConstants.statusName(code));
        builder.append("</Status><Terminal>");
        builder.append(ReceiverConstants.isTerminal(code) ? "1" : "0");
        builder.append("</Terminal><ReasonCode>");
        builder.append(SoapUtils.escapeXml(reasonCode == null ? "" : reasonCode));
        builder.append("</ReasonCode>");
        return builder.toString();
    }

    /** Returns the unescaped text of the first element with the given local name. */
    public static String extractXmlElement(String xml, String elementName) {
        // Null xml or an empty name gives an empty string; a null name throws.
        if (xml != null && elementName.length() != 0) {
            StringBuilder pattern = new StringBuilder();
            pattern.append("<(?:[A-Za-z_][A-Za-z0-9_.-]*:)?");
            String quotedName = Pattern.quote(elementName);
            pattern.append(quotedName);
            // The lazy group and flag 32, which is Pattern.DOTALL, let content span lines and end
            // at the first closing tag with that name. The opening and closing prefixes need not
            // match, so "<u:SessionId> abc </u:SessionId>" gives "abc".
            pattern.append("(?:\\s[^>]*)?>(.*?)</(?:[A-Za-z_][A-Za-z0-9_.-]*:)?");
            pattern.append(quotedName);
            pattern.append(">");
            Matcher matcher = Pattern.compile(pattern.toString(), 32).matcher(xml);
            return matcher.find() ? unescapeXml(matcher.group(1).trim()) : "";
        } else {
            return "";
        }
    }

    public static String immediateTransitionError() {
        String code = "701";
        return SoapUtils.buildFault(code, "The immediate transition from current to desired state not supported");
    }

    /**
     * &amp; is replaced last, so "&amp;lt;" decodes once to "&lt;" rather than to "<". Numeric
     * character references are left as they are, and null gives an empty string.
     */
    public static String unescapeXml(String value) {
        return value == null ? "" : value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }


}
