/*
 * Turns raw readings, grouped by key, into a stable level. Valid readings go into a three-slot
 * ring buffer, and their median is mapped through ReceiverConstants.signalLevel. A new level
 * replaces the current one only after a hysteresis check and two repeats. A key change or three
 * invalid readings in a row start over.
 */
package app.update;

import com.pelvilia.receiver.airplay.AirPlayStatusCodes;
import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;

import java.util.Arrays;

public final class SampleSmoother {
    static final int WINDOW = 3;
    static final int HYSTERESIS = 3;
    static final int STABLE_COUNT = 2;
    static final int MISSING_RESET = 3;

    public final int[] samples = new int[WINDOW];
    public int count;
    public int writeIndex;
    public String key = "";
    // 1 marks "no level yet"
    public int current = 1;
    public int candidate = 1;
    public int candidateCount;
    public int invalidCount;

    public void addSample(int raw, String nextKey) {
        String safeKey = nextKey == null ? "" : nextKey;
        // A new key, with null treated as empty, discards all samples and state, so readings from
        // different keys are never mixed.
        if (!safeKey.equals(key)) {
            key = safeKey;
            count = 0;
            writeIndex = 0;
            current = 1;
            candidate = 1;
            candidateCount = 0;
            invalidCount = 0;
        }
        // Only samples in (-127, 0] are accepted
        if (raw <= -127 || raw > 0) {
            invalidCount++;
            // invalidCount is not reset here, so every further invalid reading clears again until
            // a valid one arrives.
            if (invalidCount >= MISSING_RESET) {
                count = 0;
                writeIndex = 0;
                current = 1;
                candidate = 1;
                candidateCount = 0;
            }
            return;
        }
        invalidCount = 0;
        samples[writeIndex] = raw;
        writeIndex = (writeIndex + 1) % WINDOW;
        if (count < WINDOW) {
            count++;
        }
        // count is at least 1 here, so median always has a sample; with two samples -60 and -65 it
        // returns -125 / 2 = -62, since integer division truncates toward zero.
        int nextCurrent = ReceiverConstants.signalLevel(median());
        if (current == 1) {
            current = nextCurrent;
            candidate = 1;
            candidateCount = 0;
            return;
        }
        int mappedCandidate = compensate(nextCurrent);
        if (mappedCandidate == current) {
            candidate = 1;
            candidateCount = 0;
            return;
        }
        // A candidate must map to the same level on STABLE_COUNT consecutive samples; one sample
        // mapping back to current clears it, and a different level restarts the count at 1.
        if (mappedCandidate == candidate) {
            candidateCount++;
        } else {
            candidate = mappedCandidate;
            candidateCount = 1;
        }
        if (candidateCount >= STABLE_COUNT) {
            current = candidate;
            candidate = 1;
            candidateCount = 0;
        }
    }

    // Requires an extra margin before moving away from the current level
    private int compensate(int nextCurrent) {
        int nextRank = AirPlayStatusCodes.rankOf(nextCurrent);
        int currentRank = AirPlayStatusCodes.rankOf(current);
        if (nextRank > currentRank) {
            return ReceiverConstants.signalLevel(medianRaw() - HYSTERESIS);
        }
        if (nextRank < currentRank) {
            return ReceiverConstants.signalLevel(medianRaw() + HYSTERESIS);
        }
        return nextCurrent;
    }

    private int median() {
        int[] sorted = new int[count];
        System.arraycopy(samples, 0, sorted, 0, count);
        Arrays.sort(sorted);
        return count % 2 == 1
            ? sorted[count / 2]
            : (sorted[count / 2 - 1] + sorted[count / 2]) / 2;
    }

    private int medianRaw() {
        return median();
    }
}
