package selection;

/**
 * A selectable track option ranked against others of its kind.
 */
public final class SelectionOption {
    public final int rank;

    public SelectionOption(int rank) {
        this.rank = rank;
    }

    public int compareRank(SelectionOption other) {
        return Integer.compare(rank, other.rank);
    }
}
