/*
 * Records the outcome of a decoder probe for one MIME type, turning a null decoder name into an
 * empty string and negative size and frame-rate limits into zero, and renders a JSON object for a
 * codec label the caller supplies.
 */
package app.capability;

import app.task.RuntimeStateHolder;

/** Result of checking whether one MIME type can be decoded on this device. */
public final class DecoderInfo {
    public final String mimeType;
    public final boolean supported;
    public final boolean hardwareLikely;
    public final String decoderName;
    public final int maxWidth;
    public final int maxHeight;
    public final int maxFps;

    public DecoderInfo(String mimeType, boolean supported, boolean hardwareLikely, String decoderName, int maxWidth, int maxHeight, int maxFps) {
        this.mimeType = mimeType;
        this.supported = supported;
        this.hardwareLikely = hardwareLikely;
        // After this, decoderName is never null, so toJson always has a string to escape.
        this.decoderName = decoderName == null ? "" : decoderName;
        this.maxWidth = Math.max(0, maxWidth);
        this.maxHeight = Math.max(0, maxHeight);
        this.maxFps = Math.max(0, maxFps);
    }

    /**
     * Builds the JSON by hand; string values go through RuntimeStateHolder.escapeJson, and
     * maxWidth, maxHeight and maxFps are not written.
     */
    public static String toJson(DecoderInfo info, String codec) {
        return "{"
                + "\"codec\":\"" + RuntimeStateHolder.escapeJson(codec) + "\""
                + ",\"mimeType\":\"" + RuntimeStateHolder.escapeJson(info.mimeType) + "\""
                + ",\"supported\":" + info.supported
                + ",\"hardwareLikely\":" + info.hardwareLikely
                + ",\"decoderName\":\"" + RuntimeStateHolder.escapeJson(info.decoderName) + "\""
                + "}";
    }

}
