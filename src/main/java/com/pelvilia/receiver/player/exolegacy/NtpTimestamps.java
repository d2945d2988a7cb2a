/*
 * Stores the fields of one timing update and derives timestampMs in Unix milliseconds. When the
 * 32-bit NTP seconds are past the epoch offset, it uses those seconds and the fraction. Otherwise
 * it uses the passed timestampMs, shifted down by the same offset when that value is larger.
 * updateCount counts accepted updates.
 */
package com.pelvilia.receiver.player.exolegacy;

public final class NtpTimestamps {
    public long timestampMs;
    public long rtpTimestamp;
    public long updateCount;

    public long sourceSeconds;
    public long sourceFraction;
    public long seconds;
    public long fraction;
    public String label = "";
    public long rate;

    public long delayMs;
    public long gaugeMs;

    public final void update(int mode, long sourceSeconds, long sourceFraction,
                   long timestampMs, long seconds, long fraction, long rtpTimestamp, String label,
                   long fraction16ms, long delayMs, long gaugeMs) {
        // A non-positive sourceSeconds, fraction16ms or rtpTimestamp drops the whole update, so no
        // field changes and updateCount stays the same.
        if (sourceSeconds <= 0 || fraction16ms <= 0 || rtpTimestamp <= 0) return;

        Math.max(0, mode);
        // Masking keeps the low 32 bits as an unsigned value, so -1 is stored as 4294967295.
        this.sourceSeconds = sourceSeconds & 0xFFFFFFFFL;
        this.sourceFraction = sourceFraction & 0xFFFFFFFFL;
        this.seconds = seconds & 0xFFFFFFFFL;
        this.fraction = fraction & 0xFFFFFFFFL;
        this.rtpTimestamp = rtpTimestamp;
        this.label = label;
        this.rate = fraction16ms;
        this.delayMs = Math.max(0, delayMs);
        this.gaugeMs = Math.max(0, gaugeMs);

        // 2208988800 s is the offset between the NTP epoch (1900) and the Unix epoch (1970).
        long computed;
        if (this.seconds > 2208988800L) {
            // The fraction is a 32-bit binary fraction of a second: seconds 2208988801 with
            // fraction 2147483648 give 1000 + 500 = 1500 ms.
            computed = (this.seconds - 2208988800L) * 1000L + ((this.fraction * 1000L) >>> 32);
        } else {
            computed = Math.max(0L, timestampMs);
            if (computed > 2208988800000L) {
                computed -= 2208988800000L;
            }
        }

        this.timestampMs = computed;
        updateCount++;
    }
}
