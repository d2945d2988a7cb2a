package collect;

import java.util.Collection;

/** Unmodifiable copies of collections, kept as HeaderBlock lists. */
public final class CollectionCopies {
    private CollectionCopies() {
    }

    public static <E> HeaderBlock<E> copyOf(Collection<? extends E> source) {
        return HeaderBlock.copyOf(source);
    }
}
