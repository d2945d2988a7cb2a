/*
 * Wraps a listener with a flag collector and two booleans that ListenerSet and EventTask use to
 * track delivery and removal. Equality and hash go to the wrapped listener, so a set keeps one
 * holder for each equal listener.
 */
package app.castplayer;

import common.TaskQueue;

public final class ListenerHolder {
    public final Object listener;
    public TaskQueue flagSet;
    public boolean released;
    public boolean removed;

    public ListenerHolder(final Object listener) {
        this.listener = listener;
        this.flagSet = new TaskQueue(3, false);
    }

    public final boolean equals(final Object o) {
        return this == o || (o != null && ListenerHolder.class == o.getClass() && this.listener.equals(((ListenerHolder)o).listener));
    }

    public final int hashCode() {
        return this.listener.hashCode();
    }
}
