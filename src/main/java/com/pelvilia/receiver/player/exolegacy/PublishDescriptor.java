package com.pelvilia.receiver.player.exolegacy;

/**
 * How the receiver is advertised right now: the discovery mode ("public" or "directed"), whether
 * its HTTP side can be reached, the location (or the pairing ticket's token), the ticket's expiry
 * in epoch milliseconds (0 without one) and the key it was issued for. maxAgeSeconds is the time
 * left until that expiry, rounded up, or 0.
 */
public final class PublishDescriptor {
    public final Object mode;
    public final boolean httpReady;
    public final Object location;
    public final long bootId;
    public final long maxAgeSeconds;
    public final Object detail;

    public PublishDescriptor(String mode, boolean httpReady, String location, long expiresAtMs, String detail) {
        this.mode = mode;
        this.httpReady = httpReady;
        this.location = location;
        this.bootId = expiresAtMs;
        long leftMs = expiresAtMs <= 0L ? 0L : expiresAtMs - System.currentTimeMillis();
        this.maxAgeSeconds = leftMs <= 0L ? 0L : (leftMs + 999L) / 1000L;
        this.detail = detail;
    }
}
