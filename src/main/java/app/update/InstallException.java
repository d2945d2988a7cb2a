package app.update;

/** A package-installer session could not be written or committed; reason names the step. */
public final class InstallException extends Exception {
    public final String reason;

    public InstallException(String reason) {
        super(reason);
        this.reason = reason;
    }
}
