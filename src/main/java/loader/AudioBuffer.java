package loader;

/**
 * One sample of a sliding percentile (e.g. of measured bandwidth): its arrival index, its value
 * (compared as `weight`) and how much it counts (`count`). OrderingComparator kind 14 orders by
 * index, its default kind by value.
 */
public final class AudioBuffer {

    public int index;

    /** The sample's value. */
    public float weight;

    /** How much the sample counts towards the percentile. */
    public int count;

    public AudioBuffer(int index, float value, int count) {
        this.index = index;
        this.weight = value;
        this.count = count;
    }
}
