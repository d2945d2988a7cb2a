package collect;

/** Growth rule for the arrays behind HeaderBlock builders. */
public final class ArrayUtil {
    private ArrayUtil() {
    }

    /** At least minCapacity: the old capacity grown by half plus one, capped at Integer.MAX_VALUE. */
    public static int newCapacity(int oldCapacity, int minCapacity) {
        if (minCapacity < 0) {
            throw new AssertionError("cannot store more than Integer.MAX_VALUE elements");
        }
        int grown = oldCapacity + (oldCapacity >> 1) + 1;
        if (grown < minCapacity) {
            grown = Integer.highestOneBit(minCapacity - 1) << 1;
        }
        return grown < 0 ? Integer.MAX_VALUE : grown;
    }
}
