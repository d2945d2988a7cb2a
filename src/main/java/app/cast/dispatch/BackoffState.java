/*
 * Tracks a retry counter and the earliest time, in microseconds, before which another attempt is
 * held back; update advances both from a pair of reset times, and isInitialAttempt reports whether
 * the counter is still at 0 or 1.
 */
package app.cast.dispatch;

import app.castplayer.Assertions;
import app.castplayer.ByteHolder;

import com.google.android.exoplayer2.extractor.ExtractorInput;

import java.io.IOException;

public final class BackoffState {

    public long nextRetryTimeUs;
    public int retryCount;

    public BackoffState() {
    }

    /**
     * Parses the first eight bytes of scratch after input fills it: readInt gives retryCount, then
     * readLittleEndianUnsignedInt gives nextRetryTimeUs.
     */
    public static BackoffState readAtomHeader(ExtractorInput input, ByteHolder scratch) throws IOException {
        input.R(scratch.data, 0, 8);
        scratch.setPosition(0);
        int retryCount = scratch.readInt();
        long nextRetryTimeUs = scratch.readLittleEndianUnsignedInt();
        return new BackoffState(nextRetryTimeUs, retryCount, false);
    }

    public boolean isInitialAttempt() {
        int i = retryCount;
        return i == 0 || i == 1;
    }

    public void update(long lastResetTimeUs, long currentResetTimeUs, boolean isRequired) {
        // A current time earlier than the last one clears all backoff.
        if (currentResetTimeUs < lastResetTimeUs) {
            retryCount = 0;
            nextRetryTimeUs = 0L;
            return;
        }
        if (isRequired) {
            retryCount = 0;
        } else {
            retryCount += 1;
        }
        // Example: last 0, current 1000000 and a counter rising to 3 set nextRetryTimeUs to
        // 10001000000 and the counter back to 0; a gap of 50000000 or more does the same.
        if (currentResetTimeUs - lastResetTimeUs >= 50000000L || retryCount >= 3) {
            long candidate = currentResetTimeUs + 10000000000L;
            // Above Long.MAX_VALUE minus 10000000000 the sum would wrap negative, so it saturates
            // instead.
            if (currentResetTimeUs > 9223372026854775807L) {
                candidate = Long.MAX_VALUE;
            }
            nextRetryTimeUs = candidate;
            retryCount = 0;
        } else {
            nextRetryTimeUs = 0L;
        }
    }

    public BackoffState(int retryCount, long nextRetryTimeUs) {
        // Only this constructor rejects a negative nextRetryTimeUs.
        Assertions.checkArgument(nextRetryTimeUs >= 0);
        this.retryCount = retryCount;
        this.nextRetryTimeUs = nextRetryTimeUs;
    }

    public BackoffState(long nextRetryTimeUs, int retryCount) {
        this.nextRetryTimeUs = nextRetryTimeUs;
        this.retryCount = retryCount;
    }

    public BackoffState(long nextRetryTimeUs, int retryCount, boolean notStarted) {
        this.retryCount = retryCount;
        this.nextRetryTimeUs = nextRetryTimeUs;
    }
}
