package app.cast.timer;

/**
 * One cursor asset message of the pointer channel (cursor_asset_offer, cursor_asset_data or
 * cursor_bind), with the field readers its parser uses. Fields a type does not carry hold 0, -1,
 * "" or NaN.
 */
public final class CursorMessage {
    public final String type;
    public final String sessionId;
    public final long generationId;
    public final String assetId;
    public final int width;
    public final int height;
    public final int hotspotX;
    public final int hotspotY;
    public final int encodedBytes;
    public final int chunkIndex;
    public final int chunkCount;
    public final String data;
    public final long contentRevision;
    public final long transformRevision;
    public final float widthNorm;
    public final float heightNorm;

    public CursorMessage(String type, String sessionId, long generationId, String assetId, int width, int height,
            int hotspotX, int hotspotY, int encodedBytes, int chunkIndex, int chunkCount, String data,
            long contentRevision, long transformRevision, float widthNorm, float heightNorm) {
        this.type = type;
        this.sessionId = sessionId;
        this.generationId = generationId;
        this.assetId = assetId;
        this.width = width;
        this.height = height;
        this.hotspotX = hotspotX;
        this.hotspotY = hotspotY;
        this.encodedBytes = encodedBytes;
        this.chunkIndex = chunkIndex;
        this.chunkCount = chunkCount;
        this.data = data;
        this.contentRevision = contentRevision;
        this.transformRevision = transformRevision;
        this.widthNorm = widthNorm;
        this.heightNorm = heightNorm;
    }

    /**
     * The quoted string value of fieldName, or "" when it is missing, unquoted, unterminated, uses
     * an unsupported escape or decodes to more than maxLength chars.
     */
    public static String readString(int maxLength, String json, String fieldName) {
        return CueStyle.parseQuotedField(maxLength, json, fieldName);
    }

    /** The number value of fieldName, or -1 when it is missing or not a whole number. */
    public static long readLong(String json, String fieldName) {
        try {
            return Long.parseLong(readRaw(json, fieldName));
        } catch (RuntimeException e) {
            return -1L;
        }
    }

    /** The raw trimmed text of fieldName, up to the next ',' or '}'. */
    public static String readRaw(String json, String fieldName) {
        return CueStyle.parseRawField(json, fieldName);
    }

    /** A render size fraction must be finite, above 0 and at most 1. */
    public static boolean isValidNorm(float value) {
        return !Float.isNaN(value) && !Float.isInfinite(value) && value > 0f && value <= 1f;
    }
}
