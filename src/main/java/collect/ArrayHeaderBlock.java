package collect;

/** The array-backed HeaderBlock. */
public final class ArrayHeaderBlock<E> extends HeaderBlock<E> {
    ArrayHeaderBlock(Object[] elements, int size) {
        super(elements, size);
    }
}
