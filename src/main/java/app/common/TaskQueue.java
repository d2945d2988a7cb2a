package app.common;

/**
 * The request an operation resolves to (target), or ambiguous when it matched several requests.
 */
public final class TaskQueue {
    public final Object target;
    public final boolean ambiguous;

    public TaskQueue(Object target, boolean ambiguous) {
        this.target = target;
        this.ambiguous = ambiguous;
    }
}
