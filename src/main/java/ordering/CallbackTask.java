package ordering;

import java.util.Comparator;

/**
 * Comparison chain: keeps the first non-zero result and skips the later comparisons.
 */
public final class CallbackTask {
    private final int result;

    CallbackTask(int result) {
        this.result = result;
    }

    /** Starts a chain with a result already computed. */
    public static CallbackTask comparing(int result) {
        return result == 0 ? SessionEndpoint.ordering : new CallbackTask(result);
    }

    public CallbackTask thenInt(int first, int second) {
        return result != 0 ? this : comparing(Integer.compare(first, second));
    }

    @SuppressWarnings("unchecked")
    public CallbackTask thenComparing(Object first, Object second, Comparator comparator) {
        return result != 0 ? this : comparing(comparator.compare(first, second));
    }

    public int build() {
        return result;
    }
}
