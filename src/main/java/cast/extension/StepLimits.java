package cast.extension;

/**
 * Limits of the step tracker in {@link DecoderState}: how many size failures are retried before
 * a state gives up (result 5 instead of 4), how many advancing sequences are taken before the
 * result turns from 6 to 5, and how many recorded steps in total before every result but 7 and 8
 * becomes 8.
 */
public final class StepLimits {
    public final int maxSizeRetries;
    public final int maxSequenceSteps;
    public final int maxSteps;

    public StepLimits(int maxSizeRetries, int maxSequenceSteps, int maxSteps) {
        this.maxSizeRetries = maxSizeRetries;
        this.maxSequenceSteps = maxSequenceSteps;
        this.maxSteps = maxSteps;
    }
}
