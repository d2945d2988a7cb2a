package media.sampletable;

// Generic sample size access
public interface SampleSizeTable {
    /**
     * Sizes are read in sequence, one per getNextSampleSize call.
     */
    int getSampleCount();

    int getFixedSampleSize();

    int getNextSampleSize();
}
