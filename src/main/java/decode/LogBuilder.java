package decode;

/**
 * A photo decode plan: the source format (1 JPEG, 2 PNG, 3 unsupported), the decode target (a
 * playback.events.ConnectionHost with width, height and sampleSize) and the decode mode (1 decodes
 * straight to the target; any other mode needs room for an intermediate copy).
 */
public final class LogBuilder {
    public final int format;
    public final Object target;
    public final int decodeMode;

    public LogBuilder(int format, Object target, int decodeMode) {
        this.format = format;
        this.target = target;
        this.decodeMode = decodeMode;
    }
}
