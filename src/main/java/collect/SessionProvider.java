package collect;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.RandomAccess;

/** Collects the lines of an RTSP message (or other values) in order and builds them into an unmodifiable list. */
public final class SessionProvider<E> {
    private final List<E> lines = new ArrayList<>();

    public SessionProvider<E> add(E line) {
        if (line == null) {
            throw new NullPointerException("null line");
        }
        lines.add(line);
        return this;
    }

    public MediaSession<E> build() {
        return new Lines<>(lines.toArray());
    }

    private static final class Lines<E> extends AbstractList<E> implements MediaSession<E>, RandomAccess {
        private final Object[] items;

        Lines(Object[] items) {
            this.items = items;
        }

        @Override
        @SuppressWarnings("unchecked")
        public E get(int index) {
            return (E) items[index];
        }

        @Override
        public int size() {
            return items.length;
        }
    }
}
