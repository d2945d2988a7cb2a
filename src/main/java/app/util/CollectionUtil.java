package app.util;

import java.util.List;
import java.util.Random;

/** List helpers. */
public final class CollectionUtil {

    private static final Random RANDOM = new Random();

    private CollectionUtil() {
    }

    /** The first element, or defaultValue for an empty list. */
    public static Object firstOrDefault(List list, Object defaultValue) {
        return list.isEmpty() ? defaultValue : list.get(0);
    }

    /** An element picked at random; the list must not be empty. */
    public static Object randomElement(List list) {
        return list.get(RANDOM.nextInt(list.size()));
    }
}
