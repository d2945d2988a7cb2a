package com.pelvilia.receiver.player.exolegacy;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** RTCP sender-report times as the live catch-up reads them. */
public class NtpTimestampsTest {

    @Test
    public void ntpTimeBecomesUnixMillisAndInvalidReportsAreIgnored() {
        NtpTimestamps ntp = new NtpTimestamps();
        // NTP seconds one past the Unix epoch with half a second of fraction.
        ntp.update(0, 7L, 0L, 0L, 2208988801L, 1L << 31, 90000L, "sr", 90000L, 5L, 6L);
        assertEquals(1500L, ntp.timestampMs);
        assertEquals(1L, ntp.updateCount);

        // No RTP timestamp: the whole report is dropped.
        ntp.update(0, 7L, 0L, 0L, 2208988900L, 0L, 0L, "sr", 90000L, 5L, 6L);
        assertEquals(1500L, ntp.timestampMs);
        assertEquals(1L, ntp.updateCount);

        // Before the Unix epoch the local time stands in, shifted out of the NTP era.
        ntp.update(0, 7L, 0L, 2208988800000L + 42L, 5L, 0L, 90000L, "sr", 90000L, -1L, 0L);
        assertEquals(42L, ntp.timestampMs);
        assertEquals(0L, ntp.delayMs);
    }
}
