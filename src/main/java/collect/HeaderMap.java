package collect;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** A read-only view of header values by name, keys in their order of arrival. */
public final class HeaderMap {
    private final Map<String, HeaderBlock<String>> values;

    public HeaderMap(Map<String, HeaderBlock<String>> values) {
        this.values = values;
    }

    public KeySet keySet() {
        return new KeySet(Collections.unmodifiableSet(values.keySet()));
    }

    /** The values of the header; none when it is absent. */
    public HeaderBlock<String> get(String name) {
        HeaderBlock<String> found = values.get(name);
        return found == null ? HeaderBlock.<String>empty() : found;
    }

    /** The header names. */
    public static final class KeySet {
        private final Set<String> names;

        KeySet(Set<String> names) {
            this.names = names;
        }

        public Iterator<String> iterate() {
            return names.iterator();
        }
    }
}
