package app.update;

/** No system installer could be opened for the package; reason is the code that gets logged. */
public final class InstallerUnavailableException extends Exception {
    public final String reason;

    public InstallerUnavailableException(String reason) {
        super(reason);
        this.reason = reason;
    }
}
