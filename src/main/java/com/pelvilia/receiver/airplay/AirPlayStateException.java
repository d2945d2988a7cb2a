/*
 * Unchecked IllegalStateException subtype carrying a message and optionally its cause.
 */
package com.pelvilia.receiver.airplay;

public final class AirPlayStateException extends IllegalStateException {
    public AirPlayStateException(String message) {
        super(message);
    }

    public AirPlayStateException(String message, Throwable cause) {
        super(message, cause);
    }
}
