package collect;

import java.util.LinkedHashMap;

/** Values grouped by key, in the order the keys were first added (each value a collection). */
public final class CollectionMap extends LinkedHashMap<Object, Object> {
}
