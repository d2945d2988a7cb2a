package app.queue;

/** The items around the current one in an image queue: previous and next are null at the ends. */
public final class QueueBatch {
    public final int currentIndex;
    public final Object previous;
    public final Object current;
    public final Object next;

    public QueueBatch(int currentIndex, Object previous, Object current, Object next) {
        this.currentIndex = currentIndex;
        this.previous = previous;
        this.current = current;
        this.next = next;
    }
}
