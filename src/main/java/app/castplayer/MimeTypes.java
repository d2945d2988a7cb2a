package app.castplayer;

import java.util.Locale;

/** MIME type helpers of the player. */
public final class MimeTypes {

    private MimeTypes() {
    }

    /**
     * The first codec of a comma-separated RFC 6381 codecs string whose MIME type is
     * {@code mimeType}, or null when there is none.
     */
    public static String findCodec(String codecs, String mimeType) {
        if (codecs == null || mimeType == null) {
            return null;
        }
        for (String codec : codecs.trim().split("(\\s*,\\s*)")) {
            if (mimeType.equals(mediaMimeTypeOf(codec))) {
                return codec;
            }
        }
        return null;
    }

    private static String mediaMimeTypeOf(String codec) {
        String c = codec.trim().toLowerCase(Locale.US);
        if (c.startsWith("avc1") || c.startsWith("avc3")) return "video/avc";
        if (c.startsWith("hev1") || c.startsWith("hvc1")) return "video/hevc";
        if (c.startsWith("vp9") || c.startsWith("vp09")) return "video/x-vnd.on2.vp9";
        if (c.startsWith("av01")) return "video/av01";
        if (c.startsWith("mp4a")) return "audio/mp4a-latm";
        if (c.startsWith("ac-3") || c.startsWith("dac3")) return "audio/ac3";
        if (c.startsWith("ec-3") || c.startsWith("dec3")) return "audio/eac3";
        if (c.startsWith("ac-4")) return "audio/ac4";
        if (c.startsWith("opus")) return "audio/opus";
        if (c.startsWith("flac")) return "audio/flac";
        return null;
    }

    /** The part before the '/', or null for null or a type without one. */
    public static String getTopLevelType(String mimeType) {
        if (mimeType == null) {
            return null;
        }
        int slash = mimeType.indexOf('/');
        return slash == -1 ? null : mimeType.substring(0, slash);
    }

    public static boolean isVideo(String mimeType) {
        return "video".equals(getTopLevelType(mimeType));
    }

    public static boolean isAudio(String mimeType) {
        return "audio".equals(getTopLevelType(mimeType));
    }

    public static boolean isText(String mimeType) {
        return "text".equals(getTopLevelType(mimeType))
                || "application/cea-608".equals(mimeType) || "application/cea-708".equals(mimeType)
                || "application/x-subrip".equals(mimeType) || "application/ttml+xml".equals(mimeType)
                || "application/x-mp4-vtt".equals(mimeType) || "application/x-rawcc".equals(mimeType)
                || "application/vobsub".equals(mimeType) || "application/pgs".equals(mimeType)
                || "application/dvbsubs".equals(mimeType);
    }

    /** Whether key frames can be asked for on this track: only video tracks have them. */
    public static boolean isSupported(String mimeType) {
        return isVideo(mimeType);
    }

    /**
     * The player track type of a MIME type: 1 audio, 2 video, 3 text, 4 image, 5 metadata,
     * 6 camera motion, -1 unknown.
     */
    public static int getTrackType(String mimeType) {
        if (mimeType == null || mimeType.isEmpty()) {
            return -1;
        }
        if (isAudio(mimeType)) {
            return 1;
        }
        if (isVideo(mimeType)) {
            return 2;
        }
        if (isText(mimeType)) {
            return 3;
        }
        if ("image".equals(getTopLevelType(mimeType))) {
            return 4;
        }
        if ("application/id3".equals(mimeType) || "application/x-emsg".equals(mimeType)
                || "application/x-scte35".equals(mimeType)) {
            return 5;
        }
        if ("application/x-camera-motion".equals(mimeType)) {
            return 6;
        }
        return -1;
    }
}
