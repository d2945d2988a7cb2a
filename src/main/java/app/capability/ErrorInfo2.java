package app.capability;

/**
 * Fields are stored exactly as given, with no null or range handling.
 */
public final class ErrorInfo2 {
    public static final ErrorInfo2 NONE = new ErrorInfo2(0, "", true);
    public final int code;
    public final boolean isFatal;
    public final String message;

    public ErrorInfo2(int code2, String message2, boolean isFatal2) {
        this.isFatal = isFatal2;
        this.code = code2;
        this.message = message2;
    }
}
