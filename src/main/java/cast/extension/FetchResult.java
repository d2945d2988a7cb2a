/*
 * Holds the outcome of one fetch for a device (status, body, timing, counts and any exception),
 * with helpers that decide usability and describe the exception as text.
 */
package cast.extension;

public final class FetchResult {
    public final String deviceId;
    public final String body;
    public final int statusCode;
    public final String location;
    public final boolean fromCache;
    public final Exception exception;
    public final long elapsedMs;
    public final int sizeOrCount;
    public final int errorCount;

    public FetchResult(String deviceId, String location, int statusCode, int sizeOrCount,
                        int errorCount, long elapsedMs, boolean fromCache, String body, Exception exception) {
        this.deviceId = deviceId;
        this.location = location == null ? "" : location;
        this.statusCode = statusCode;
        this.sizeOrCount = sizeOrCount;
        this.errorCount = errorCount;
        this.elapsedMs = elapsedMs;
        this.fromCache = fromCache;
        this.body = body;
        this.exception = exception;
    }

    /**
     * Results built by success are marked as cached and have zero size and count, so isUsable
     * returns false for them.
     */
    public static FetchResult success(String deviceId, String location, String body) {
        return new FetchResult(deviceId, location, 0, 0, 0, 0L, true, body, null);
    }

    /**
     * A result is usable only when it is not cached, carries no exception or errors, and has a
     * positive size or count.
     */
    public boolean isUsable() {
        return !fromCache && exception == null && errorCount == 0 && sizeOrCount > 0;
    }

    public String exceptionName() {
        return exception == null ? "" : exception.getClass().getSimpleName();
    }

    public String exceptionMessage() {
        return exception == null ? "" : exception.getMessage() == null ? "" : exception.getMessage();
    }
}
