package selection;

import cast.sort.OrderingComparator;

import ordering.AppBuildInfoInput;

/**
 * Orderings of format values used when ranking tracks.
 */
public final class ComparisonConstants {
    /** Ascending order of format values, with -1 (no value) first. */
    public static final AppBuildInfoInput strictComparator = new AppBuildInfoInput(new OrderingComparator(7));
    /** Treats all values as equal. */
    public static final AppBuildInfoInput lenientComparator = new AppBuildInfoInput(new OrderingComparator(8));

    private ComparisonConstants() {
    }
}
