package app.playback;

/** The final release of a device or codec failed. */
public class ReleaseFailedException extends RuntimeException {

    public ReleaseFailedException(Throwable cause) {
        super(cause);
    }
}
