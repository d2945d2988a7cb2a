package primitives;

import java.util.AbstractList;

/**
 * A fixed-size list view of data[from, to) as Integers; LegacyMediaUtils.toIntArray copies the
 * span straight out of it.
 */
public final class IntSpanCollection extends AbstractList<Integer> {
    public final int[] data;
    public final int from;
    public final int to;

    public IntSpanCollection(int[] data, int from, int to) {
        this.data = data;
        this.from = from;
        this.to = to;
    }

    @Override
    public Integer get(int index) {
        if (index < 0 || index >= size()) {
            throw new IndexOutOfBoundsException("index " + index + " of " + size());
        }
        return data[from + index];
    }

    @Override
    public int size() {
        return to - from;
    }
}
