package playback;

/**
 * Decides when the staged stretch output is committed to the track: 1 writes now, 2 waits because
 * the head is further ahead than the budget allows, 3 hands the staged tail off because the head
 * is later than the slack allows.
 */
public final class TrackClock {

    public int commitDecision(long headPtsUs, long budgetUs, long leadUs, long slackUs) {
        if (headPtsUs == Long.MIN_VALUE || leadUs == Long.MIN_VALUE) {
            return 1;
        }
        long aheadUs = headPtsUs - leadUs;
        if (aheadUs > budgetUs + slackUs) {
            return 2;
        }
        if (aheadUs < -slackUs) {
            return 3;
        }
        return 1;
    }

    /** Milliseconds to wait until the head is back within the budget, at least 1. */
    public long commitWaitMs(long headPtsUs, long budgetUs, long leadUs) {
        return Math.max(1L, (headPtsUs - leadUs - budgetUs) / 1000L);
    }
}
