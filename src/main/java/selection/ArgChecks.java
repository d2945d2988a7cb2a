package selection;

/**
 * A candidate track with the checks it passed, ranked first by those checks.
 */
public final class ArgChecks {
    public final RankedFormat format;
    public final boolean primary;
    public final boolean enabled;
    public final int index;
    public final int score;

    public ArgChecks(RankedFormat format, boolean primary, boolean enabled, int index, int score) {
        this.format = format;
        this.primary = primary;
        this.enabled = enabled;
        this.index = index;
        this.score = score;
    }

    /** Orders tracks that pass more checks higher: primary first, then enabled. */
    public static int compareTrackRank(ArgChecks first, ArgChecks second) {
        int result = Boolean.compare(first.primary, second.primary);
        return result != 0 ? result : Boolean.compare(first.enabled, second.enabled);
    }
}
