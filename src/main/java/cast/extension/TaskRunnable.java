/*
 * Runs one queued task for a key only while its TaskSlot is still the key's current entry in
 * queue.pending, then either hands the slot's follow-up task to queue.requeue or removes the key.
 * The lock guards only these checks; the task itself runs without it.
 */
package cast.extension;

import rtp.h264.NotifyQueue;

public final class TaskRunnable implements Runnable {

    public final NotifyQueue queue;
    public final String key;
    public final TaskSlot entry;
    public final DlnaTask task;

    public TaskRunnable(NotifyQueue outer, String key, TaskSlot entry, DlnaTask task) {
        this.queue = outer;
        this.key = key;
        this.entry = entry;
        this.task = task;
    }

    @Override
    public final void run() {
        NotifyQueue queue = this.queue;
        String currentKey = this.key;
        TaskSlot currentEntry = this.entry;

        synchronized(queue.lock) {
            // A replaced or removed slot means this runnable is stale, so it exits without running
            // its task.
            if (queue.pending.get(currentKey) != currentEntry) {
                return;
            }
        }

        try {
            this.task.run();
        } finally {
            // A return from this block also discards any exception thrown by the task.
            synchronized(queue.lock) {
                // If the slot was replaced while the task ran, the map now belongs to the newer
                // entry and is left untouched.
                if (queue.pending.get(currentKey) != currentEntry) {
                    return;
                }
                DlnaTask nextTask = currentEntry.entry;
                // Taking the follow-up and clearing the field under the lock hands it off once.
                currentEntry.entry = null;
                if (nextTask == null) {
                    queue.pending.remove(currentKey);
                    return;
                }
                boolean rescheduled = queue.requeue(currentKey, currentEntry, nextTask);
                if (!rescheduled) {
                    queue.pending.remove(currentKey);
                }
            }
        }

    }
}
