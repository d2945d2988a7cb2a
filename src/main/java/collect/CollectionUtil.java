package collect;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

/** Checks and accessors shared by the header, playlist and RTCP code. */
public final class CollectionUtil {
    private CollectionUtil() {
    }

    /**
     * As an instance: the key side of a multimap builder (RuntimeStateHolder type 28), whose keys
     * keep their insertion order or are sorted.
     */
    private boolean sortedKeys;

    public CollectionUtil(boolean sortedKeys) {
        this.sortedKeys = sortedKeys;
    }

    /** The empty backing map of a new multimap. */
    public <K, V> Map<K, V> toMap() {
        return sortedKeys ? new TreeMap<K, V>() : new LinkedHashMap<K, V>();
    }

    public static int checkNonnegative(int value, String name) {
        if (value < 0) {
            throw new IllegalArgumentException(name + " cannot be negative but was: " + value);
        }
        return value;
    }

    /** A map entry needs both its key and its value. */
    public static void checkEntry(Object key, Object value) {
        if (key == null) {
            throw new NullPointerException("null key in entry: null=" + value);
        }
        if (value == null) {
            throw new NullPointerException("null value in entry: " + key + "=null");
        }
    }

    /** The last element; an empty list has none. */
    public static <E> E last(List<E> list) {
        if (list.isEmpty()) {
            throw new NoSuchElementException();
        }
        return list.get(list.size() - 1);
    }

    /** Null-safe equality: both null, or equal by equals. */
    public static boolean isEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
