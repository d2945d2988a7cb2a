package collect;

import java.util.AbstractList;
import java.util.Collection;
import java.util.RandomAccess;

/**
 * An immutable list (header values, playlist segments, RTCP reports). copyOf takes a snapshot, so
 * later changes to the source do not show here.
 */
public class HeaderBlock<E> extends AbstractList<E> implements RandomAccess, MediaSession<E> {
    private static final HeaderBlock<Object> EMPTY = new ArrayHeaderBlock<Object>(new Object[0], 0);

    final Object[] elements;
    final int size;

    HeaderBlock(Object[] elements, int size) {
        this.elements = elements;
        this.size = size;
    }

    @SuppressWarnings("unchecked")
    public static <E> HeaderBlock<E> empty() {
        return (HeaderBlock<E>) EMPTY;
    }

    /** Null elements are rejected, as in the header and playlist code that builds these lists. */
    public static <E> HeaderBlock<E> copyOf(Collection<? extends E> source) {
        if (source instanceof HeaderBlock) {
            @SuppressWarnings("unchecked")
            HeaderBlock<E> same = (HeaderBlock<E>) source;
            return same;
        }
        Object[] copy = source.toArray();
        for (Object element : copy) {
            if (element == null) {
                throw new NullPointerException("null element in list");
            }
        }
        return new ArrayHeaderBlock<E>(copy, copy.length);
    }

    /** Wraps the first size elements of the array without copying; the caller gives it up. */
    public static <E> ArrayHeaderBlock<E> asList(int size, Object[] elements) {
        return new ArrayHeaderBlock<E>(elements, size);
    }

    @Override
    @SuppressWarnings("unchecked")
    public E get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("index " + index + " of " + size);
        }
        return (E) elements[index];
    }

    @Override
    public int size() {
        return size;
    }
}
