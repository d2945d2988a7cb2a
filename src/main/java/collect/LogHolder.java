package collect;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A read-only copy of a map, in the source's iteration order. */
public final class LogHolder<K, V> extends AbstractMap<K, V> {
    private final Map<K, V> entries;

    private LogHolder(Map<K, V> entries) {
        this.entries = Collections.unmodifiableMap(new LinkedHashMap<>(entries));
    }

    public static <K, V> LogHolder<K, V> copyOf(Map<? extends K, ? extends V> source) {
        if (source instanceof LogHolder) {
            @SuppressWarnings("unchecked")
            LogHolder<K, V> same = (LogHolder<K, V>) source;
            return same;
        }
        return new LogHolder<K, V>(source == null ? Collections.<K, V>emptyMap() : (Map<K, V>) source);
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return entries.entrySet();
    }
}
