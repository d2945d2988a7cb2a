package app.playback;

/** A device write that failed: the raw result, a short code naming the failure, and whether a retry may help. */
public class CodecStateException extends IllegalStateException {

    public final int result;

    public final String detail;

    public final boolean recoverable;

    public CodecStateException(int result, String detail, boolean recoverable) {
        super(detail + " result=" + result);
        this.result = result;
        this.detail = detail;
        this.recoverable = recoverable;
    }
}
