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
}
