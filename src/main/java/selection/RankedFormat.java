package selection;

/**
 * A format with a rank; the best of a list is the one of highest rank.
 */
public final class RankedFormat implements Comparable<RankedFormat> {
    public final int rank;
    public final boolean preferred;

    public RankedFormat(int rank, boolean preferred) {
        this.rank = rank;
        this.preferred = preferred;
    }

    public int compareRank(RankedFormat other) {
        return Integer.compare(rank, other.rank);
    }

    @Override
    public int compareTo(RankedFormat other) {
        return compareRank(other);
    }
}
