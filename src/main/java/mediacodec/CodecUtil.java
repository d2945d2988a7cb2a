package mediacodec;

import com.google.android.exoplayer2.Format;

/** MIME helpers for choosing a decoder. */
public final class CodecUtil {

    private CodecUtil() {
    }

    /**
     * The MIME type a decoder of another type can also play the format as: Dolby Vision streams
     * may carry an HEVC or AVC base layer (by their codecs string), E-AC-3 JOC an E-AC-3 one; else
     * null. HEVC profiles 3 and 5 have no backward-compatible base layer.
     */
    public static String alternativeMimeType(Format format) {
        String mimeType = format.sampleMimeType;
        if ("audio/eac3-joc".equals(mimeType)) {
            return "audio/eac3";
        }
        if ("video/dolby-vision".equals(mimeType)) {
            String codecs = format.codecs == null ? "" : format.codecs;
            if (codecs.startsWith("dvav") || codecs.startsWith("dva1")) {
                return "video/avc";
            }
            if ((codecs.startsWith("dvhe") || codecs.startsWith("dvh1"))
                    && !codecs.startsWith(".05", 4) && !codecs.startsWith(".03", 4)) {
                return "video/hevc";
            }
        }
        return null;
    }
}
