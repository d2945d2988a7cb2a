package ordering;

import java.util.Comparator;

/**
 * Comparator wrapper whose reversed() stays of this type, so orderings can be chosen and flipped.
 */
public final class AppBuildInfoInput implements Comparator<Object> {
    private final Comparator<Object> base;

    @SuppressWarnings("unchecked")
    public AppBuildInfoInput(Comparator<?> base) {
        this.base = (Comparator<Object>) base;
    }

    @Override
    public int compare(Object first, Object second) {
        return base.compare(first, second);
    }

    @Override
    public AppBuildInfoInput reversed() {
        return new AppBuildInfoInput((first, second) -> base.compare(second, first));
    }
}
