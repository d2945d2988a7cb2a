/*
 * IO interruption that reports a cancelled image decode with a fixed message.
 */
package app.image;

import java.io.InterruptedIOException;

public final class DecodeCancelledException extends InterruptedIOException {
    public DecodeCancelledException() {
        super("image decode cancelled");
    }
}
