package app.media;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** A read-only copy of a list of cues (what a bundle list of cues decodes to). */
public final class MediaSession<E> extends AbstractList<E> {
    private final List<E> items;

    public MediaSession(Collection<? extends E> items) {
        this.items = Collections.unmodifiableList(new ArrayList<E>(items == null ? Collections.<E>emptyList() : items));
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
