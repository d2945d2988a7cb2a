/*
 * Immutable error holder; NONE has code 0, an empty message and supported set to true.
 */
package app.capability;

public final class ErrorInfo2 {
    public static final ErrorInfo2 NONE = new ErrorInfo2(0, "", true);
    public final int code;
    public final boolean supported;
    public final String message;

    public ErrorInfo2(int code, String message, boolean supported) {
        this.supported = supported;
        this.code = code;
        this.message = message;
    }
}
