package app.playback;

/** IllegalStateException whose message is extended with the attached {@link ImageDiskCache} description. */
public final class CodecException extends IllegalStateException {
    public final ImageDiskCache decoderInfo;

    public CodecException(String message, Throwable cause, ImageDiskCache decoderInfo) {
        super(message, cause);
        this.decoderInfo = decoderInfo;
    }

    @Override
    public final String getMessage() {
        // A null decoderInfo leaves the message unchanged. Otherwise the description follows a
        // space.
        return decoderInfo == null ? super.getMessage() : super.getMessage() + ' ' + decoderInfo.describe();
    }
}
