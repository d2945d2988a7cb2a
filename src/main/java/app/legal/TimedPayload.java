/*
 * Pairs a byte array with a timestamp; the two constructors differ only in argument order, and
 * neither copies the array.
 */
package app.legal;

public final class TimedPayload {

    public final byte[] bytes;
    public final long timestamp;

    public TimedPayload(byte[] bytes, long timestamp) {
        this.bytes = bytes;
        this.timestamp = timestamp;
    }

    public TimedPayload(long timestamp, byte[] bytes) {
        this.timestamp = timestamp;
        this.bytes = bytes;
    }
}
