package chunk;

import java.util.NoSuchElementException;

/** A chunk iterator over the indices fromIndex..toIndex; it starts before the first. */
public abstract class ChunkIteratorBase implements ChunkIterator {

    public final long fromIndex;

    public final long toIndex;

    public long currentIndex;

    public ChunkIteratorBase(long fromIndex, long toIndex) {
        this.fromIndex = fromIndex;
        this.toIndex = toIndex;
        reset();
    }

    public boolean isEnded() {
        return currentIndex > toIndex;
    }

    @Override
    public boolean next() {
        currentIndex++;
        return !isEnded();
    }

    @Override
    public void reset() {
        currentIndex = fromIndex - 1;
    }

    /** Fails unless the iterator stands on a chunk. */
    public void checkInBounds() {
        if (currentIndex < fromIndex || currentIndex > toIndex) {
            throw new NoSuchElementException();
        }
    }
}
