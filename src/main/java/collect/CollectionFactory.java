package collect;

import java.util.ArrayList;
import java.util.List;

/** Makes the value list of each key of a list multimap (AccessUnit), sized for a few values. */
public final class CollectionFactory {
    public final int expectedValuesPerKey;

    public CollectionFactory() {
        this(2);
    }

    public CollectionFactory(int expectedValuesPerKey) {
        this.expectedValuesPerKey = CollectionUtil.checkNonnegative(expectedValuesPerKey, "expectedValuesPerKey");
    }

    public <V> List<V> newList() {
        return new ArrayList<>(expectedValuesPerKey);
    }
}
