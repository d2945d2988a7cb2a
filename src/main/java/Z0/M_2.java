package Z0;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** An unmodifiable set of keywords (the text-emphasis values of ListStyle), in the given order. */
public final class M_2 {
    public final Set<String> values;

    private M_2(Set<String> values) {
        this.values = values;
    }

    /** The first count of the given values. */
    public static M_2 i(int count, String... values) {
        return new M_2(Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(values).subList(0, Math.min(count, values.length)))));
    }

    public boolean contains(String value) {
        return values.contains(value);
    }
}
