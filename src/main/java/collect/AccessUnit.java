package collect;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A list multimap: each key holds its values in the order they were put, in a list that the
 * factory makes when the key's first value arrives. The backing map decides the key order.
 */
public final class AccessUnit<K, V> {
    private final Map<K, List<V>> map;
    private final CollectionFactory factory;

    public AccessUnit(Map<K, List<V>> map, CollectionFactory factory) {
        if (!map.isEmpty()) {
            throw new IllegalArgumentException("the backing map must be empty");
        }
        this.map = map;
        this.factory = factory;
    }

    public void put(K key, V value) {
        List<V> values = map.get(key);
        if (values == null) {
            values = factory.newList();
            map.put(key, values);
        }
        values.add(value);
    }

    /** The key's values, none when it has none. */
    public List<V> get(K key) {
        List<V> values = map.get(key);
        return values == null ? Collections.<V>emptyList() : Collections.unmodifiableList(values);
    }

    public int size() {
        int size = 0;
        for (List<V> values : map.values()) {
            size += values.size();
        }
        return size;
    }
}
