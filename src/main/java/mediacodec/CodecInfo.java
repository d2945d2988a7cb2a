package mediacodec;

import com.google.android.exoplayer2.Format;

/** A decoder the device offers: its name and the MIME type it decodes. */
public final class CodecInfo {

    public final String name;

    public final String mimeType;

    public CodecInfo(String name, String mimeType) {
        this.name = name;
        this.mimeType = mimeType;
    }

    /** Whether this codec decodes the format's sample type, directly or through its alternative type. */
    public boolean isFormatSupported(Format format, boolean allowAlternative) {
        if (format.sampleMimeType == null || this.mimeType == null) {
            return false;
        }
        if (this.mimeType.equalsIgnoreCase(format.sampleMimeType)) {
            return true;
        }
        String alternative = CodecUtil.alternativeMimeType(format);
        return alternative != null && this.mimeType.equalsIgnoreCase(alternative);
    }
}
